package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {

    // —— 画面 & 图片 ——
    private Image[] images;
    private Image cursorImage, titleImage, backgroundImage, auxImage;
    public BattleThread battle;
    private int screenWidth, screenHeight;

    // —— 菜单 / 数据编辑 ——
    private byte columnIndex;
    private boolean confirmPending;
    private boolean confirming;
    private byte choice;
    private String statusText;
    private Font font;

    // 切换/等级 子菜单选项索引
    private byte[] commandOrder = {0, 1, 0};

    // 光标位置
    private byte cursorRow, cardIndex;

    // AI 与战斗节奏
    public boolean active2;
    public byte cityNames;
    private short argB;
    public short actorIds, defender;
    public boolean active3;
    public byte bonusAtk, actionState;
    public boolean animating;
    private boolean flagA;
    private byte animStep, frame, phaseB, enemyRound;
    private boolean inCombat;
    private byte actionCount;

    // —— 菜单/提示 ——
    private boolean commandLocked;
    private byte battleState, pendingIndex;
    private String battleMessage;
    private byte actionResult;
    private int battleY;

    private boolean isSpecialStrike;
    public String[] labels;
    public byte[][] bonus;

    // ==================== 指令菜单 ====================
    private final void drawCommandMenu(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(titleImage, screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
        drawTitle(g, GameText.actionNames[5][2]);

        g.setColor(0xffffff);
        // 声音设置
        byte i;
        // Three rows are drawn at y 90, 120 and 150, and the row equal to cursorRow is yellow.
        for (i = 0; i < 3; i++) {
            if (cursorRow == i) g.setColor(0xffff00);
            else g.setColor(0xffffff);
            g.drawString(GameText.soundOptions[i], 50, 90 + i * 30, Graphics.TOP | Graphics.LEFT);
        }

        // 切换指令
        for (i = 0; i < 2; i++) {
            byte k;
            for (k = 0; k < 2; k++) {
                if (commandOrder[k] == i) g.setColor(0xffff00);
                else g.setColor(0xffffff);
                g.drawString(GameText.switchOptions[i], 90 + i * 50, 90 + k * 30, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 等级菜单
        for (i = 0; i < 5; i++) {
            if (commandOrder[2] == i) g.setColor(0xffff00);
            else g.setColor(0xffffff);
            g.drawString(GameText.levels[i], 90 + i * 20, 150, Graphics.TOP | Graphics.LEFT);
        }

        // Page buttons are drawn over the menu only while a confirmation is in progress.
        if (confirming) drawPageButtons(g, choice);
        drawStatus(g);
    }

    // ==================== 攻防帧动画 ====================
    private final void drawAttackFrame(Graphics g, boolean gFront) {
        try {
            int dx;
            if (gFront) {
                dx = 179 - (frame * 6);
                // The run lasts 23 frames, frame 0 to 22, so dx goes from 179 down to 47 in
                // 6-pixel steps. Frame 23 resets the counter and draws both sprites at rest.
                if (frame < 23) {
                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                    // The source x alternates 300, 840, 300... between even and odd frames, which
                    // gives a two-pose walk. Transform 2 is a horizontal mirror, so this sprite
                    // faces the other one.
                    g.drawRegion(images[2], 300 + (frame % 2) * 6 * 90, 0, 60, 60, 2, dx, battleY, Graphics.TOP | Graphics.LEFT);
                    frame++;
                } else {
                    animStep++;
                    frame = 0;
                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(images[2], 300, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                dx = 139 - (frame * 6);
                if (frame < 23) {
                    g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                    g.drawRegion(images[2], 300 + (frame % 2) * 6 * 90, 0, 60, 60, 2, dx, battleY, Graphics.TOP | Graphics.LEFT);
                    frame++;
                } else {
                    // Unlike the front side's animStep++, this run sets animStep back to 1. It
                    // then picks the enemy's next action into enemyRound.
                    animStep = 1;
                    frame = 0;
                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                    // This counts completed enemy runs. The player-side defence run resets it to
                    // 0.
                    actionCount++;
                    // 按双方血量与随机数选出敌方下一步行动
                    byte nc;
                    // Each requestRedraw() call sits behind && or ?: so it runs only when the tests
                    // before it pass. Reordering these conditions changes how many random values a
                    // turn consumes, and so every later roll. In mode 1, if defender energy is
                    // under 20 and the roll is even, the choice is 4. Otherwise, if the defender
                    // is under half its max, trails by more than 10 and rolls a remainder under 3,
                    // the choice is 2. Otherwise it is a remainder-of-6-or-more roll between 0 and
                    // 1, biased by which side has more energy.
                    if (battle.mode == 1) {
                        nc = battle.energy[defender] < 20 && battle.requestRedraw() % 2 == 0 ? (byte) 4
                                : battle.energy[defender] < battle.maxEnergy[defender] / 2
                                        && battle.energy[actorIds] - battle.energy[defender] > 10
                                        && battle.requestRedraw() % 10 < 3 ? (byte) 2
                                : battle.energy[defender] < battle.energy[actorIds]
                                        ? (byte) (battle.requestRedraw() % 10 >= 6 ? 0 : 1)
                                        : (byte) (battle.requestRedraw() % 10 >= 6 ? 1 : 0);
                    } else if (battle.mode == 2) {
                        // Mode 2 rolls only for the low-energy choice 4. After that the choice is
                        // decided by energy: 0 when actorIds is under half its max and trails the
                        // defender by more than 10, otherwise 1.
                        nc = battle.energy[defender] < 20 && battle.requestRedraw() % 2 == 0 ? (byte) 4
                                : (byte) (battle.energy[actorIds] < battle.maxEnergy[actorIds] / 2
                                        && battle.energy[defender] - battle.energy[actorIds] > 10 ? 0 : 1);
                    } else {
                        // Any mode other than 1 or 2 always yields choice 0.
                        nc = 0;
                    }
                    enemyRound = nc;
                }
            }
        } catch (Exception e) {
            // A throw from drawRegion skips frame++ and the step changes. The same frame is then
            // tried again on the next paint instead of the animation moving on.
            System.out.println(e.toString());
        }
    }

    private final void drawDefenseFrame(Graphics g, boolean gFront) {
        try {
            int dy;
            if (gFront) {
                // The run lasts 22 frames, frame 0 to 21, so dy goes from 55 to 181.
                dy = 55 + frame * 6;
                if (frame < 22) {
                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(images[2], 300 + (frame % 2) * 6 * 90, 0, 60, 60, 0, dy, battleY, Graphics.TOP | Graphics.LEFT);
                    frame++;
                } else {
                    animStep = 1;
                    frame = 0;
                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                    // When the player-side defence run ends, the per-turn counters are cleared,
                    // combat is flagged and the command prompt is shown.
                    actionCount = 0;
                    phaseB = 0;
                    inCombat = true;
                    battleMessage = "请选择执行命令";
                }
            } else {
                // dy goes from 5 to 131. The resting x of 137 is 5 + 22 * 6, the next step of the
                // run.
                dy = 5 + frame * 6;
                if (frame < 22) {
                    g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                    g.drawRegion(images[2], 300 + (frame % 2) * 6 * 90, 0, 60, 60, 0, dy, battleY, Graphics.TOP | Graphics.LEFT);
                    frame++;
                } else {
                    g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 137, battleY, Graphics.TOP | Graphics.LEFT);
                    animStep++;
                    frame = 0;
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    // ==================== 行动入队 ====================
    private final void setPendingAction(boolean isPlayerSide, int code) {
        // battleState 1 marks a pending result. commandLocked records which side it belongs to,
        // and pendingIndex holds the code.
        battleState = 1;
        commandLocked = isPlayerSide;
        pendingIndex = (byte) code;
    }

    // ==================== 帧分发 ====================
    private final void drawBattleFrame(Graphics g, int kind, byte subState, boolean attacker) {
        if (kind == 1) {
            if (attacker) {
                drawAttackFrame(g, attacker);
            } else {
                drawDefenseFrame(g, attacker);
            }
            return;
        }
        if (kind == 2) {
            switch (subState) {
                case 0:
                    try {
                        if (attacker) {
                            // There are three frames with sprite columns 2, 3 and 4 (source x 120,
                            // 180 and 240). The x offset alternates 55, 47, 55 to give a recoil
                            // shake.
                            if (frame < 3) {
                                byte sp = (byte) (frame + 2);
                                g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                g.drawRegion(images[2], 60 * sp, 0, 60, 60, 2, 55 - 8 * (sp % 2), battleY, Graphics.TOP | Graphics.LEFT);
                                frame++;
                            } else {
                                byte damage = battle.damagePoints(defender, battle.defenseBonus, battle.attackBonus);
                                // The value is computed for the defender but charged to actorIds.
                                // Energy is clamped at 0 instead of going negative. On a knockout,
                                // animStep and frame stay as they are, so only setPendingAction
                                // records the outcome.
                                if (battle.energy[actorIds] - damage <= 0) {
                                    battle.energy[actorIds] = 0;
                                    setPendingAction(true, 0);
                                } else {
                                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                    g.drawRegion(images[2], 300, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                                    battle.energy[actorIds] -= damage;
                                    animStep++;
                                    frame = 0;
                                }
                            }
                        } else {
                            if (frame < 3) {
                                byte sp = (byte) (frame + 2);
                                g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                                g.drawRegion(images[2], 60 * sp, 0, 60, 60, 0, 137 + 8 * (sp % 2), battleY, Graphics.TOP | Graphics.LEFT);
                                frame++;
                            } else {
                                byte damage = battle.damagePoints(actorIds, battle.healthBonus, battle.enemyBoostB);
                                if (battle.energy[defender] - damage <= 0) {
                                    battle.energy[defender] = 0;
                                    setPendingAction(false, 1);
                                } else {
                                    g.drawRegion(images[2], 300, 0, 60, 60, 0, screenWidth - 51, battleY, Graphics.TOP | Graphics.RIGHT);
                                    g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                                    battle.energy[defender] -= damage;
                                    animStep++;
                                    frame = 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                    break;

                case 1:
                    try {
                        if (attacker) {
                            // There are five frames using sprite columns 0 to 4, so the source x
                            // runs 0 to 240.
                            if (frame < 5) {
                                g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                g.drawRegion(images[2], 60 * frame, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                                frame++;
                            } else {
                                byte damage = battle.rollStrike(defender, battle.defenseBonus, battle.attackBonus);
                                if (battle.energy[actorIds] - damage <= 0) {
                                    battle.energy[actorIds] = 0;
                                    setPendingAction(true, 0);
                                } else {
                                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                    g.drawRegion(images[2], 300, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                                    battle.energy[actorIds] -= damage;
                                    animStep++;
                                    frame = 0;
                                }
                            }
                        } else {
                            if (frame < 5) {
                                g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                                g.drawRegion(images[2], 60 * frame, 0, 60, 60, 0, screenWidth - 51, battleY, Graphics.TOP | Graphics.RIGHT);
                                frame++;
                            } else {
                                byte damage = battle.rollStrike(actorIds, battle.healthBonus, battle.enemyBoostB);
                                if (battle.energy[defender] - damage <= 0) {
                                    battle.energy[defender] = 0;
                                    setPendingAction(false, 1);
                                } else {
                                    g.drawRegion(images[2], 300, 0, 60, 60, 0, screenWidth - 51, battleY, Graphics.TOP | Graphics.RIGHT);
                                    g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                                    battle.energy[defender] -= damage;
                                    animStep++;
                                    frame = 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                    break;

                case 2:
                    try {
                        if (attacker) {
                            if (frame < 11) {
                                int sp2;
                                // There are eleven frames. Sprite columns run 5 to 10 for frames 0
                                // to 5, then 0 to 4 for frames 6 to 10.
                                if (frame < 6) {
                                    sp2 = frame + 5;
                                } else {
                                    sp2 = frame - 6;
                                }
                                g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                g.drawRegion(images[2], 60 * sp2, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                                frame++;
                            } else {
                                // The sign of rollCounter picks the loser. For example, ps = 7
                                // takes 7 from actorIds, while ps = -7 with defender energy 30
                                // leaves the defender at 23. With ps = 0 the defender branch runs
                                // and adds nothing, unless its energy is already 0.
                                byte ps = battle.rollCounter(defender, battle.defenseBonus, battle.attackBonus);
                                if (ps > 0) {
                                    if (battle.energy[actorIds] - ps <= 0) {
                                        battle.energy[actorIds] = 0;
                                        setPendingAction(true, 0);
                                    } else {
                                        g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                        g.drawRegion(images[2], 300, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                                        battle.energy[actorIds] -= ps;
                                        animStep++;
                                        frame = 0;
                                    }
                                } else if (battle.energy[defender] + ps <= 0) {
                                    battle.energy[defender] = 0;
                                    // This path passes code 0 for the defender, unlike the other
                                    // defender knockouts in this method, which pass 1.
                                    setPendingAction(false, 0);
                                } else {
                                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                    g.drawRegion(images[2], 300, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                                    battle.energy[defender] += ps;
                                    animStep++;
                                    frame = 0;
                                }
                            }
                        } else {
                            if (frame < 11) {
                                int sp2;
                                if (frame < 6) {
                                    sp2 = frame + 5;
                                } else {
                                    sp2 = frame - 6;
                                }
                                g.drawRegion(images[2], 60 * sp2, 0, 60, 60, 0, screenWidth - 51, battleY, Graphics.TOP | Graphics.RIGHT);
                                g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                                frame++;
                            } else {
                                byte ps2 = battle.rollCounter(actorIds, battle.healthBonus, battle.enemyBoostB);
                                // This branch uses the opposite sign rule. Negative ps2 is added
                                // to actorIds, and zero or positive ps2 is subtracted from the
                                // defender.
                                if (ps2 < 0) {
                                    if (battle.energy[actorIds] + ps2 <= 0) {
                                        battle.energy[actorIds] = 0;
                                        setPendingAction(true, 1);
                                    } else {
                                        g.drawRegion(images[2], 300, 0, 60, 60, 0, screenWidth - 51, battleY, Graphics.TOP | Graphics.RIGHT);
                                        g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                                        battle.energy[actorIds] += ps2;
                                        animStep++;
                                        frame = 0;
                                    }
                                } else if (battle.energy[defender] - ps2 <= 0) {
                                    battle.energy[defender] = 0;
                                    setPendingAction(false, 1);
                                } else {
                                    g.drawRegion(images[2], 300, 0, 60, 60, 0, screenWidth - 51, battleY, Graphics.TOP | Graphics.RIGHT);
                                    g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                                    battle.energy[defender] -= ps2;
                                    animStep++;
                                    frame = 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                    break;
            }
            return;
        }
        // Kind 3 mirrors kind 1: the attacking side plays the defence run and the other side plays
        // the attack run.
        if (kind == 3) {
            if (attacker) {
                drawDefenseFrame(g, attacker);
            } else {
                drawAttackFrame(g, attacker);
            }
        }
    }

    // ==================== 状态条/双方血条 ====================
    private final void drawStatusBar(Graphics g) {
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // 名字
        g.setColor(0xffffff);
        // The two names are centred on the quarter and three-quarter widths, above their bars.
        g.drawString(battle.names[actorIds], screenWidth >> 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(battle.names[defender], screenWidth * 3 >> 2, 2, Graphics.TOP | Graphics.HCENTER);

        // 状态文字（消息框）
        g.setColor(0x000000);
        // statusText is overwritten with battleMessage on every draw, so drawStatus shows the
        // battle message here.
        statusText = battleMessage;
        drawStatus(g);

        // 血条数字与条
        g.setColor(0xf85952);
        g.drawString(String.valueOf(battle.energy[actorIds]), 0, 28, 0);
        g.drawString(String.valueOf(battle.energy[defender]), screenWidth, 28, Graphics.TOP | Graphics.RIGHT);

        // 填充
        byte k;
        // One pixel column stands for each energy point. Energy above 100 still fills only the 100
        // columns, and energy of 0 or less leaves the bar white.
        for (k = 0; k < 100; k++) {
            if (k < battle.energy[actorIds]) g.setColor(0xf85952);
            else g.setColor(0xffffff);
            g.drawLine(k + 18, 28, k + 18, 28 + 15);
        }
        // The defender's bar fills right to left, from x 223 down to 124, inside the frame drawn
        // at x 123 to 223.
        for (k = 0; k < 100; k++) {
            if (k < battle.energy[defender]) g.setColor(0xf85952);
            else g.setColor(0xffffff);
            g.drawLine(223 - k, 28, 223 - k, 28 + 15);
        }

        // 边框
        g.setColor(0x000000);
        g.drawRect(18, 28, 100, 15);
        g.drawRect(123, 28, 100, 15);
    }

    // ==================== 命令面板 ====================
    private final void drawCommandPanel(Graphics g) {
        byte i;
        // A 240x154 band is cut from images[1] starting at y 93 and anchored to the bottom centre
        // of the screen.
        g.drawRegion(images[1], 0, 93, 240, 154, 0, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);

        // 上/下 buff 总效果
        short attackTotal = 0;
        short targetTotal = 0;
        // Only indices 1 to 3 are summed, and index 0 is left out. The short cast wraps if the
        // total passes 32767.
        for (i = 1; i < 4; i++) {
            attackTotal = (short) (attackTotal + battle.boostA[i]);
            targetTotal = (short) (targetTotal + battle.boostB[i]);
        }

        g.setColor(0xf85952);
        g.drawString(String.valueOf(targetTotal), 135, 295, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);

        // 侧面头像
        g.drawImage(images[5], 6, 167, Graphics.TOP | Graphics.LEFT);

        // 人物数据显示
        g.drawString(battle.names[actorIds], 36, 240, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(battle.energy[actorIds]), 55, 274, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(battle.actionPoints3[actorIds]), 135, 274, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(battle.maxItems), 208, 274, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(attackTotal), 55, 294, Graphics.TOP | Graphics.LEFT);

        // 4 种动作
        for (i = 0; i < 4; i++) {
            g.drawString(GameText.armyActions[battle.actionTable[i]], 179, 174 + i * 19, Graphics.TOP | Graphics.LEFT);
        }
        // Action rows are 19 pixels apart from y 174, and the cursor sits 4 pixels lower to line
        // up with the row chosen by boostCount.
        g.drawImage(cursorImage, 170, 178 + battle.boostCount * 19, 0);

        if (flagA) {
            // The image is loaded on the first open of this panel and kept for later draws.
            if (auxImage == null) auxImage = loadImage(11);
            g.setColor(0xa29948);
            g.fillRect(38, 57, 164, 160);
            g.setColor(0x996600);
            g.drawRect(38, 57, 164, 160);
            g.drawLine(38, 170, 202, 170);
            g.drawImage(auxImage, screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0xffff00);
            g.drawString(GameText.skillNames[cardIndex], screenWidth >> 1, 175, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            drawWrappedText(g, GameText.strategyDescriptions[cardIndex], 20, 70, 180, 100);
            g.drawString("剩余计策点:" + String.valueOf(battle.maxItems), screenWidth >> 1, 120, Graphics.TOP | Graphics.HCENTER);

            // Neighbour names are shown only while cardIndex stays in the range 0 to 5. The left
            // arrow is the cursor's 6x8 corner mirrored.
            if (cardIndex < 5) {
                g.drawString(GameText.skillNames[cardIndex + 1], 190, 190, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(cursorImage, 195, 180, Graphics.TOP | Graphics.LEFT);
            }
            if (cardIndex > 0) {
                g.drawString(GameText.skillNames[cardIndex - 1], 50, 190, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(cursorImage, 0, 0, 6, 8, 2, 45, 180, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
