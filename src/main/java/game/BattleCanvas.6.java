package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {
	private Image[] images;
	private Image cursorImage;
	private Image titleImage;
	private Image backgroundImage;
	public BattleThread battle;
	private int screenWidth;
	private int screenHeight;
	private byte selectedIndex = 0;
	private byte pageIndex = 0;
	private boolean confirmPending = false;
	private boolean confirming = false;
	private boolean busy = false;

	private byte choice = 0;
	private byte confirmIndex = 0;

	private byte category = 0;
	private byte cursorX = 0;
	private byte costIndex = 0;
	private int[] colors = new int[] { 16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863,
			15147367, 2211047, 9299745, 6513507 };
	private String statusText;
	private int rowHeight = 0;
	private boolean selectedGeneral = false;
	private short actionType;

	private boolean amountEditing;
	private byte amountIndex;
	private byte[] amountBuf;
	private short[] affectedCities;
	private short[] affectedCount;
	private boolean hasGold;
	private Sango app;
	private byte activeSlot;
	private boolean allowTraps;
	private boolean inMenu;
	private byte actionPoints;
	private byte centerPos;
	private byte moveCount;
	private byte attackRank;
	private byte cursorFromRow;
	private byte selectedFromX;
	private byte cityLevelBase;
	private short minTroops;
	private short maxTroops;
	private boolean battleStarted;
	private boolean actionFlags;
	private boolean ambushed;
	private boolean awaitingMove;
	private boolean awaitingPlanCost;
	private boolean generalCardShown;
	private byte cardIndex;
	private byte planCount;
	private byte cycleIndex;
	private boolean actionTaken;
	public boolean active2;
	private byte maxGenerals;
	private boolean enemyTotal;
	private boolean hasBoardInfo;
	private boolean boardWidth;
	private String messageText2;

	public byte cityNames;

	private short argB;
	private short pendingAction;
	public short actorIds;
	public short defender;
	public boolean active3;
	private boolean hasRecruitPanel;
	public byte bonusAtk;
	private short moveStartX;
	private short lastId;
	private short lastGold;
	private short lastFood;
	public boolean animating;
	private int boardOriginX;
	private int boardOriginY;
	public boolean dataFlagM;
	public boolean finished;
	public boolean dataFlagO;
	private byte byteA;
	private boolean flagZ;
	private boolean flagA;
	private byte commandRank;
	private byte phase;
	private byte animStep;
	private byte phaseB;
	private byte enemyRound;
	public boolean isPlayerTurn;
	public boolean isConfirming;
	public String[] labels;
	public byte[][] bonus;
	private final void drawMainScreen(Graphics graphics) {
		for (byte y = 0; y < 7; y++)
			for (byte x = 0; x < 6; x++)
				graphics.drawRegion(images[0], commandRank << 6, 0, 64, 64, 0, x << 6, y << 6, 0); // 画背景

		if (hasRecruitPanel) {
			for (byte x = 0; x < 15; x++) {
				graphics.drawRegion(images[8], 0, 0, 16, 16, 0, x << 4, 16, 20);
				graphics.drawRegion(images[8], 0, 0, 16, 16, 0, x << 4, 144, 20);
			}
			// 15 visible columns of 16 px span 240 px. bonusAtk scrolls the board, so x + bonusAtk
			// must stay inside the board width.
			for (byte x = 0; x < 15; x++)
				for (byte y = 0; y < 7; y++) {
					int slot = 0;
					// Only bits 0x20, 0x10 and 0x02 are tested. 0x20 picks icon column 0, 0x02
					// column 1 and 0x10 column 2; a cell with none of them draws nothing.
					switch (battle.board[y][x + bonusAtk] & 0x32) {
						case 0:
							slot = -1;
							break;
						case 2:
							slot = 1;
							break;
						case 16:
							slot = 2;
							break;
						case 32:
							slot = 0;
					}
					if (slot >= 0)
						graphics.drawRegion(images[8], slot << 4, 0, 16, 16, 0, x << 4, (y << 4) + 32, 20);
				}
		}
		// Anchor 33 is HCENTER|BOTTOM. Elsewhere 36 is LEFT|BOTTOM, 40 RIGHT|BOTTOM, 20 LEFT|TOP,
		// 24 RIGHT|TOP and 17 HCENTER|TOP.
		graphics.drawRegion(images[1], 0, 0, 240, 92, 0, screenWidth >> 1, screenHeight, 33);
		graphics.setColor(16275794);

		// The high nibble picks the symbol; formationA 0x52 gives index 5.
		int i = battle.formationA >> 4;
		int i1 = (int) battle.cooldownCounter >> 4;
		graphics.drawString(GameText.skillSymbols[i], 53, screenHeight, 36);
		graphics.drawString(GameText.skillSymbols[i1], screenWidth - 53, screenHeight, 40);
		graphics.drawImage(images[5], 0, 230, 20);
		graphics.drawImage(images[6], screenWidth + 0, 230, 24);
		graphics.setColor(16777215);
		graphics.drawString(battle.names[actorIds], 24, screenHeight - 2, 33);
		graphics.drawString(battle.names[defender], 216, screenHeight - 2, 33);

		BattleThread k = battle;
		// Totals are rebuilt every frame. Slot 0 is the leader's energy, and slots 1 to 3 sum
		// amounts by each unit's type from dialogTableC. Units start at 1, so unit 0 adds only
		// through slot 0. A type outside 0..3 throws.
		for (byte b = 1; b < 4; b = (byte) (b + 1)) {
			k.boostA[b] = 0;
			k.boostB[b] = 0;
		}
		k.boostA[0] = (short) k.energy[k.currentTarget];
		for (byte j = 1; j < k.homeUnits; j = (byte) (j + 1))
			k.boostA[k.dialogTableC[0][j]] += k.amounts[0][j];
		k.boostB[0] = (short) k.energy[k.enemyIndex];
		for (byte j = 1; j < k.awayUnits; j = (byte) (j + 1))
			k.boostB[k.dialogTableC[1][j]] += k.amounts[1][j];

		for (byte j = 0; j < 4; j = (byte) (j + 1)) {
			graphics.drawString(String.valueOf(battle.boostA[j]), 110, 235 + 21 * j, 24);
			graphics.drawString(String.valueOf(battle.boostB[j]), 138, 235 + 21 * j, 20);
		}
		graphics.setColor(0);
		boardOriginX = 81;
		boardOriginY = 171;
		// The minimap uses 5 px per cell. boardOriginX/Y must be set before drawUnit reads them,
		// one pixel inside this border.
		graphics.drawRect(80, 170, 5 * battle.bagCount + 2, 5 * battle.boardHeight + 2);
		for (byte b = 0; b < battle.homeUnits; b = (byte) (b + 1))
			drawUnit(graphics, (byte) 0, b);
		for (byte j = 0; j < battle.awayUnits; j = (byte) (j + 1))
			drawUnit(graphics, (byte) 1, j);

		// Each frame moves the arrow 8 px toward its target. setMoveRoute sets both ends in 16 px
		// steps, so the gap is a multiple of 8 and the equality test is met exactly.
		if (dataFlagM) {
			switch (byteA) {
				case 2: //上移
					if (lastId != lastFood)
						lastId = (short) (lastId - 8);
					else
						dataFlagM = false;
					break;
				case 4: //左移
					if (moveStartX != lastGold)
						moveStartX = (short) (moveStartX - 8);
					else
						dataFlagM = false;
					break;
				case 6: //右移
					if (moveStartX != lastGold)
						moveStartX = (short) (moveStartX + 8);
					else
						dataFlagM = false;
					break;
				case 8: //下移
					if (lastId != lastFood)
						lastId = (short) (lastId + 8);
					else
						dataFlagM = false;
			}
			if (dataFlagM) //绘制移动图像
				graphics.drawImage(images[3], moveStartX - (bonusAtk << 4), lastId + 32, 20);
		}
		if (finished) {
			// The marker sits one column right of and one row above side 0's leader, with the row
			// clamped to 0. It is skipped at column 13 or beyond.
			if (battle.rowPos[0][0] < 13) {
				int col = battle.rowPos[0][0] + 1;
				int row;
				if ((row = battle.adjacency2[0][0] - 1) < 0)
					row = 0;
				if (images[7] == null)
					images[7] = loadImage(105);
				graphics.drawImage(images[7], 16 * (col - bonusAtk), 20 + row * 16, 20);
			}
		}
	}

	/**
	 * Arguments are board cells, stored as pixels at 16 per cell; column 3 becomes 48.
	 */
	public final void setMoveRoute(byte fromX, byte fromY, byte toX, byte toY, boolean z) {
		moveStartX = (short) (fromX * 16);
		lastId = (short) (fromY * 16);
		lastGold = (short) (toX * 16);
		lastFood = (short) (toY * 16);
		int side = 1;
		// z chooses which high nibble is tested: formationA when z is true, cooldownCounter otherwise. A value
		// of 5 there switches to the side 0 arrow.
		if ((battle.formationA >> 4 == 5 && z) || ((int) battle.cooldownCounter >> 4 == 5 && !z))
			side = 0;
		// Only straight moves pick an arrow. The base arrow in images[4] points right, and the
		// Sprite transform codes turn it: 5 points it down, 6 up, and 2 mirrors it left. Side 0
		// uses the left 16 px frame, side 1 the right one.
		if (moveStartX == lastGold && lastId < lastFood) {
			byteA = 8;
			if (side == 0)
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 5); //下移箭
			else
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 5); //下移箭
		} else if (moveStartX == lastGold && lastId > lastFood) {
			byteA = 2;
			if (side == 0)
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 6); //上移箭
			else
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 6); //上移箭
		} else if (moveStartX < lastGold && lastId == lastFood) {
			byteA = 6;
			if (side == 0)
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 0); //右移箭
			else
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 0); //右移箭

		} else if (moveStartX > lastGold && lastId == lastFood) {
			byteA = 4;
			if (side == 0)
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 2); //左移箭
			else
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 2); //左移箭
		}
		dataFlagM = true;
	}

	private final void drawUnit(Graphics graphics, byte side, byte index) {
		if (battle.alive[side][index]) {
			int px;
			if ((px = battle.rowPos[side][index] - bonusAtk) >= 0 && px < 15) {
				switch (battle.mapDataA[side][index]) {
					case 0:
						// Precedence makes this (type + 4) << 4. State 0 uses frames 4 to 7, state
						// 1 frames 8 to 11, and states 2 and 3 frames 0 to 3, with state 2
						// mirrored. The row is the side.
						graphics.drawRegion(images[9], battle.dialogTableC[side][index] + 4 << 4, side << 4, 16, 16, 0,
								px << 4, (32 + (battle.adjacency2[side][index] << 4)), 0);
						break;
					case 1:
						graphics.drawRegion(images[9], battle.dialogTableC[side][index] + 8 << 4, side << 4, 16, 16, 0,
								px << 4, (32 + (battle.adjacency2[side][index] << 4)), 0);
						break;
					case 2:
						graphics.drawRegion(images[9], battle.dialogTableC[side][index] << 4, side << 4, 16, 16, 2,
								px << 4, (32 + (battle.adjacency2[side][index] << 4)), 0);
						break;
					case 3:
						graphics.drawRegion(images[9], battle.dialogTableC[side][index] << 4, side << 4, 16, 16, 0,
								px << 4, (32 + (battle.adjacency2[side][index] << 4)), 0);
						break;
					default:
						break;
				}
				// The hit marker is cleared as it is drawn, so it shows for one frame only.
				if (battle.pending[side][index]) {
					battle.pending[side][index] = false;
					graphics.drawImage(images[2], px << 4, 32 + (battle.adjacency2[side][index] << 4), 20);
				}
			}

			// 小地图上的位置
			if (side == 0)
				graphics.setColor(16777215);
			else
				graphics.setColor(16275794);

			// The leader (index 0) is a filled 5x5 square and the others are 5x5 outlines. The
			// minimap marker is drawn even when the unit is scrolled off the field.
			if (index == 0)
				graphics.fillRect(boardOriginX + battle.rowPos[side][index] * 5,
						boardOriginY + battle.adjacency2[side][index] * 5, 5, 5);
			else
				graphics.drawRect(boardOriginX + battle.rowPos[side][index] * 5,
						boardOriginY + battle.adjacency2[side][index] * 5, 4, 4);
		}
	}

	private final void drawResourcePanel(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 20);
		graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
		graphics.drawRegion(images[1], 32, 0, 32, 39, 0, 82, 98, 17);
		graphics.drawRegion(images[1], 0, 0, 32, 39, 0, 158, 98, 17);
		graphics.drawRegion(images[4], 0, selectedIndex * 15, 27, 15, 0, 63, 158, 17);
		// The two labels use opposite rows: selectedIndex 0 shows rows 0 and 3, and 1 shows rows 1
		// and 2.
		graphics.drawRegion(images[4], 0, 45 - selectedIndex * 15, 27, 15, 0, 134, 158, 17);
		graphics.setColor(16777215);
		if (amountEditing) {
			if (selectedIndex == 0)
				graphics.drawString(String.valueOf(argB), 170, 158, 17);
			else
				graphics.drawString(String.valueOf(pendingAction), 96, 158, 17);
			for (byte k = 0; k < 4; k++) {
				if (amountIndex == k)
					graphics.setColor(16275794);
				else
					graphics.setColor(16777215);
				// Digit k is drawn 8 px left of digit k-1, so amountBuf[0] is rightmost. For
				// example, selectedIndex 1 puts it at x 175.
				graphics.drawString(String.valueOf(amountBuf[k]), 75 - k * 8 + 70 * selectedIndex + 30, 158, 20);
			}
			graphics.drawImage(images[0], 77 - 8 * amountIndex + 70 * selectedIndex + 30, 155, 20);
		} else {
			graphics.drawString(String.valueOf(argB), 170, 158, 17);
			graphics.drawString(String.valueOf(pendingAction), 96, 158, 17);
		}
		drawStatus(graphics);

		if (confirming) {
			drawPageButtons(graphics, choice);
		}

		drawTitle(graphics, GameText.actionNames[0][1]);

		if (selectedGeneral) {
			drawMessage(graphics, "该城已经无人把守!");
		}
	}

	private final void drawTerrain(Graphics graphics) {
		// 19 rows by 15 columns of 16 px. moveCount and centerPos are the row and column scroll.
		for (byte row = 0; row < 19; row = (byte) (row + 1))
			for (byte col = 0; col < 15; col = (byte) (col + 1)) {
				int tile;
				// The low nibble is a terrain code mapped to a tile column: 0 to 6, 1/3/4 to 16, 2
				// to 17, 6 to 13, and 7 to 12 to 9. Codes 13 to 15 keep their own value.
				switch (tile = battle.occupancy[row + moveCount][col + centerPos] & 0xf) {
					case 0:
						tile = 6;
						break;
					case 1:

					case 3:

					case 4:
						tile = 16;
						break;
					case 2:

						tile = 17;
						break;
					// tile still holds 5 here, so column 5 is drawn as a base and column 7 over
					// it.
					case 5:
						graphics.drawRegion(images[4], tile << 4, 0, 16, 16, 0, col << 4,
								row << 4, 20);
						tile = 7;
						break;
					case 6:
						tile = 13;
						break;
				
					case 7:
					
					case 8:
					
					case 9:
					
					case 10:
					
					case 11:
				
					case 12:
						tile = 9;
						break;

				}
				graphics.drawRegion(images[4], tile << 4, 0, 16, 16, 0, col << 4, row << 4, 20);
			}
	}

	private final boolean isColumnVisible(int x) {
		// True when x lies in centerPos .. centerPos + 14.
		if (x < centerPos || x - centerPos >= 15)
			return false;
		return true;
	}

	private final boolean isPassable(int x, int y) {
		// Only terrain code 2 returns false, so units on such cells are not drawn.
		if ((battle.occupancy[y][x] & 0xf) != 2)
			return true;
		return false;
	}

	private void drawUnitInfo(Graphics graphics) {

		graphics.setColor(10656072);
		graphics.fillRect(40, 50, 160, 220);
		graphics.setColor(10053120);
		graphics.drawRect(40, 50, 160, 220);

		if (images[3] == null) {
			images[3] = loadImage(15);
		}

		// Ten stat icons are laid out two per row, 70 px apart, with rows 25 px apart from y 146.
		// The values below use the same grid.
		for (byte b = 0; b < 10; b = (byte) (b + 1)) {
			graphics.drawRegion(images[3], b * 20, 0, 20, 20, 0, 50 + 70 * (b % 2), 146 + (b / 2) * 25, 0);
		}

		graphics.drawImage(images[9], 55, 68, 20);
		graphics.drawRect(55, 68, images[9].getWidth(), images[9].getHeight());
		graphics.setColor(16777215);
		graphics.drawString(battle.names[defender], 130, 75, 20);

		graphics.drawString("LV. " + battle.tileTerrain[defender], 130, 75, 20);
		graphics.drawString("Exp：" + battle.bonuses[defender], 130, 100, 20);

		graphics.drawString(String.valueOf(battle.actionPoints3[defender]), 75, 146, 20);
		graphics.drawString(String.valueOf(battle.animFrames[defender]), 150, 146, 20);
		graphics.drawString(String.valueOf(battle.energy[defender]), 75, 171, 20);
		graphics.drawString(String.valueOf(battle.healBonus[defender]), 150, 171, 20);
		graphics.drawString(String.valueOf(battle.agilities[defender]), 75, 196, 20);
		graphics.drawString(String.valueOf(battle.dexterity[defender]), 150, 196, 20);
		graphics.drawString(String.valueOf(battle.attacks[defender]), 75, 221, 20);
		graphics.drawString(String.valueOf(battle.eventIds[defender]), 150, 221, 20);
		graphics.drawString(battle.weaponNames[battle.rewardLevels[defender]], 75, 246, 20);
		graphics.drawString(battle.weaponNames[battle.colors[defender]], 150, 246, 20);
	}

	private final void drawCommandMenu2(Graphics graphics) {
		if (images[7] == null) {
			images[7] = loadImage(11);
		}
		graphics.setColor(10656072);
		graphics.fillRect(38, 57, 164, 160);
		graphics.setColor(10053120);
		graphics.drawRect(38, 57, 164, 160);
		graphics.drawLine(38, 170, 202, 170);

		graphics.drawImage(images[7], screenWidth >> 1, 50, 17);
		graphics.setColor(16776960);
		graphics.drawString(GameText.tactics[cardIndex], screenWidth >> 1, 175, 17);
		graphics.setColor(16777215);
		drawWrappedText(graphics, GameText.tacticDescriptions[cardIndex], 25, 70, 170, 100);

		// Arrows to the next and previous tactic appear only when one exists, which keeps
		// cardIndex in 0 .. planCount - 1.
		if (cardIndex < planCount - 1) {
			graphics.drawString(GameText.tactics[cardIndex + 1], 190, 190, 24);
			graphics.drawImage(cursorImage, 195, 180, 20);
		}
		if (cardIndex > 0) {
			graphics.drawString(GameText.tactics[cardIndex - 1], 50, 190, 20);
			// Transform 2 mirrors the cursor so it points left.
			graphics.drawRegion(cursorImage, 0, 0, 6, 8, 2, 45, 180, 24);
		}
		// Set during paint; drawStatus shows it later in the frame.
		statusText = "请选择使用计策";
	}

	private void drawTargetMenu(Graphics graphics) {
		if (images[8] == null) {
			images[8] = loadImage(11);
		}
		graphics.setColor(10656072);
		graphics.fillRect(38, 57, 164, 120);
		graphics.setColor(10053120);
		graphics.drawRect(38, 57, 164, 120);
		graphics.drawImage(images[8], screenWidth >> 1, 50, 17);
		// The loop runs one step past candidateCount. The last cell is the extra entry, drawn only
		// when the current target's eventIds value is not 100.
		for (byte b = 0; b <= battle.candidateCount; b = (byte) (b + 1)) {
			int col = b % 3;
			int row = b / 3;
			if (b == battle.candidateCount) {
				if (battle.eventIds[battle.currentTarget] != 100) {
					graphics.setColor(16275794);
					graphics.drawString("下野", 50 + col * 50, 63 + row * 40, 20);
				}
			} else {
				graphics.setColor(0);
				graphics.drawString(battle.labels2[battle.candidates[b]], 50 + col * 50, 63 + row * 40, 20);
			}
		}
		// The cursor uses the same 3-column grid of 50 by 40 px. For example, selectedIndex 4 puts
		// it at (92, 107).
		int col = (int) selectedIndex % 3;
		int row = (int) selectedIndex / 3;
		graphics.drawImage(cursorImage, 42 + col * 50, 67 + row * 40, 0);
	}

	// 绘制场景
	private final void drawScene(Graphics graphics) {
		int i = 0;
		// Any exception ends this frame's drawing silently, and later layers are skipped.
		try {
			for (byte k = 0; k < battle.aliveCount; k++) {
				if (battle.enemyDef[k] == 0 || battle.enemyDef[k] > 3)
					if (isColumnVisible(battle.targetX[k]) && isPassable(battle.targetX[k], battle.targetY[k])) {
						// attacks / 100 picks the column, e.g. 250 gives column 2. Enemies use
						// rows guards - 1 and attackers use guards + 2, so guards 1..3 keeps the
						// two sets apart.
						i = battle.attacks[battle.enemyIds[k]] / 100;
						graphics.drawRegion(images[5], i * 15, (battle.guards[battle.enemyIds[k]] - 1) * 15, 16, 16, 0,
								battle.targetX[k] - centerPos << 4, battle.targetY[k] - moveCount << 4, 20);
					}

			}
			for (byte k = 0; k < battle.activeSlot2; k++) {
				if (battle.attackStates[k] == 0 || battle.attackStates[k] > 3)
					if (isColumnVisible(battle.attackCols[k]) && isPassable(battle.attackCols[k], battle.attackRows[k])) {
						i = battle.attacks[battle.attackIds[k]] / 100;
						graphics.drawRegion(images[5], i * 15, (battle.guards[battle.attackIds[k]] + 2) * 15, 16, 16, 0,
								battle.attackCols[k] - centerPos << 4, battle.attackRows[k] - moveCount << 4, 20);
					}

			}

			if (battle.focusReady) {
				if (!battleStarted) {
					graphics.drawImage(images[0], (minTroops << 4) + 8, (maxTroops << 4) + 8, 20);
				} else {
					int px = attackRank - centerPos << 4;
					int py = cursorFromRow - moveCount << 4;
					int px2 = px;
					int py2 = py;
					Graphics gfx = graphics;
					graphics.setColor(16275794);

					gfx.drawRect(px2, py2, 15, 15);
					gfx.setColor(16777215);
				}
			}

			graphics.drawRegion(images[6], 0, 0, 240, 22, 0, 0, screenHeight, 36);

			if (awaitingMove) {
				statusText = "";
				graphics.drawRegion(images[6], 0, 22, 240, 22, 0, 0, screenHeight, 36);
				graphics.setColor(16776960);
				// Boxes are 36 px apart; cycleIndex 2 frames x 86.
				graphics.drawRect(14 + 36 * cycleIndex, screenHeight - 18, 31, 16);
			}

			graphics.setColor(16777215);

			// focusReady picks which set of three counters is shown.
			if (battle.focusReady) {
				graphics.drawString(
						"\u673a\u52a8\u529b:" + String
								.valueOf(battle.comboCount),
						screenWidth,
						5,
						24);
				graphics.drawString(
						"\u7cae\u98df: "
								+ String.valueOf(battle.attackLimit),
						screenWidth,
						25,
						24);
				graphics.drawString(
						"\u91d1\u5b50: "
								+ String.valueOf(battle.bonusAttack),
						screenWidth,
						45,
						24);
			} else {
				graphics.drawString(
						"\u673a\u52a8\u529b:" + String
								.valueOf(battle.actionPoints2),
						screenWidth,
						5,
						24);
				graphics.drawString(
						"\u7cae\u98df: "
								+ String.valueOf(battle.baseDefense),
						screenWidth,
						25,
						24);
				graphics.drawString(
						"\u91d1\u5b50: "
								+ String.valueOf(battle.baseAttack),
						screenWidth,
						45,
						24);
			}
			String dayString;
			// The day shown is capped at 30.
			if (battle.depthC > 30)
				dayString = GameText.formatDay(30);
			else
				dayString = GameText.formatDay(battle.depthC);

			graphics.drawString(dayString, 3, 3, 20);

			if (generalCardShown) {
				drawUnitInfo(graphics);
			}

			if (awaitingPlanCost) {
				drawCommandMenu2(graphics);
			}

			if (actionTaken) {
				graphics.setColor(10656072);
				graphics.fillRect(36, 57, 167, 140);
				graphics.drawImage(images[9], screenWidth >> 1, 60, 17);
				graphics.setColor(10053120);
				graphics.drawRect(36, 57, 167, 140);
				graphics.drawImage(images[7], screenWidth >> 1, 50, 17);
				graphics.setColor(16777215);

				graphics.drawString(getStatusMessage(100), screenWidth >> 1, 156, 17);

				// These are stored as view cells, not board cells, for the cursor drawn before the
				// battle starts.
				minTroops = (byte) (attackRank - centerPos);
				maxTroops = (byte) (cursorFromRow - moveCount);
				statusText = "使用计策: " + GameText.tactics[cardIndex];
			}

			if (active2) {
				drawTargetMenu(graphics);
			}

			if ((int) cityNames > 0) {
				drawMessage(graphics, getStatusMessage(cityNames));
			}

			if (hasBoardInfo || boardWidth) {
				drawMessageWithButtons(graphics, messageText2);

			} else {
				// images[1] is released whenever neither message flag is set.
				images[1] = null;
			}
			drawStatus(graphics);

		} catch (Exception e) {
			String str = "drawObject():" + e.toString();
		}
	}

}
