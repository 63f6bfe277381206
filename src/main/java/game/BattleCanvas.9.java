package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// This file holds part of the BattleCanvas class: the command menu, tactic and key handling,
// and the card and turn state. It uses these members declared in other parts:
//   public final synchronized void setScreen(byte t)
//   private final byte getGeneralStat(byte b1, byte b2)
//   private void playMusic(int i)
//   private final void setVolume(byte b1)
//   private void stopMusic()
public final class BattleCanvas
        extends GameCanvas
        implements CommandListener {
    private byte screenId;
    private Image cursorImage;
    private Image bannerImage2;
    private Image panelImage;
    private Image titleImage;
    private Image backgroundImage;
    private Image bannerImage;
    public byte keyAction;
    public BattleThread battle;
    private byte selectedIndex;
    private boolean confirmPending;
    private boolean confirming;
    private boolean busy;
    private byte choice;
    private byte category;
    private byte cursorX;
    private int[] colors = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047, 9299745, 6513507};
    private String statusText;
    private String messageText;
    private int charWidth;
    private byte choiceMode;
    private byte columnIndex2;
    private boolean autoStart;
    private byte[] commandOrder = {0, 1, 0};
    private byte cursorRow;
    private int cityIndex;
    private boolean selectedGeneral;
    private short actionType;
    private int activeSide;
    private boolean hasGold;
    private boolean awaitingPlanCost;
    private byte cardIndex;
    private byte planCount;
    public boolean active2;
    public byte cityNames;
    private short argB;
    public short actorIds;
    public short defender;
    public boolean active3;
    public byte bonusAtk;
    public byte actionState;
    private byte menuDepth;
    public boolean animating;
    public boolean finished;
    public boolean dataFlagO;
    private boolean flagZ;
    private boolean flagA;
    private byte phase;
    private byte phaseB;
    private boolean inCombat;
    private byte actionCount;
    private boolean commandLocked;
    private byte battleState;
    private boolean isSelecting;
    private String battleMessage;
    private byte actionResult;
    public boolean isPlayerTurn;
    public byte[][] bonus;

    /**
     * Buys the item picked in the menu. Stats 15, 23 and 22 need actionPoints3 of the target above
     * 95, 95 and 90; stat 30 needs dexterity above 90; any other stat has no requirement. Player
     * outcomes set phase2: 1 bought, 3 could not pay, 4 requirement not met. The other side
     * reports the same outcomes through moveMenuCursor(0), (2) and (3).
     */
    private final void executeOrder() {
        byte k;
        if ((k = getGeneralStat(category, selectedIndex)) == 15 || k == 23) {
            if (this.battle.actionPoints3[this.battle.currentTarget] > 95) {
                if (this.isPlayerTurn) {
                    if (purchaseUnit(k)) {
                        // Only the requirement-gated items mark the buyer's cell weight; the plain
                        // branch below leaves it alone.
                        this.battle.cellSlot[this.battle.cameraMode] = 1;
                        this.battle.phase2 = 1;
                    } else {
                        this.battle.phase2 = 3;
                    }
                } else if (purchaseUnit(k)) {
                    this.battle.cellWeight[this.battle.activeUnit] = 1;
                    this.battle.moveMenuCursor(0);
                } else {
                    this.battle.moveMenuCursor(2);
                }
            } else if (this.isPlayerTurn) {
                this.battle.phase2 = 4;
            } else {
                this.battle.moveMenuCursor(3);
            }
        } else if (k == 22) {
            if (this.battle.actionPoints3[this.battle.currentTarget] > 90) {
                if (purchaseUnit(k)) {
                    if (this.isPlayerTurn) {
                        this.battle.cellSlot[this.battle.cameraMode] = 1;
                        this.battle.phase2 = 1;
                    } else {
                        this.battle.cellWeight[this.battle.activeUnit] = 1;
                        this.battle.moveMenuCursor(0);
                    }
                } else if (this.isPlayerTurn) {
                    this.battle.phase2 = 3;
                } else {
                    this.battle.moveMenuCursor(2);
                }
            } else if (this.isPlayerTurn) {
                this.battle.phase2 = 4;
            } else {
                this.battle.moveMenuCursor(3);
            }
        } else if (k == 30) {
            if (this.battle.dexterity[this.battle.currentTarget] > 90) {
                if (purchaseUnit(k)) {
                    if (this.isPlayerTurn) {
                        this.battle.cellSlot[this.battle.cameraMode] = 1;
                        this.battle.phase2 = 1;
                    } else {
                        this.battle.cellWeight[this.battle.activeUnit] = 1;
                        this.battle.moveMenuCursor(0);
                    }
                } else if (this.isPlayerTurn) {
                    this.battle.phase2 = 3;
                } else {
                    this.battle.moveMenuCursor(2);
                }
            } else if (this.isPlayerTurn) {
                this.battle.phase2 = 4;
            } else {
                this.battle.moveMenuCursor(3);
            }
        } else if (purchaseUnit(k)) {
            if (this.isPlayerTurn) {
                this.battle.phase2 = 1;
            } else {
                this.battle.moveMenuCursor(0);
            }
        } else if (this.isPlayerTurn) {
            this.battle.phase2 = 3;
        } else {
            this.battle.moveMenuCursor(2);
        }
    }

    /**
     * Charges the cost of the item at weaponIndex and equips it. The player pays from
     * battle.bonusAttack and equips the unit at actorIds; the other side pays from attackPoints of
     * its active unit and equips currentTarget. A cost equal to the balance is allowed and leaves
     * zero. On false nothing has been changed.
     */
    private final boolean purchaseUnit(byte weaponIndex /* index into weapon list */) {
        short cost = this.battle.unitCosts[weaponIndex];
        if (this.isPlayerTurn) {
            if (this.battle.bonusAttack < cost) {
                return false;
            }
            this.battle.bonusAttack -= cost;
            // Category 3 writes to colors, every other category to rewardLevels.
            if (this.category == 3) {
                this.battle.colors[this.actorIds] = weaponIndex;
            } else {
                this.battle.rewardLevels[this.actorIds] = weaponIndex;
            }
        } else {
            if (this.battle.attackPoints[this.battle.activeUnit] < cost) {
                return false;
            }
            this.battle.attackPoints[this.battle.activeUnit] -= cost;
            if (this.category == 3) {
                this.battle.colors[this.battle.currentTarget] = weaponIndex;
            } else {
                this.battle.rewardLevels[this.battle.currentTarget] = weaponIndex;
            }
        }
        return true;
    }

    /**
     * Rows 0 and 1 of commandOrder take 0..1 and row 2 takes 0..4. While confirming, left and
     * right pick choice 1 or 0 instead of editing.
     */
    private final void handleKeyPress() {
        switch (this.keyAction) {
            case 1:
                if (this.cursorRow > 0) {
                    this.cursorRow = (byte) (this.cursorRow - 1);
                }
                break;
            case 8:
                if (this.confirming) {
                    this.choice = 1;
                    break;
                }
                // The increment cannot overflow the byte because every row is clamped to 4 or less
                // right after.
                this.commandOrder[this.cursorRow] = (byte) (this.commandOrder[this.cursorRow] + 1);
                if ((this.cursorRow < 2) && (this.commandOrder[this.cursorRow] > 1)) {
                    this.commandOrder[this.cursorRow] = 1;
                }
                if ((this.cursorRow == 2) && (this.commandOrder[this.cursorRow] > 4)) {
                    this.commandOrder[this.cursorRow] = 4;
                }
                break;
            case 4:
                if (this.confirming) {
                    this.choice = 0;
                    break;
                }
                this.commandOrder[this.cursorRow] = (byte) (this.commandOrder[this.cursorRow] - 1);
                if (this.commandOrder[this.cursorRow] < 0) {
                    this.commandOrder[this.cursorRow] = 0;
                }
                break;
            case 16:
                // The first fire only enters confirm mode. The second one applies the settings if
                // choice is 0, and leaves for screen 6 either way.
                if (!this.confirming) {
                    this.confirming = true;
                    break;
                }
                if (this.choice == 0) {
                    this.columnIndex2 = this.commandOrder[2];
                    if (this.commandOrder[0] == 0) {
                        // Row 0 at 0 turns autoStart on. Row 2 becomes the volume level passed to
                        // setVolume.
                        this.autoStart = true;
                    } else {
                        this.autoStart = false;
                    }
                    if (this.autoStart) {
                        // With choiceMode 0, starting plays track 1 and the volume row is not
                        // applied.
                        if (this.choiceMode == 0) {
                            playMusic(1);
                        } else {
                            setVolume(this.columnIndex2);
                        }
                    } else if (this.choiceMode > 0) {
                        setVolume(this.columnIndex2);
                        stopMusic();
                    }
                }
                setScreen((byte) 6);
                break;
            case 2:
                if (this.cursorRow < 2) {
                    this.cursorRow = (byte) (this.cursorRow + 1);
                }
                break;
            case 32:
                setScreen((byte) 6);
                break;
        }
    }

    /**
     * The checks run in priority order and each returns early. While battleState stays above 0 and
     * not 100, every call copies it into phase and goes no further.
     */
    public final void updateTimers() {
        if (this.confirmPending) {
            this.confirmPending = false;
            return;
        }
        // actionResult at -1 means none pending. Any pending result is consumed once and sends
        // phase2 to 1.
        if (this.actionResult >= 0) {
            this.actionResult = -1;
            this.battle.phase2 = 1;
            return;
        }
        if (this.battleState == 100) {
            this.battleState = 0;
            return;
        }
        if (this.battleState > 0) {
            this.phase = this.battleState;
            return;
        }
        if (this.inCombat) {
            switch (this.keyAction) {
                case 4:
                    // phaseB is kept within 0..5.
                    if (this.phaseB > 0) {
                        this.phaseB = ((byte) (this.phaseB - 1));
                    }
                    break;
                case 8:
                    if (this.phaseB < 5) {
                        this.phaseB = ((byte) (this.phaseB + 1));
                    }
                    break;
                case 16:
                    // Row 5 only shows the surrender message when eventIds of the actor is 100;
                    // otherwise fire falls through.
                    if ((this.phaseB == 5) && (this.battle.eventIds[this.actorIds] == 100)) {
                        this.messageText = GameText.surrenderMessage;
                        this.confirmPending = true;
                        break;
                    }
                    // Row 3 offers the defection prompt once. isSelecting is not cleared in this
                    // method, so a second fire on row 3 ends combat instead.
                    if ((!this.isSelecting) && (this.inCombat) && (this.phaseB == 3)) {
                        this.battleState = 2;
                        this.isSelecting = true;
                        this.battleMessage = "良禽择木,何不趁此另投明主...";
                        break;
                    }
                    this.inCombat = false;
                    break;
            }
        }
    }

    /**
     * Row boostCount stays within 0..3. The value on row 0 ranges 0..4 and on other rows 0..3. The
     * limit i comes from the row before the move, which is the one being changed.
     */
    private final void moveOption(int direction) {
        int i = 4;
        if (this.battle.boostCount == 0) {
            i = 5;
        }
        switch (direction) {
            case 8:
                if (this.battle.boostCount < 3) {
                    this.battle.boostCount = ((byte) (this.battle.boostCount + 1));
                }
                break;
            case 2:
                if (this.battle.boostCount > 0) {
                    this.battle.boostCount = ((byte) (this.battle.boostCount - 1));
                }
                break;
            case 4:
                if (this.battle.actionTable[this.battle.boostCount] > 0) {
                    this.battle.actionTable[this.battle.boostCount] = ((byte) (this.battle.actionTable[this.battle.boostCount] - 1));
                }
                break;
            case 6:
                if (this.battle.actionTable[this.battle.boostCount] < i - 1) {
                    this.battle.actionTable[this.battle.boostCount] = ((byte) (this.battle.actionTable[this.battle.boostCount] + 1));
                }
                break;
        }
    }

    /**
     * menuDepth is kept within 0..3.
     */
    private final void adjustMenuDepth(int direction) {
        switch (direction) {
            case 6:
                if (this.menuDepth < 3) {
                    this.menuDepth = ((byte) (this.menuDepth + 1));
                }
                break;
            case 4:
                if (this.menuDepth > 0) {
                    this.menuDepth = ((byte) (this.menuDepth - 1));
                }
                break;
        }
    }

    public final void handleTacticKeys() {
        // The first key after a message only dismisses it. animating decides whether the dismissal
        // moves phase2 to 2 or returns to option selection with row 0 reset to 1.
        if (this.confirmPending) {
            this.confirmPending = false;
            if (this.animating) {
                this.animating = false;
                this.battle.phase2 = 2;
            } else {
                this.battle.battleState2 = 1;
                if (this.flagZ) {
                    this.flagZ = false;
                    this.battle.phase2 = 1;
                }
                this.battle.actionTable[0] = 1;
            }
            return;
        }
        if (this.finished) {
            return;
        }
        switch (this.keyAction) {
            case 4:
                if (this.actionState == 1) {
                    adjustMenuDepth(4);
                } else if (this.battle.battleState2 == 1) {
                    if (this.bonusAtk > 0) {
                        this.bonusAtk = ((byte) (this.bonusAtk - 1));
                    }
                } else if ((this.flagA) && (this.cardIndex > 0)) {
                    this.cardIndex = ((byte) (this.cardIndex - 1));
                } else if (!this.flagA) {
                    moveOption(4);
                }
                break;
            case 8:
                if (this.actionState == 1) {
                    adjustMenuDepth(6);
                } else if (this.battle.battleState2 == 1) {
                    // The <= 0 test caps bonusAtk at 1, so left and right toggle it between 0 and
                    // 1.
                    if (this.bonusAtk <= 0) {
                        this.bonusAtk = ((byte) (this.bonusAtk + 1));
                    }
                } else if ((this.flagA) && (this.cardIndex < 5)) {
                    this.cardIndex = ((byte) (this.cardIndex + 1));
                } else if (!this.awaitingPlanCost) {
                    moveOption(6);
                }
                break;
            case 1:
                if ((this.actionState == 2) && (!this.flagA)) {
                    moveOption(2);
                }
                break;
            case 2:
                if ((this.actionState == 2) && (!this.flagA)) {
                    moveOption(8);
                }
                break;
            case 16:
                switch (this.actionState) {
                    case 1:
                        // Leaving state 1 clears these image references; later drawing in state 2
                        // must not need them.
                        this.actionState = ((byte) (this.actionState + 1));
                        this.bannerImage = null;
                        this.backgroundImage = null;
                        this.titleImage = null;
                        break;
                    case 2:
                        if (this.flagA) {
                            this.flagA = false;
                            boolean success = false;
                            this.confirmPending = true;
                            // The tactic cost is taken before any roll, so a tactic that then
                            // fails is still paid for.
                            if (this.battle.maxItems < BattleThread.setScreen(this.cardIndex)) {
                                this.messageText = "战术能力不够";
                                break;
                            }
                            byte card = this.cardIndex;
                            this.battle.maxItems -= BattleThread.setScreen(card);
                            int diff;
                            int chance;
                            switch (card) {
                                case 0:
                                    // A negative diff always fails. Otherwise diff is narrowed to
                                    // a byte for encodeValue, and success needs roll % 100 <=
                                    // chance * 10. For example chance 3 accepts 31 of the 100
                                    // remainders 0..99.
                                    diff = this.battle.animFrames[this.battle.currentTarget] + 20 - this.battle.animFrames[this.battle.enemyIndex];
                                    if (diff >= 0) {
                                        chance = BattleThread.encodeValue((short) ((byte) diff));
                                        int roll = this.battle.requestRedraw();
                                        if (roll % 100 <= chance * 10) {
                                            success = true;
                                        }
                                    } else {
                                        success = false;
                                    }
                                    if (success) {
                                        this.battle.formationA = 20;
                                        break;
                                    }
                                    success = false;
                                    break;
                                // Cards 2 to 5 never fail once paid. Cards 0, 2, 3 and 4 leave
                                // formationA non-zero, which blocks opening the card list again.
                                case 5:
                                    success = true;
                                    break;
                                case 1:
                                    diff = this.battle.actionPoints3[this.battle.enemyIndex] + this.battle.energy[this.battle.enemyIndex] - this.battle.actionPoints3[this.battle.currentTarget] - this.battle.energy[this.battle.currentTarget] + 30;
                                    chance = BattleThread.encodeValue((short) diff);
                                    // The roll is taken modulo 51. For a non-negative roll, chance
                                    // 5 or more always succeeds.
                                    if (this.battle.requestRedraw() % 51 <= chance * 10) {
                                        success = true;
                                    }
                                    break;
                                case 2:
                                    this.battle.formationA = 51;
                                    success = true;
                                    break;
                                case 3:
                                    this.battle.formationA = 68;
                                    success = true;
                                    break;
                                case 4:
                                    this.battle.formationA = 83;
                                    success = true;
                            }
                            if (success) {
                                // skillNames entries must be at least two characters long, or
                                // substring throws.
                                this.messageText = new StringBuffer().append("计策[").append(GameText.skillNames[this.cardIndex].substring(0, 2)).append("] 施用成功！").toString();
                                if (this.cardIndex == 1) {
                                    // When this message is dismissed, flagZ makes the confirm
                                    // branch at the top of this method set phase2 to 1.
                                    this.flagZ = true;
                                    break;
                                }
                                if (this.cardIndex == 5) {
                                    // Card 5 ends tactic input at once. finished makes later calls
                                    // return early, and confirmPending is cleared again, so this
                                    // message is not waited on.
                                    this.finished = true;
                                    this.battle.mainMenuState = 40;
                                    this.confirmPending = false;
                                    this.battle.boostCount = 0;
                                    this.battle.actionTable[0] = 0;
                                    this.battle.battleState2 = 1;
                                }
                                break;
                            }
                            this.messageText = new StringBuffer().append("计策[").append(GameText.skillNames[this.cardIndex].substring(0, 2)).append("] 施用失败！").toString();
                            break;
                        }
                        if (this.battle.battleState2 == 1) {
                            this.battle.battleState2 = 2;
                            break;
                        }
                        // Option value 4 on row 0 opens the card list, and only when no tactic is
                        // already active.
                        if (this.battle.actionTable[0] == 4) {
                            if (this.battle.formationA != 0) {
                                this.confirmPending = true;
                                this.messageText = "计策使用中!";
                                this.battle.actionTable[0] = 0;
                                return;
                            }
                            this.flagA = true;
                            this.cardIndex = 0;
                        } else {
                            this.battle.battleState2 = 1;
                        }
                        // Every confirm that falls through to here sends the option cursor back to
                        // row 0.
                        this.battle.boostCount = 0;
                }
                break;
            case 32:
                // Back returns from state 2 to 1 and closes the card list. Nothing is refunded
                // here, because the cost is only charged on confirm.
                if (this.battle.battleState2 == 2) {
                    this.battle.battleState2 = 1;
                }
                if (this.flagA) {
                    this.flagA = false;
                    this.cardIndex = 0;
                }
        }
    }

    /**
     * Unknown codes return the empty string. Codes 4 and 100 both return battle.message.
     */
    private final String getStatusMessage(int code) {
        String str = "";
        switch (code) {
            case 100:
                str = this.battle.message;
                break;
            case 2:
                str = "敌军攻打我军!";
                break;
            case 3:
                str = "敌将遁逃!";
                break;
            case 21:
                str = "敌军占领我方城池!";
                break;
            case 4:
                str = this.battle.message;
                break;
            case 8:
                str = "君主战亡!";
                // Asking for code 8 also moves phase2 to 1, so calling this only to read the text
                // still changes the battle state.
                this.battle.phase2 = 1;
                break;
            case 19:
                str = "武将中计,无法动弹!";
                break;
            case 20:
                str = "战争回合结束！";
                break;
            case 5:
                str = "敌方全军逃窜!";
                break;
            case 6:
                str = "敌方粮草耗竭,已全军逃窜!";
                break;
            case 7:
                str = "我军粮草耗竭,全军撤退!";
                break;
            case 9:
                str = "君主所在城市被攻占,无可退城市!";
                break;
            case 18:
                str = "无城可退，背水一战吧";
                break;
            case 17:
                str = "武将体力恢复了";
                break;
            case 10:
                str = "退出村庄!";
                break;
            case 15:
                str = "当前武将毋需治疗!";
                break;
            case 16:
                str = "金子不够,无法进行治疗!";
                break;
            case 11:
                str = "武器购买成功!";
                break;
            case 12:
                str = "金子不足,无法购买兵器!";
                break;
            case 13:
                str = "阁下无能力购买此兵器!";
                break;
            case 14:
                str = "购买成功!";
                break;
        }
        return str;
    }
}
