package game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Draws the command, troop, trade, buy, general-info and archive menus from the state held in
 * battle. Anchors 17, 20 and 24 are TOP|HCENTER, TOP|LEFT and TOP|RIGHT.
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {
    private boolean busy3;
    private Image[] images;
    private Image cursorImage;
    private Image bannerImage2;
    private Image panelImage;
    private Image titleImage;
    private Image headerImage;
    private Image backgroundImage;
    public BattleThread battle;
    private int screenWidth;
    private int screenHeight;
    private byte selectedIndex;
    private byte pageIndex;
    private boolean confirmPending;
    private boolean confirming;
    private boolean busy;
    private byte choice;
    private byte confirmIndex;
    private byte category;
    private byte cursorX;
    private byte costIndex;
    /**
     * Entries are packed 0xRRGGBB values, as Graphics.setColor takes them.
     */
    private int[] colors = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047,
            9299745, 6513507};
    private String statusText;
    private String messageText;
    private int rowHeight;
    private int charWidth;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    private byte choiceMode;
    private byte columnIndex2;
    private int cityIndex;
    private byte[][] cityGrid;
    private boolean selectedGeneral;
    private short[] lineValues;
    private byte itemCount;
    private boolean isCommanderMode;
    private byte pageCount;
    private byte cityCount;
    private boolean amountEditing;
    private byte amountIndex;
    private byte[] amountBuf;
    private boolean awaitingConfirm;
    private short[] affectedCities;
    private boolean forceExit;
    private boolean attackLocked;
    private int activeSide;
    public boolean active2;
    public byte cityNames;
    private short pendingAction;
    public short actorIds;
    public short defender;
    public boolean active3;
    private boolean hasRecruitPanel;
    public byte bonusAtk;
    public byte actionState;
    public boolean animating;
    public boolean dataFlagM;
    public boolean finished;
    public boolean dataFlagO;
    public boolean isPlayerTurn;
    private boolean firstCallDone;
    public String[] labels;
    private boolean confirmSyncDialog;
    public byte[][] bonus;

    private final void drawCommandButtons(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.drawImage(images[0], 0, 0, 20);
        Graphics canvasGraphics = graphics;
        BattleCanvas self = this;
        // Rows are spaced 2 px more than the text height. A rowHeight of 16 gives rows 18 px
        // apart.
        int rowStep = rowHeight + 2;
        if (self.pageCount == 1) {
            byte row;
            for (row = 0; row < self.itemCount; row++) {
                // Units flagged in unitAvailable are drawn in the highlight red, and all others in
                // white.
                if (self.battle.unitAvailable[self.lineValues[row]]) {
                    canvasGraphics.setColor(0xF85952);
                } else {
                    canvasGraphics.setColor(0xffffff);
                }
                canvasGraphics.drawString(self.battle.names[self.lineValues[row]], 8, 22 + rowStep * row, 20);
                canvasGraphics.drawString(String.valueOf(self.battle.energy[self.lineValues[row]]), 64, 22 + rowStep * row, 17);
                canvasGraphics.drawString(String.valueOf(self.battle.actionPoints3[self.lineValues[row]]), 91, 22 + rowStep * row, 17);
                canvasGraphics.drawString(String.valueOf(self.battle.animFrames[self.lineValues[row]]), 118, 22 + rowStep * row, 17);
                canvasGraphics.drawString(String.valueOf(self.battle.healBonus[self.lineValues[row]]), 147, 22 + rowStep * row, 17);
                canvasGraphics.drawString(String.valueOf(self.battle.agilities[self.lineValues[row]]), 176, 22 + rowStep * row, 17);
                canvasGraphics.drawString(String.valueOf(self.battle.dexterity[self.lineValues[row]]), 205, 22 + rowStep * row, 17);
                // Values above 99 are shown as "--", which keeps the column two characters wide.
                if (self.battle.eventIds[self.lineValues[row]] > 99) {
                    canvasGraphics.drawString("--", 229, 22 + rowStep * row, 17);
                } else {
                    canvasGraphics.drawString(String.valueOf(self.battle.eventIds[self.lineValues[row]]), 229, 22 + rowStep * row, 17);
                }
            }
            canvasGraphics.setColor(0xffffff);
            // After the loop, row equals itemCount, so this entry follows the last unit row.
            canvasGraphics.drawString("决定", 8, rowStep * (row + 1), 20);
        } else {
            // Paged list, ten rows per page
            if (self.cityCount < self.pageCount - 1) {
                // row indexes lineValues across the whole list, while rowOnPage places it on
                // screen. On page 1 (cityCount 1), rows 10 to 19 land in screen slots 0 to 9.
                for (byte row = (byte)(self.cityCount * 10); row < (self.cityCount + 1) * 10; row++) {
                    if (self.battle.unitAvailable[self.lineValues[row]]) {
                        canvasGraphics.setColor(0xF85952);
                    } else {
                        canvasGraphics.setColor(0xffffff);
                    }
                    int rowOnPage = row % 10;
                    canvasGraphics.drawString(self.battle.names[self.lineValues[row]], 8, 22 + rowStep * rowOnPage, 20);
                    canvasGraphics.drawString(String.valueOf(self.battle.energy[self.lineValues[row]]), 64, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.actionPoints3[self.lineValues[row]]), 91, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.animFrames[self.lineValues[row]]), 118, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.healBonus[self.lineValues[row]]), 147, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.agilities[self.lineValues[row]]), 176, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.dexterity[self.lineValues[row]]), 205, 22 + rowStep * rowOnPage, 17);
                    if (self.battle.eventIds[self.lineValues[row]] > 99) {
                        canvasGraphics.drawString("--", 229, 22 + rowStep * rowOnPage, 17);
                    } else {
                        canvasGraphics.drawString(String.valueOf(self.battle.eventIds[self.lineValues[row]]), 229, 22 + rowStep * rowOnPage, 17);
                    }
                }
            } else if (self.cityCount == self.pageCount - 1) {
                // The last page runs only up to itemCount, so it may hold fewer than ten rows. The
                // "决定" entry follows it.
                for (byte row = (byte)(self.cityCount * 10); row < self.itemCount; row++) {
                    if (self.battle.unitAvailable[self.lineValues[row]]) {
                        canvasGraphics.setColor(0xF85952);
                    } else {
                        canvasGraphics.setColor(0xffffff);
                    }
                    int rowOnPage = row % 10;
                    canvasGraphics.drawString(self.battle.names[self.lineValues[row]], 8, 22 + rowStep * rowOnPage, 20);
                    canvasGraphics.drawString(String.valueOf(self.battle.energy[self.lineValues[row]]), 64, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.actionPoints3[self.lineValues[row]]), 91, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.animFrames[self.lineValues[row]]), 118, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.healBonus[self.lineValues[row]]), 147, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.agilities[self.lineValues[row]]), 176, 22 + rowStep * rowOnPage, 17);
                    canvasGraphics.drawString(String.valueOf(self.battle.dexterity[self.lineValues[row]]), 205, 22 + rowStep * rowOnPage, 17);
                    if (self.battle.eventIds[self.lineValues[row]] > 99) {
                        canvasGraphics.drawString("--", 210, 22 + rowStep * rowOnPage, 17);
                    } else {
                        canvasGraphics.drawString(String.valueOf(self.battle.eventIds[self.lineValues[row]]), 210, 22 + rowStep * rowOnPage, 17);
                    }
                }
                canvasGraphics.setColor(0xffffff);
                // itemCount % 10 is the slot after the last unit on this page. With 23 units, the
                // entry sits in slot 3 of page 2.
                canvasGraphics.drawString("决定", 8, 22 + rowStep * (self.itemCount % 10), 20);
            }
            canvasGraphics.setColor(0xffffff);
            // The page indicator reads like "2/3", centred on the screen.
            canvasGraphics.drawString(new StringBuffer().append(self.cityCount + 1).append("/").append(self.pageCount).toString(), self.screenWidth >> 1, 176, 17);
            canvasGraphics.drawImage(self.cursorImage, 104, 177, 20);
            // Transform 2 is Sprite.TRANS_MIRROR. The same 6x8 cursor cell, flipped and anchored
            // TOP|RIGHT at x 76, becomes the left page arrow opposite the right arrow at 104.
            canvasGraphics.drawRegion(self.cursorImage, 0, 0, 6, 8, 2, 76, 177, 24);
        }
        // Anchor 0 is treated as TOP|LEFT. The cursor follows selectedIndex as an on-screen row,
        // not as a list index.
        canvasGraphics.drawImage(self.cursorImage, 12, 27 + rowStep * self.selectedIndex, 0);
        Graphics textGraphics = graphics;
        BattleCanvas self2 = this;
        // Order matters here. Commander mode wins over any delay value. Since && binds tighter
        // than ||, delay 3 counts only with planCounter 3, and delay 1 only with planCounter 2.
        if (isCommanderMode) {
            self2.statusText = "请任命军队主将";
        } else if (self2.battle.delay == 3 && self2.battle.planCounter == 3 || self2.battle.delay == 9 || self2.battle.delay == 100 || self2.battle.delay == 1 && self2.battle.planCounter == 2) {
            self2.statusText = "请任命新太守";
        } else if (self2.battle.delay == 7) {
            self2.statusText = GameText.selectRecruitMessage;
        } else if (self2.battle.delay == 20) {
            self2.statusText = "请选择离间的武将";
        } else if (self2.battle.delay == 21) {
            self2.statusText = "请选择要招揽武将";
        } else if (self2.battle.delay == 22) {
            self2.statusText = GameText.selectHeirMessage;
        } else if (self2.battle.delay == 112) {
            self2.statusText = GameText.createGeneralMessage;
        } else if (self2.battle.delay == 111) {
            self2.statusText = GameText.appointRulerMessage;
        } else if (self2.battle.delay == 113) {
            self2.statusText = GameText.deleteGeneralMessage;
        } else {
            self2.statusText = "选择执行武将";
        }
        self2.drawStatus(textGraphics);
        // The button and message overlays are drawn last so they sit on top of the list.
        if (confirming) {
            drawPageButtons(graphics, choice);
        }
        if (selectedGeneral) {
            drawMessageWithButtons(graphics, "是否放弃此城市？");
        }
    }

    /**
     * page is 0 or 1. The cursor sits at 72 or 117, just left of the two 29x17 buttons cut from
     * the panel strip at x 80 and 125. Both images are loaded on first use, so this works before
     * any screen has loaded them.
     */
    private final void drawPageButtons(Graphics graphics, byte page) {
        if (panelImage == null) {
            panelImage = loadImage(14);
        }
        if (cursorImage == null) {
            cursorImage = loadImage(109);
        }
        graphics.drawImage(cursorImage, 72 + page * 45, 264, 0);
        graphics.drawRegion(panelImage, 0, 0, 29, 17, 0, 80, 260, 20);
        graphics.drawRegion(panelImage, 29, 0, 29, 17, 0, 125, 260, 20);
    }

    private final void drawCommandScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(headerImage, screenWidth >> 1, 35, 17);
        graphics.drawImage(images[0], screenWidth >> 1, 60, 17);
        graphics.setColor(0x0);
        graphics.drawRect(93, 60, images[0].getWidth(), images[0].getHeight());
        graphics.setColor(0xffffff);
        drawWrappedText(graphics, battle.currentMap, 35, 188, 185, 100);
        drawStatus(graphics);
        drawTitle(graphics, "执行指令");
    }

    private final void drawTroopScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
        graphics.setColor(0xffff00);
        Graphics panelGraphics = graphics;
        BattleCanvas self = this;
        // selectedIndex 0 to 2 picks the row being edited, so only the other two rows show their
        // affectedCities values. Any other index shows all three.
        if (selectedIndex == 0) {
            panelGraphics.drawRegion(self.images[2], 0, 0, 27, 15, 0, 80, 96, 17);
            panelGraphics.drawRegion(self.images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            panelGraphics.drawRegion(self.images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            panelGraphics.drawString(String.valueOf(self.affectedCities[1]), 140, 121, 17);
            panelGraphics.drawString(String.valueOf(self.affectedCities[2]), 140, 146, 17);
        } else if (self.selectedIndex == 1) {
            panelGraphics.drawRegion(self.images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            panelGraphics.drawRegion(self.images[2], 0, 30, 27, 15, 0, 80, 121, 17);
            panelGraphics.drawRegion(self.images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            panelGraphics.drawString(String.valueOf(self.affectedCities[0]), 140, 96, 17);
            panelGraphics.drawString(String.valueOf(self.affectedCities[2]), 140, 146, 17);
        } else if (self.selectedIndex == 2) {
            panelGraphics.drawRegion(self.images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            panelGraphics.drawRegion(self.images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            panelGraphics.drawRegion(self.images[2], 0, 60, 27, 15, 0, 80, 146, 17);
            panelGraphics.drawString(String.valueOf(self.affectedCities[0]), 140, 96, 17);
            panelGraphics.drawString(String.valueOf(self.affectedCities[1]), 140, 121, 17);
        } else {
            panelGraphics.drawRegion(self.images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            panelGraphics.drawRegion(self.images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            panelGraphics.drawRegion(self.images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            panelGraphics.drawString(String.valueOf(self.affectedCities[0]), 140, 96, 17);
            panelGraphics.drawString(String.valueOf(self.affectedCities[1]), 140, 121, 17);
            panelGraphics.drawString(String.valueOf(self.affectedCities[2]), 140, 146, 17);
        }
        // Amount digits are drawn right to left. Slot 0 sits at x 145, and each further slot sits
        // cityIndex pixels to its left. The edit cursor sits 2 px right of its digit.
        if (!confirming) {
            for (byte slot = 0; slot < 4; slot++) {
                if (amountIndex == slot && amountEditing) {
                    graphics.setColor(0xF85952);
                } else {
                    graphics.setColor(0xffffff);
                }
                // The edited row follows selectedIndex at 25 px per row (96, 121 or 146), matching
                // the three panel rows drawn above.
                graphics.drawString(String.valueOf(amountBuf[slot]), 145 - cityIndex * slot, 96 + selectedIndex * 25, 20);
            }
            if (amountEditing) {
                graphics.drawImage(images[1], 147 - cityIndex * amountIndex, 92 + selectedIndex * 25, 20);
            }
        }
        drawTitle(graphics, GameText.actionNames[0][3]);
        drawStatus(graphics);
        // The warning shows over the form when every amount is empty.
        if (awaitingConfirm) {
            drawMessage(graphics, "输送数量不能全为空!");
        }
        if (confirming) {
            drawPageButtons(graphics, choice);
        }
    }

    private final void drawGeneralInfo(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(headerImage, screenWidth >> 1, 35, 17);
        // The general-info screen has three modes. With selectedGeneral set, it shows the unit
        // summary without group and leader names. With forceExit set, it shows one general per
        // page. Otherwise it shows the full summary with a button row.
        if (selectedGeneral) {
            graphics.drawImage(images[3], screenWidth >> 1, 45, 17);
            graphics.drawImage(images[1], 138, 82, 20);
            graphics.setColor(0x0);
            graphics.drawRect(138, 82, images[1].getWidth(), images[1].getHeight());
            drawTitle(graphics, GameText.actionNames[3][3]);
            graphics.setColor(0xffffff);
            graphics.drawString(battle.labels2[battle.targetUnit], 100, 47, 17);
            graphics.drawString(String.valueOf(battle.levels[battle.targetUnit]), 99, 135, 17);
            // Both values are shown truncated: 12345 experience shows 12, and a score of 250 shows
            // 2.
            int thousands = battle.experience[battle.targetUnit] / 1000;
            int hundreds = battle.unitScores[battle.targetUnit] / 100;
            graphics.drawString(String.valueOf(thousands), 80, 165, 17);
            graphics.drawString(String.valueOf(battle.memberCount[battle.targetUnit]), 128, 165, 17);
            graphics.drawString(String.valueOf(hundreds), 180, 165, 17);
            graphics.drawString(String.valueOf(battle.cellRange[battle.targetUnit]), 80, 192, 17);
            graphics.drawString(String.valueOf(battle.bonuses2[battle.targetUnit]), 128, 192, 17);
            graphics.drawString(String.valueOf(battle.cellRows[battle.targetUnit]), 180, 192, 17);
            graphics.drawString(String.valueOf(battle.attackPoints[battle.targetUnit]), 100, 220, 17);
            graphics.drawString(String.valueOf(battle.unitMorale[battle.targetUnit]), 170, 220, 17);
        } else if (forceExit) {
            drawTitle(graphics, GameText.actionNames[3][3]);
            statusText = "该城武将信息,上下键翻页";
            graphics.drawImage(images[2], 57, 48, 20);
            graphics.setColor(0x0);
            graphics.drawRect(57, 48, images[2].getWidth(), images[2].getHeight());
            // Eight 20x20 icons from the images[0] strip form two columns (x 60 and 135) and four
            // rows, 25 px apart from y 137.
            for (byte slot = 0; slot < 8; slot++) {
                graphics.drawRegion(images[0], slot * 20, 0, 20, 20, 0, 60 + slot % 2 * 75, slot / 2 * 25 + 137, 0);
            }
            // selectedIndex steps through the members of the target unit's group, one general per
            // page.
            short general = battle.groupUnits[battle.targetUnit][selectedIndex];
            graphics.setColor(0xffffff);
            graphics.drawString(battle.names[general], 115, 54, 20);
            graphics.setColor(0xF85952);
            graphics.drawString(new StringBuffer().append("LV. ").append(battle.tileTerrain[general]).toString(), 140, 75, 20);
            graphics.drawString(new StringBuffer().append("EXP：").append(battle.bonuses[general]).toString(), 120, 100, 20);
            graphics.drawString(String.valueOf(battle.actionPoints3[general]), 85, 150, 20);
            graphics.drawString(String.valueOf(battle.animFrames[general]), 160, 150, 20);
            graphics.drawString(String.valueOf(battle.energy[general]), 85, 175, 20);
            graphics.drawString(String.valueOf(battle.healBonus[general]), 85, 125, 20);
            graphics.drawString(String.valueOf(battle.agilities[general]), 160, 125, 20);
            graphics.drawString(String.valueOf(battle.dexterity[general]), 160, 175, 20);
            graphics.drawString(String.valueOf(battle.attacks[general]), 85, 200, 20);
            graphics.drawString(String.valueOf(battle.eventIds[general]), 160, 200, 20);
            graphics.drawString(battle.weaponNames[battle.rewardLevels[general]], 85, 228, 20);
            graphics.drawString(battle.weaponNames[battle.colors[general]], 160, 228, 20);
            // This mode cuts its left button from x 87 of the panel strip, where the plain summary
            // uses x 58. The right button is shared.
            graphics.drawRegion(panelImage, 87, 0, 29, 17, 0, 72, 267, 0);
            graphics.drawRegion(panelImage, 29, 0, 29, 17, 0, 135, 267, 0);
            // choice 0 or 1 puts the cursor at x 60 or 123, left of the buttons at 72 and 135.
            graphics.drawImage(cursorImage, 60 + choice * 63, 271, 0);
        } else {
            graphics.drawImage(images[3], screenWidth >> 1, 45, 17);
            graphics.drawImage(images[1], 138, 82, 20);
            graphics.setColor(0x0);
            graphics.drawRect(138, 82, images[1].getWidth(), images[1].getHeight());
            drawTitle(graphics, GameText.actionNames[3][3]);
            graphics.setColor(0xffffff);
            graphics.drawString(battle.labels2[battle.targetUnit], 100, 47, 17);
            graphics.drawString(battle.names[battle.unitGroup[battle.targetUnit]], 100, 82, 17);
            graphics.drawString(battle.names[battle.leaders[battle.targetUnit]], 100, 109, 17);
            graphics.drawString(String.valueOf(battle.levels[battle.targetUnit]), 100, 135, 17);
            int thousands = battle.experience[battle.targetUnit] / 1000;
            int hundreds = battle.unitScores[battle.targetUnit] / 100;
            graphics.drawString(String.valueOf(thousands), 80, 165, 17);
            graphics.drawString(String.valueOf(battle.memberCount[battle.targetUnit]), 128, 165, 17);
            graphics.drawString(String.valueOf(hundreds), 180, 165, 17);
            graphics.drawString(String.valueOf(battle.cellRange[battle.targetUnit]), 80, 192, 17);
            graphics.drawString(String.valueOf(battle.bonuses2[battle.targetUnit]), 128, 192, 17);
            graphics.drawString(String.valueOf(battle.cellRows[battle.targetUnit]), 180, 192, 17);
            graphics.drawString(String.valueOf(battle.attackPoints[battle.targetUnit]), 100, 220, 17);
            graphics.drawString(String.valueOf(battle.unitMorale[battle.targetUnit]), 170, 220, 17);
            graphics.drawRegion(panelImage, 58, 0, 29, 17, 0, 72, 267, 0);
            graphics.drawRegion(panelImage, 29, 0, 29, 17, 0, 135, 267, 0);
            graphics.drawImage(cursorImage, 60 + choice * 63, 271, 0);
        }
        drawStatus(graphics);
    }

    private final void drawBuyScreen(Graphics graphics) {
        // With attackLocked set, only the food/gold choice is shown. Otherwise, the amount entry
        // for the chosen side is shown.
        if (attackLocked) {
            graphics.setColor(0xffffff);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
            graphics.drawRegion(images[2], 0, 0, 32, 39, 0, 60, 110, 20);
            graphics.drawRegion(images[2], 32, 0, 32, 39, 0, 140, 110, 20);
            graphics.drawImage(cursorImage, 51 + 80 * selectedIndex, 126, 0);
            if (selectedIndex == 0) {
                statusText = "购买粮食";
            } else {
                statusText = "购买黄金";
            }
        } else {
            short amount = decodeValue(amountBuf);
            // 100 food trades for 75 gold
            if (selectedIndex == 0) {
                // Selling gold for food: 4/3 of the amount, so 75 gives 100. The shift is done in
                // int, so four digits (9999 << 2 = 39996) cannot overflow. The division truncates:
                // 10 gives 13.
                activeSide = (amount << 2) / 3;
            } else {
                // Selling food for gold: 3/4 of the amount, so 100 gives 75. It truncates too: 10
                // gives 7, and 1 gives 0.
                activeSide = amount * 3 / 4;
            }
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
            statusText = "100米 可易 75金";
            graphics.drawRegion(images[2], 32 * selectedIndex, 0, 32, 39, 0, screenWidth >> 1, 90, 17);
            // The two price labels swap sides with selectedIndex. Index 0 puts them at x 130 and
            // 40, and index 1 puts them at 40 and 130.
            graphics.drawRegion(images[3], 0, 30, 27, 15, 0, 130 - 90 * selectedIndex, 145, 20);
            graphics.drawRegion(images[3], 0, 0, 27, 15, 0, 40 + 90 * selectedIndex, 145, 20);
            graphics.setColor(0xffffff);
            graphics.drawString("= ", 112, 144, 20);
            graphics.drawString(String.valueOf(activeSide), 158, 143, 20);
            for (byte digit = 0; digit < 4; digit++) {
                if (amountIndex == digit) {
                    graphics.setColor(0xF85952);
                } else {
                    graphics.setColor(0xffffff);
                }
                // Anchor 24 is TOP|RIGHT, so each digit ends at its x, and digits step left by
                // cityIndex pixels.
                graphics.drawString(String.valueOf(amountBuf[digit]), 102 - cityIndex * digit, 143, 24);
            }
            graphics.drawImage(images[1], 95 - cityIndex * amountIndex, 141, 20);
            if (awaitingConfirm) {
                // Shown while awaitingConfirm is set, over the entry form.
                drawMessage(graphics, "购买数量不能为0!");
            }
            if (confirming) {
                drawPageButtons(graphics, choice);
            }
        }
        drawTitle(graphics, GameText.actionNames[4][0]);
        drawStatus(graphics);
    }

    private final void drawTradeScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.setColor(0xa29948);
        graphics.fillRect(36, 77, 168, 120);
        graphics.setColor(0x0);
        graphics.drawRect(36, 77, 168, 120);
        graphics.drawImage(images[0], screenWidth >> 1, 60, 17);
        drawTitle(graphics, GameText.actionNames[4][1]);
        drawStatus(graphics);
        // Transform 5 is Sprite.TRANS_ROT90. It turns the cursor cell to mark the active category
        // tab, which moves 45 px per category.
        graphics.drawRegion(cursorImage, 0, 0, 6, 8, 5, 50 + category * 45, 60, 20);
        graphics.drawImage(cursorImage, 50, 105 + 20 * selectedIndex, 0);
        for (byte row = 0; row < 4; row++) {
            if (row == selectedIndex) {
                graphics.setColor(0xF85952);
            } else {
                graphics.setColor(0xffffff);
            }
            byte weapon = getGeneralStat(category, row);
            // Each row shows the item's name and its price from unitCosts. The highlighted row is
            // selectedIndex, from 0 to 3.
            graphics.drawString(new StringBuffer().append(battle.weaponNames[weapon]).append("  需金: ").append(battle.unitCosts[weapon]).toString(), 60, 100 + row * 20, 0);
        }
        if (confirming) {
            drawPageButtons(graphics, choice);
        }
    }

    /**
     * Picks entry index from one of four tables, chosen by kind (0 to 3). The table row comes from
     * the active unit's cellWeight off the player's turn, and from cellSlot[cameraMode] on it. Any
     * other kind returns 0, which callers then use as an index.
     */
    private final byte getGeneralStat(byte kind, byte index) {
        byte value = 0;
        byte slot;
        if (!isPlayerTurn) {
            slot = battle.cellWeight[battle.activeUnit];
        } else {
            slot = battle.cellSlot[battle.cameraMode];
        }
        switch (kind) {
        case 0:
            value = battle.frameSeqA[slot][index];
            break;
        case 1:
            value = battle.frameSeqB[slot][index];
            break;
        case 2:
            value = battle.frameSeqC[slot][index];
            break;
        case 3:
            value = battle.skillTable[slot][index];
            break;
        }
        return value;
    }

    private final void drawArchiveScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
        drawStatus(graphics);
        // delay 22 picks the first title of action group 5, and every other value picks the
        // second.
        if (battle.delay == 22) {
            drawTitle(graphics, GameText.actionNames[5][0]);
        } else {
            drawTitle(graphics, GameText.actionNames[5][1]);
        }
        byte option = 0;
        // Draws options 0 to 2. labels and GameText.sourceTags therefore need at least three
        // entries each.
        while (true) {
            battle.getClass();
            if (option > 2) {
                break;
            }
            if (selectedIndex == option) {
                graphics.setColor(0xF85952);
                graphics.drawImage(cursorImage, 45, 95 + option * 25, 20);
            } else {
                graphics.setColor(0xffffff);
            }
            graphics.drawString(new StringBuffer().append(option + 1).append(".").append(labels[option]).append(GameText.sourceTags[option]).toString(), screenWidth >> 1, 90 + option * 25, 17);
            option++;
        }
        if (confirming) {
            drawPageButtons(graphics, choice);
        }
        // The sync prompt is drawn after the option buttons so it covers them.
        if (confirmSyncDialog) {
            drawMessageWithButtons(graphics, "是否同步网络存档数据?");
        }
    }

    /**
     * Synchronized so that exactly one caller, across threads, sees false. That caller is the
     * first one, and every later call returns true.
     */
    private synchronized boolean markFirstCall() {
        if (!firstCallDone) {
            firstCallDone = true;
            return false;
        }
        return true;
    }
}
