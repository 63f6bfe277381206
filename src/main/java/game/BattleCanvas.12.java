package game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose key handling branches first on screenId and then, for the menu screens, on
 * menuState. It is also the command listener for the general-name form built in handleKey3.
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {
    private int scrollOffset;
    private byte screenId;
    private Image[] images;
    private Image cursorImage;
    private Image bannerImage2;
    private Image titleImage;
    private Image headerImage;
    private Image auxImage;
    public byte keyAction;
    public BattleThread battle;
    private int screenWidth;
    private int screenHeight;
    private byte selectedIndex;
    private byte pageIndex;
    private byte columnIndex;
    private boolean confirmPending;
    private boolean confirming;
    private boolean busy;
    private byte choice;
    private byte confirmIndex;
    private byte category;
    private byte cursorX;
    private byte costIndex;
    private int[] colorPalette = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047,
            9299745, 6513507};
    private String statusText;
    private String messageText;
    private boolean autoStart;
    private byte menuState;
    private byte menuItemCount;
    private byte selectedCount;
    private short actionType;
    private short[] lineValues;
    private byte itemCount;
    private byte pageCount;
    private byte cityCount;
    private boolean active;
    private boolean amountEditing;
    private byte[] amountBuf;
    private short amount;
    private byte slotCount;
    private boolean hasGold;
    private Sango app;
    public boolean active2;
    private short pendingAction;
    public short actorIds;
    public boolean active3;
    private short lastId;
    private int targetBase;
    private int seqIndex;
    private int avatarIds;
    private byte selectedAvatar;
    private Form nameForm;
    private Command okCommand;
    private Command backCommand;
    private TextField nameField;
    private byte[] creationIndex;
    private byte[][] formationTable;
    private short[] avatarChoices;
    private byte createRow;
    private byte createColumn;
    private boolean hasSaved;
    private boolean avatarEditing;
    private byte[][] defaultFormation;
    private String generalName;
    private int customCount;
    private boolean customMode;
    public String[] labels;
    private boolean hasAutoSave;
    private boolean confirmSyncDialog;
    public byte[][] bonus;
    /**
     * Applies the pending keyAction to the current screen. The key values used are 1, 2, 4, 8, 16
     * and 32, and each screen reads them on its own terms.
     */
    public final void handleKey3() {
        // The first key after a message is shown only dismisses that message and has no other
        // effect.
        if (this.confirmPending) {
            this.confirmPending = false;
            return;
        }
        if (this.screenId == 4) {
            handleMapKey();
            return;
        }
        if (this.screenId == 25) {
            switch (this.keyAction) {
                case 1: // '\001'
                    // Scrolling is held between 0 and seqIndex - targetBase. With seqIndex 30 and
                    // targetBase 20, the offset stays in 0..10.
                    if (this.scrollOffset > 0) { this.scrollOffset--; return; }
                    break;

                case 2: // '\002'
                    if (this.scrollOffset < this.seqIndex - this.targetBase) { this.scrollOffset++; return; }
                    break;

                case 32: // ' '
                    this.scrollOffset = 0;
                    setScreen((byte) 1);
                    return;
            }
            return;
        }
        if (this.screenId == 26) {
            handleKey();
            return;
        }
        if (this.screenId == 7) {
            switch (this.keyAction) {
                case 1: // '\001'
                    if (!this.confirming && this.selectedIndex > 0) {
                        this.selectedIndex--;
                        return;
                    }
                    break;

                case 2: // '\002'
                    // Each page shows 10 rows. A single page allows one index past the last item,
                    // which is the confirm row at itemCount. On later pages, every page but the
                    // last allows 0..9, and the last stops at itemCount % 10. For example, 23
                    // items on 3 pages give 0..9, 0..9 and 0..3 on the last page, where 3 is
                    // position 23, the confirm row.
                    byte maxIndex = this.pageCount == 1 ? this.itemCount : (this.cityCount < this.pageCount - 1) ? 9 : (byte)(this.itemCount % 10);
                    if (!this.confirming && this.selectedIndex < maxIndex) {
                        this.selectedIndex++;
                        return;
                    }
                    break;

                case 4: // '\004'
                    if (this.confirming) {
                        // choice only ever toggles between 0 and 1, and 0 takes the confirming
                        // action below.
                        this.choice = (byte)(this.choice ^ 0x1);
                        return;
                    }
                    // cityCount is the current page here. Changing page always puts the cursor
                    // back on the first row.
                    if (this.cityCount > 0) {
                        this.cityCount--;
                        this.selectedIndex = 0;
                        return;
                    }
                    break;

                case 8: // '\b'
                    if (this.confirming) {
                        this.choice = (byte)(this.choice ^ 0x1);
                        return;
                    }
                    if (this.cityCount < this.pageCount - 1) {
                        this.cityCount++;
                        this.selectedIndex = 0;
                        return;
                    }
                    break;

                case 16: // '\020'
                    if (this.battle.finished2) {
                        // Absolute item index: for example, row 4 on page 2 gives 24.
                        int j = this.selectedIndex + this.cityCount * 10;
                        if (!this.confirming && j < this.itemCount) {
                            // Single-select mode uses unitAvailable as the mark. Only the unit in
                            // actionType stays marked. Picking it again clears both the mark and
                            // actionType, and picking another unit moves the mark to it.
                            if (this.actionType > 0) {
                                this.battle.unitAvailable[this.actionType] = false;
                                if (this.lineValues[j] != this.actionType) {
                                    this.battle.unitAvailable[this.lineValues[j]] = true;
                                    this.actionType = this.lineValues[j];
                                    break;
                                }
                                this.actionType = 0;
                                break;
                            }
                            this.actionType = this.lineValues[j];
                            this.battle.unitAvailable[this.actionType] = true;
                            break;
                        }
                        // This is reached with j at or past itemCount, so it is the confirm row or
                        // the yes/no prompt.
                        if (this.confirming) {
                            if (this.choice == 0) {
                                this.battle.active4 = true;
                                int k;
                                // If more than one unit were marked, the last marked one in
                                // mapObjects becomes baseTargets[0].
                                for (k = 0; k < this.battle.menuCursor; k++) {
                                    if (this.battle.unitAvailable[this.battle.mapObjects[k]]) {
                                        this.battle.baseTargets[0] = this.battle.mapObjects[k];
                                    }
                                }
                                // All unmarked units follow from index 1, so selectedCount2 ends
                                // as their count plus one.
                                this.battle.selectedCount2 = 1;
                                for (k = 0; k < this.battle.menuCursor; k++) {
                                    if (!this.battle.unitAvailable[this.battle.mapObjects[k]]) {
                                        this.battle.baseTargets[this.battle.selectedCount2++] = this.battle.mapObjects[k];
                                    }
                                }
                                // The leader's mark is cleared so that unitAvailable is left all
                                // false for the collected units.
                                this.battle.unitAvailable[this.battle.baseTargets[0]] = false;
                                this.cursorX = 16;
                                this.costIndex = 16;
                                this.battle.delay = 111;
                                setScreen((byte) 7);
                                break;
                            }
                            this.menuState = 0;
                            setScreen((byte) 1);
                            break;
                        }
                        // The confirm row only acts once a unit is chosen. If battle.dirty is set,
                        // a yes/no prompt comes first.
                        if (j == this.itemCount && this.actionType > 0) {
                            if (!this.battle.dirty) {
                                this.battle.isColumnVisible((int) this.choice);
                            } else {
                                this.confirming = true;
                            }
                            return;
                        }
                    } else {
                        // Multi-select mode: each row toggles its unit's mark and keeps
                        // selectedCount equal to the number of marked rows.
                        int i = this.selectedIndex + this.cityCount * 10;
                        if (!this.confirming && i < this.itemCount) {
                            if (!this.battle.unitAvailable[this.lineValues[i]]) {
                                this.battle.unitAvailable[this.lineValues[i]] = true;
                                this.selectedCount++;
                                break;
                            }
                            this.battle.unitAvailable[this.lineValues[i]] = false;
                            this.selectedCount--;
                            break;
                        }
                        if (this.confirming) {
                            if (this.choice == 0) {
                                // delay 112 is set when the general at menu index 8 is picked, and
                                // 113 by the delete path of the custom menu.
                                if (this.battle.delay == 112) {
                                    this.battle.finished2 = true;
                                    this.battle.active4 = false;
                                    this.battle.menuCursor = 0;
                                    short slot;
                                    // Custom generals occupy slots 229..231 and are kept packed
                                    // from 229. The loop stops at the first slot whose bonus2 is
                                    // not positive.
                                    for (slot = 229; slot < 232 && this.battle.bonus2[slot] > 0; slot++) {
                                        if (this.battle.unitAvailable[slot]) {
                                            this.battle.unitAvailable[slot] = false;
                                            this.battle.mapObjects[this.battle.menuCursor++] = slot;
                                        }
                                    }
                                    // finished2 is now true, so re-entering screen 7 runs the
                                    // single-select branch over the collected slots.
                                    this.battle.delay = 111;
                                    setScreen((byte) 7);
                                    break;
                                }
                                if (this.battle.delay == 113) {
                                    // Remove the selected custom general and shift the remaining ones down.
                                    short slot = 229;
                                    // Finds the first marked slot and empties it. Compaction
                                    // starts from there.
                                    for (short next = 229; next < 232 && this.battle.bonus2[next] > 0; next++) {
                                        if (this.battle.unitAvailable[next]) {
                                            slot = next;
                                            this.battle.bonus2[next] = 0;
                                            this.battle.unitAvailable[next] = false;
                                            break;
                                        }
                                    }
                                    short next;
                                    // Later marked slots are dropped too. Each kept slot is copied
                                    // down into the next free position, so the packed order is
                                    // preserved.
                                    for (next = (short)(slot + 1); next < 232 && this.battle.bonus2[next] > 0; next++) {
                                        if (this.battle.unitAvailable[next]) {
                                            this.battle.bonus2[next] = 0;
                                            this.battle.unitAvailable[next] = false;
                                            continue;
                                        }
                                        this.battle.bonus2[slot] = this.battle.bonus2[next];
                                        this.battle.names[slot] = this.battle.names[next];
                                        this.battle.tileTerrain[slot] = this.battle.tileTerrain[next];
                                        this.battle.guards[slot] = this.battle.guards[next];
                                        this.battle.attacks[slot] = this.battle.attacks[next];
                                        this.battle.maxEnergy[slot] = this.battle.maxEnergy[next];
                                        this.battle.energy[slot] = this.battle.energy[next];
                                        this.battle.actionPoints3[slot] = this.battle.actionPoints3[next];
                                        this.battle.animFrames[slot] = this.battle.animFrames[next];
                                        this.battle.healBonus[slot] = this.battle.healBonus[next];
                                        this.battle.agilities[slot] = this.battle.agilities[next];
                                        this.battle.dexterity[slot] = this.battle.dexterity[next];
                                        this.battle.eventIds[slot] = this.battle.eventIds[next];
                                        this.battle.bonuses[slot] = this.battle.bonuses[next];
                                        this.battle.rewardLevels[slot] = this.battle.rewardLevels[next];
                                        this.battle.colors[slot] = this.battle.colors[next];
                                        // auxScores holds one portrait id per custom slot and is
                                        // indexed from slot 229.
                                        this.battle.auxScores[slot - 229] = this.battle.auxScores[next - 229];
                                        slot++;
                                    }
                                    // Every slot past the last kept one is cleared, so the
                                    // packed-from-229 rule still holds.
                                    for (next = slot; next < 232; next++)
                                        this.battle.bonus2[next] = 0;
                                    // Runs only after the custom slots are fully compacted and
                                    // cleared.
                                    this.battle.executePlan();
                                    this.menuState = 0;
                                    this.confirmPending = true;
                                    this.messageText = "\u5220\u9664\u6210\u529f!";
                                    setScreen((byte) 1);
                                    break;
                                }
                                break;
                            }
                            this.menuState = 0;
                            setScreen((byte) 1);
                            break;
                        }
                        if (i == this.itemCount && this.selectedCount > 0) this.confirming = true;
                        return;
                    }
                    break;
                default:
                    return;

                case 32: // ' '
                    this.menuState = 0;
                    setScreen((byte) 1);
                    return;
            }
            return;
        }
        if (this.screenId == 27) {
            // This screen is the custom-general creator. createRow 0 picks the column, row 1 the
            // field, and row 2 confirm or cancel.
            if (this.confirmPending) {
                this.confirmPending = false;
                return;
            }
            switch (this.keyAction) {
                case 1: // '\001'
                    if (this.avatarEditing) {
                        // Column 0 cycles portraits through avatarChoices 0..4 and column 1
                        // through 5..9, both wrapping at the ends.
                        if (this.createColumn == 0) {
                            if (this.creationIndex[0] > 0) {
                                this.creationIndex[0]--;
                            } else {
                                this.creationIndex[0] = 4;
                            }
                            // The old preview is dropped before the next one loads, so both are
                            // not referenced at once. loadAvatar may return null on failure.
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.creationIndex[0]]);
                            return;
                        }
                        if (this.createColumn == 1) {
                            if (this.creationIndex[1] > 5) {
                                this.creationIndex[1]--;
                            } else {
                                this.creationIndex[1] = 9;
                            }
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.creationIndex[1]]);
                            return;
                        }
                        break;
                    }
                    // hasSaved means stat editing. selectedIndex 2..7 maps to stat 0..5, and entry
                    // 6 is a pool of free points.
                    if (this.hasSaved) {
                        byte statIndex = this.selectedIndex;
                        // Raising a stat spends one pool point and stops at 99, so stat plus pool
                        // stays constant.
                        if (this.formationTable[this.createColumn][statIndex - 2] < 99 && this.formationTable[this.createColumn][6] > 0) {
                            this.formationTable[this.createColumn][statIndex - 2] = (byte)(this.formationTable[this.createColumn][statIndex - 2] + 1);
                            this.formationTable[this.createColumn][6] = (byte)(this.formationTable[this.createColumn][6] - 1);
                        }
                        return;
                    }
                    if (this.createRow > 0) {
                        this.createRow--;
                        return;
                    }
                    break;

                case 2: // '\002'
                    if (this.avatarEditing) {
                        if (this.createColumn == 0) {
                            if (this.creationIndex[0] < 4) {
                                this.creationIndex[0]++;
                            } else {
                                this.creationIndex[0] = 0;
                            }
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.creationIndex[0]]);
                            return;
                        }
                        if (this.createColumn == 1) {
                            if (this.creationIndex[1] < 9) {
                                this.creationIndex[1]++;
                            } else {
                                this.creationIndex[1] = 5;
                            }
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.creationIndex[1]]);
                            return;
                        }
                        break;
                    }
                    if (this.hasSaved) {
                        byte statIndex = this.selectedIndex;
                        // Lowering a stat refunds a point, but never below that column's
                        // defaultFormation value.
                        if (this.formationTable[this.createColumn][statIndex - 2] > this.defaultFormation[this.createColumn][statIndex - 2]) {
                            this.formationTable[this.createColumn][statIndex - 2] = (byte)(this.formationTable[this.createColumn][statIndex - 2] - 1);
                            this.formationTable[this.createColumn][6] = (byte)(this.formationTable[this.createColumn][6] + 1);
                        }
                        return;
                    }
                    if (this.createRow < 2) {
                        this.createRow++;
                        return;
                    }
                    break;

                case 4: // '\004'
                    // Column and field moves are blocked while a stat or the portrait is being
                    // edited.
                    if (this.hasSaved || this.avatarEditing) return;
                    if (this.createRow == 0) {
                        if (this.createColumn > 0) {
                            this.createColumn--;
                            if (this.createColumn == 0) {
                                this.images[1] = null;
                                this.images[1] = loadAvatar(this.avatarChoices[0]);
                            } else if (this.createColumn == 1) {
                                this.images[1] = null;
                                this.images[1] = loadAvatar(this.avatarChoices[5]);
                            }
                        } else {
                            return;
                        }
                        break;
                    }
                    if (this.createRow == 1) {
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                        } else {
                            this.selectedIndex = 5;
                        }
                        // Indexes 0 and 1 are portrait and name, not stats, so stat editing is
                        // switched off there.
                        if (this.selectedIndex < 2) this.hasSaved = false;
                        return;
                    }
                    this.choice = (byte)(this.choice ^ 0x1);
                    return;

                case 8: // '\b'
                    if (this.hasSaved || this.avatarEditing) return;
                    if (this.createRow == 0) {
                        if (this.createColumn < 2) {
                            this.createColumn++;
                            if (this.createColumn == 0) {
                                this.images[1] = null;
                                this.images[1] = loadAvatar(this.avatarChoices[0]);
                            } else if (this.createColumn == 1) {
                                this.images[1] = null;
                                this.images[1] = loadAvatar(this.avatarChoices[5]);
                            }
                        }
                        // Column 2 rolls fresh stats each time it is entered and cannot be edited
                        // by hand.
                        if (this.createColumn == 2) {
                            // Random stats in the range 1..99.
                            Random myTest = new Random();
                            byte stats[] = new byte[6];
                            for (byte n = 0; n < 6; n++) {
                                // abs(nextInt()) % 1000 is 0..999. Dividing by 10 gives 0..99, and
                                // adding 1 gives 1..100. For example, 995 gives 100, which the
                                // next line caps at 99.
                                stats[n] = (byte)(Math.abs(myTest.nextInt()) % 1000 / 10 + 1);
                                if (stats[n] > 99) stats[n] = 99;
                            }
                            // The random column's portrait is picked from all ten avatarChoices,
                            // using the last digit of the first stat.
                            this.creationIndex[2] = (byte)(stats[0] % 10);
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.creationIndex[2]]);
                            for (byte k = 0; k < 6; k++)
                                this.formationTable[2][k] = stats[k];
                        }
                        break;
                    }
                    if (this.createRow == 1) {
                        if (this.selectedIndex < 7) this.selectedIndex++; else
                            this.selectedIndex = 0;
                        return;
                    }
                    this.choice = (byte)(this.choice ^ 0x1);
                    return;

                case 16: // '\020'
                    if (this.createRow == 1) {
                        if (this.avatarEditing) {
                            this.avatarEditing = false;
                            return;
                        }
                        // The random column cannot enter stat editing. For others, fire on a stat
                        // row switches editing on and off.
                        if (this.selectedIndex > 1 && this.createColumn != 2) {
                            this.hasSaved = !this.hasSaved;
                            return;
                        }
                        if (this.selectedIndex == 0) {
                            this.avatarEditing = true;
                            return;
                        }
                        if (this.selectedIndex == 1) {
                            // The form is built once and reused, so the name field keeps its text
                            // between visits.
                            if (this.nameForm == null) {
                                this.nameForm = new Form("\u6B66\u5C06\u540D");
                                this.nameForm.append(this.nameField);
                                this.nameForm.addCommand(this.okCommand);
                                this.nameForm.addCommand(this.backCommand);
                                this.nameForm.setCommandListener(this);
                            }
                            Display.getDisplay(this.app).setCurrent(this.nameForm);
                            return;
                        }
                        break;
                    }
                    if (this.createRow == 2) {
                        if (this.choice == 0) {
                            // An empty name stops creation and shows a message instead.
                            if (this.generalName.compareTo("") == 0) {
                                this.confirmPending = true;
                                this.messageText = "\u6B66\u5C06\u540D\u4E0D\u80FD\u4E3A\u7A7A!";
                                return;
                            }
                            String s1 = "pre create OK!";
                            try {
                                Random myTest = new Random();
                                // findFreeGeneralSlot returning 0 means no free slot, which the
                                // main menu checks before opening this screen.
                                short myID = findFreeGeneralSlot();
                                String myIDStr = "newID:";
                                myIDStr = new StringBuffer().append(myIDStr).append(myID).toString();
                                // A positive bonus2 entry is what marks a custom slot as occupied.
                                this.battle.bonus2[myID] = myID;
                                this.battle.names[myID] = this.generalName;
                                this.battle.tileTerrain[myID] = (byte) 1;
                                this.battle.guards[myID] = (byte) (Math.abs(myTest.nextInt()) % 3 + 1);
                                this.battle.attacks[myID] = (short) 500;
                                // Stat entry 2 sets both maximum and current energy, so the new
                                // general starts full.
                                this.battle.maxEnergy[myID] = this.formationTable[createColumn][2];
                                this.battle.energy[myID] = this.formationTable[createColumn][2];
                                this.battle.actionPoints3[myID] = this.formationTable[createColumn][0];
                                this.battle.animFrames[myID] = this.formationTable[createColumn][1];
                                this.battle.healBonus[myID] = this.formationTable[createColumn][3];
                                this.battle.agilities[myID] = this.formationTable[createColumn][4];
                                this.battle.dexterity[myID] = this.formationTable[createColumn][5];
                                this.battle.eventIds[myID] = (byte) 99;
                                this.battle.bonuses[myID] = (byte) 0;
                                this.battle.rewardLevels[myID] = (byte) 0;
                                this.battle.colors[myID] = (byte) 24;
                                this.battle.unitAvailable[myID] = false;
                                // The portrait is stored per slot, because createAvatar reads it
                                // back for ids above 228.
                                this.battle.auxScores[myID - 229] = this.avatarChoices[this.creationIndex[createColumn]];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs after the slot is filled, and also after any exception caught
                            // above.
                            this.battle.executePlan();
                            this.confirmPending = true;
                            this.messageText = "\u521B\u5EFA\u6210\u529F!";
                            setScreen((byte) 1);
                            this.selectedIndex = 2;
                            String s2 = "create OK!";
                        } else {
                            setScreen((byte) 1);
                            this.selectedIndex = 2;
                            return;
                        }
                        break;
                    }
                    break;

                case 32: // ' '
                    setScreen((byte) 1);
                    this.selectedIndex = 2;
                    return;
            }
            return;
        }
        switch (this.keyAction) {
            case 1: // '\001'
                if (this.confirming) return;
                // customCount is 0 or 1. 0 opens the creator and 1 the delete list.
                if (this.menuState == 0 && this.customMode) {
                    if (this.customCount > 0) this.customCount--;
                    return;
                }
                if (this.menuState == 1) {
                    if (!this.hasGold || this.confirming) break;
                    if (this.selectedIndex > 0) this.selectedIndex--;
                    return;
                }
                if (this.menuState == 2) {
                    this.selectedIndex--;
                    // General selection cycles selectedIndex through 1..8 and never rests on 0.
                    if (this.selectedIndex <= 0) this.selectedIndex = 8;
                    this.images[3] = null;
                    // images[3] shows the portrait of the general now under the cursor.
                    this.images[3] = createAvatar(this.battle.bonus2[this.battle.unitIds[this.selectedIndex]]);
                }
                break;

            case 2: // '\002'
                if (this.confirming) return;
                if (this.menuState == 0 && this.customMode) {
                    if (this.customCount <= 0) this.customCount++;
                    return;
                }
                if (this.menuState == 1) {
                    if (!this.hasGold || this.confirming) break;
                    if (this.selectedIndex < 2) this.selectedIndex++;
                    return;
                }
                if (this.menuState == 2) {
                    this.selectedIndex++;
                    if (this.selectedIndex > 8) this.selectedIndex = 1;
                    this.images[3] = null;
                    this.images[3] = createAvatar(this.battle.bonus2[this.battle.unitIds[this.selectedIndex]]);
                }
                break;

            case 4: // '\004'
                if (this.confirmSyncDialog) {
                    this.confirmIndex = (byte)(this.confirmIndex ^ 0x1);
                    return;
                }
                if (this.menuState == 0 && !this.customMode) {
                    this.selectedIndex--;
                    // Main menu items wrap at both ends of 0..menuItemCount - 1.
                    if (this.selectedIndex < 0) this.selectedIndex = (byte)(this.menuItemCount - 1);
                    break;
                }
                if (this.menuState == 2 || this.confirming) {
                    this.choice = (byte)(this.choice ^ 0x1);
                    return;
                }
                break;

            case 8: // '\b'
                if (this.confirmSyncDialog) {
                    this.confirmIndex = (byte)(this.confirmIndex ^ 0x1);
                    return;
                }
                if (this.menuState == 0 && !this.customMode) {
                    this.selectedIndex++;
                    if (this.selectedIndex > this.menuItemCount - 1) this.selectedIndex = 0;
                    break;
                }
                if (this.menuState == 2 || this.confirming) {
                    this.choice = (byte)(this.choice ^ 0x1);
                    return;
                }
                break;

            case 16: // '\020'
                switch (this.menuState) {
                    case 0: // '\0'
                        if (this.customMode) {
                            if (this.customCount == 0) {
                                // Creation is refused when no custom slot is free.
                                if (findFreeGeneralSlot() == 0) {
                                    this.confirmPending = true;
                                    this.messageText = "\u81EA\u5EFA\u6B66\u5C06\u6570\u91CF\u5DF2\u6EE1!";
                                } else {
                                    setScreen((byte) 27);
                                }
                            } else if (this.battle.selectGeneralAtCursor()) {
                                this.battle.delay = 113;
                                setScreen((byte) 7);
                            } else {
                                this.confirmPending = true;
                                this.messageText = "\u5C1A\u65E0\u81EA\u5EFA\u6B66\u5C06!";
                            }
                            // Every fire in custom mode leaves it and resets customCount to 0.
                            this.customMode = false;
                            this.customCount = 0;
                            return;
                        }
                        switch (this.selectedIndex) {
                            case 0: // '\0'
                                this.menuState = 2;
                                this.selectedIndex = 1;
                                this.statusText = "\u8BF7\u9009\u62E9\u626E\u6F14\u541B\u4E3B";
                                // Selection screen images: images[2] and images[4] are loaded
                                // here, and images[3] holds the current portrait.
                                this.images[2] = loadImage(110);
                                this.images[3] = createAvatar(this.battle.bonus2[this.battle.unitIds[this.selectedIndex]]);
                                this.images[4] = loadImage(15);
                                return;

                            case 1: // '\001'
                            	menuState = 1;
                				hasGold = true;
                				battle.view.setScreen((byte) 18);
                                return;

                            case 2: // '\002'
                                this.customMode = true;
                                // These images load once and stay cached for later visits.
                                if (this.bannerImage2 == null) this.bannerImage2 = loadImage(20);
                                if (this.cursorImage == null) this.cursorImage = loadImage(109);
                                return;

                            case 3: // '\003'
                                setScreen((byte) 25);
                                return;

                            case 4: // '\004'
                                this.app.notifyDestroyed();
                                return;
                        }
                        return;

                    case 1: // '\001'
                        if (this.hasGold) {
                            // A yes on the dialog (confirmIndex 0) opens screen 26. Either answer
                            // closes it.
                            if (this.confirmSyncDialog) {
                                if (this.confirmIndex == 0)
                                    setScreen((byte) 26);
                                this.confirmSyncDialog = false;
                                return;
                            }
                            if (this.confirming) {
                                if (this.choice == 0) {
                                    if (this.selectedIndex == 1) {
                                        // Slot 1 uses its cached bonus entry directly.
                                        this.battle.auxLevels = this.bonus[this.selectedIndex];
                                        this.battle.onNetworkError(this.selectedIndex);
                                        return;
                                    }
                                    if (this.selectedIndex == 0) {
                                        // Without an auto-save, slot 0 goes to screen 26 instead
                                        // of loading.
                                        if (!this.hasAutoSave) {
                                            setScreen((byte) 26);
                                            return;
                                        }
                                        // Slot 0 uses cached data when present and otherwise
                                        // downloads it. onNetworkError runs only if the download
                                        // reports success.
                                        if (this.bonus[0] != null) {
                                            this.battle.auxLevels = this.bonus[this.selectedIndex];
                                            this.battle.onNetworkError(this.selectedIndex);
                                            return;
                                        }
                                        if (downloadSaveData()) {
                                            this.battle.onNetworkError(this.selectedIndex);
                                            return;
                                        }
                                    }
                                    return;
                                }
                                this.menuState = 0;
                                // Declining the prompt returns to the main menu through
                                // onNetworkError(5).
                                this.battle.onNetworkError((byte) 5);
                                return;
                            }
                            // Slot 0 without an auto-save opens the dialog with "yes" preselected.
                            // Other slots ask for confirmation only when their label differs from
                            // that fixed text.
                            if (this.selectedIndex > 0 || this.hasAutoSave) {
                                if (this.labels[this.selectedIndex].compareTo("\u5C1A\u65E0\u5B58\u6863") != 0)
                                    this.confirming = true;
                            } else {
                                this.confirmSyncDialog = true;
                                this.confirmIndex = 0;
                            }
                        }
                        return;

                    case 2: // '\002'
                        if (this.choice == 0) {
                            // Index 8 is the custom-general entry. It proceeds only when
                            // selectGeneralAtCursor reports one, and sets delay 112 for the
                            // screen-7 list.
                            if (this.selectedIndex == 8) {
                                String x = "result:";
                                x = new StringBuffer().append(x).append(this.battle.selectGeneralAtCursor()).toString();
                                if (this.battle.selectGeneralAtCursor()) {
                                    this.battle.delay = 112;
                                    setScreen((byte) 7);
                                } else {
                                    this.confirmPending = true;
                                    this.messageText = "\u6B66\u5C06\u5C1A\u672A\u521B\u5EFA!";
                                }
                            } else {
                                this.battle.setVolume(this.battle.flags[this.selectedIndex]);
                            }
                            return;
                        }
                        // Declining resets menu state, cursor and choice together to 0.
                        this.menuState = this.selectedIndex = this.choice = 0;
                        break;
                }
                return;

            case 32: // ' '
                if (this.customMode) {
                    this.customMode = false;
                    this.customCount = 0;
                    return;
                }
                if (this.menuState == 1) {
                    // Back first cancels a pending confirmation, then closes the dialog, and only
                    // then leaves to the main menu.
                    if (this.confirming) {
                        this.confirming = false;
                        this.choice = 0;
                        return;
                    }
                    if (this.hasGold) {
                        if (this.confirmSyncDialog) {
                            this.confirmSyncDialog = false;
                            return;
                        }
                    } else {
                        return;
                    }
                    this.selectedIndex = 0;
                    this.menuState = 0;
                    this.battle.onNetworkError((byte) 5);
                    return;
                }
                break;
        }
    }

    /**
     * Loads resource "/lib<imageId>.jg". Returns null if the bytes cannot be decoded as an image.
     */
    private final synchronized Image loadImage(int imageId) {
    	String tempStr = "*****createImage:";
    	tempStr = new StringBuffer().append(tempStr).append(imageId).toString();
    	
    	Image img = null;
    	InputStream inputStream = null;
    	int length = 0;
    	byte data[] = null;
    	String filePath =  new StringBuffer().append("/lib").append(imageId).append(".jg").toString();
    	try {
        	inputStream = getClass().getResourceAsStream(filePath);
			// available() is taken as the full resource size. The read count, not the buffer size,
			// bounds the bytes handed to createImage.
			data = new byte[length = inputStream.available()];
			length = inputStream.read(data);
			inputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println(new StringBuffer().append("Load resource Error!").append(filePath).toString());
		}
		// The stored file has a scrambled header; restore the PNG signature and IHDR chunk header.
		data[0] = -119;
		data[1] = 80;
		data[2] = 78;
		data[3] = 71;
		data[4] = 13;
		data[5] = 10;
		data[6] = 26;
		data[7] = 10;
		data[8] = 0;
		data[9] = 0;
		data[10] = 0;
		data[11] = 13;
		data[12] = 73;
		data[13] = 72;
		data[14] = 68;
		data[15] = 82;

		try {
			img = Image.createImage(data, 0, length);
		} catch (Exception exception1) {
			System.out.println(new StringBuffer().append("Create Image Error!").append(filePath).toString());
		}

		return img;
    }

	private final Image createAvatar(short avatarId) {
		String tempStr = "*****createAvatar:";
		tempStr = new StringBuffer().append(tempStr).append(avatarId).toString();
		short avatarId2 = avatarId;
		// Custom generals (ids above 228) store their portrait id separately.
		if (avatarId2 > 228) {
			// Custom ids 229..231 map to auxScores 0..2; for example, id 230 uses auxScores[1].
			avatarId2 = this.battle.auxScores[avatarId2 - 229];
		}
		return loadAvatar(avatarId2);
	}

	/**
	 * Loads "/<avatarId>.png". A failure is swallowed and gives null, which callers store directly
	 * into images.
	 */
	private final Image loadAvatar(short avatarId) {
		String tempStr = "*****createAvatar2:";
		tempStr = new StringBuffer().append(tempStr).append(avatarId).toString();
		Image img = null;
		try {
			img = Image.createImage(new StringBuffer().append("/").append(avatarId).append(".png").toString());
		} catch (Exception exception) {
			String errMsg = "Load avatar2 error - ";
			errMsg = new StringBuffer().append(errMsg).append(avatarId).toString();
		}
		return img;
	}

    private final void setHint(String msg) { }

}
