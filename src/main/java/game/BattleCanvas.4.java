package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {

	private byte screenId;

	private boolean busy3;

	private Image[] images;

	private Image cursorImage;

	private Image bannerImage2;

	private Image panelImage;

	private Image titleImage;

	private Image headerImage;

	private Image backgroundImage;

	private Image auxImage;

	private Image bannerImage;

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

	private byte costIndex;

	private int[] colors =
		{
			0xffffff, // 0 白色
			0xffff00, // 1 黄色
			0xff7363, // 2
			0x319a98, // 3
			0x9c21e7, // 4
			0xad0808, // 5
			0xffa500, // 6
			0x214ae7, // 7
			0xe72167, // 8
			0x21bce7, // 9
			0x8de721, // 10
			0x636363 };// 11

	private String statusText;

	private String messageText;

	private int rowHeight;

	private int charWidth;

	private byte[] commandOrder = { 0, 1, 0 };

	private byte menuState;

	private int cityIndex;

	private boolean selectedGeneral;

	private short actionType;

	private byte itemCount;

	private byte[][] dataRows;

	private short cityType;

	private boolean awaitingConfirm;

	private short goldReward;

	public boolean garrisonCount;

	public boolean inSubmenu;

	private byte maxGenerals;

	private boolean enemyTotal;

	private boolean hasBoardInfo;

	public byte cityNames;

	private short argB;

	public short actorIds;

	public short defender;

	public boolean active3;

	public byte bonusAtk;

	private short moveStartX;

	private short lastId;

	private short lastGold;

	private short lastFood;

	public byte actionState;

	/**
	 * Also holds the player's formation choice, which is read when the battle armies are set up.
	 */
	private byte menuDepth;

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

	private byte frame;

	/**
	 * Duel command index in a 3-wide grid: 0 to 2 attack, 3 recruit, 4 retreat, 5 surrender.
	 */
	private byte phaseB;

	private byte enemyRound;

	private boolean inCombat;

	/**
	 * 0 while it is the player's turn in the duel. Any other value hands the turn to the enemy
	 * side.
	 */
	private byte actionCount;

	private boolean commandLocked;

	/**
	 * Duel result state: 0 means no result, 1 a fighter died, 2 a recruit or surrender succeeded,
	 * 3 a retreat succeeded, and 100 an attempt failed.
	 */
	private byte battleState;

	private byte hitCount;

	private byte pendingIndex;

	private boolean isSelecting;

	private String battleMessage;

	private byte actionResult;

	public boolean isPlayerTurn;

	private int battleY;

	private boolean exiting;

	private byte formationSize;

	private int scaledPower;

	private int avatarIds;

	private boolean firstCallDone;

	private int customCount;

	private boolean customMode;

	private boolean busy2;

	private String blankText;

	public byte[][] bonus;

	/**
	 * Draws the screen chosen by screenId. Anchor numbers follow Graphics: 20 is top-left, 17 is
	 * top-centre, 33 is bottom-centre, 24 is top-right and 3 is the centre.
	 */
	public final void paint(Graphics g) {
		// When markFirstCall() returns true, nothing is drawn for this call.
		if (markFirstCall()) {
			return;
		}
		try {
			setFontSize(g, (byte) 0);

			switch (screenId) {
				case -1 :
					System.gc();
					g.drawImage(images[0], 0, 0, 0);
					g.drawString("载入中...", screenWidth >> 1, 40, 17);
					g.setColor(0xffff00);
					g.fillRect(53 + avatarIds, 89, 5, 5);
					break;
				case 0 :
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, 3);
					g.setColor(0);
					g.drawString("内测3.2.9", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					break;
				case 1 :
					switch (menuState) {
						case 0 :
							g.drawImage(images[0], 0, 0, 20);
							// images[1] is a strip of 80x19 cells chosen by selectedIndex. For
							// example, selectedIndex 2 reads from x 160. The cell is drawn 8 px
							// above the bottom edge.
							g.drawRegion(
								images[1],
								80 * selectedIndex,
								0,
								80,
								19,
								0,
								screenWidth >> 1,
								screenHeight - 8,
								33);
							if (customMode) {
								g.drawImage(bannerImage2, screenWidth >> 1, 70, 17);
								g.setColor(0xffffff);
								g.drawString(
									"创建武将",
									screenWidth >> 1,
									90,
									17);
								g.drawString(
									"删除武将",
									screenWidth >> 1,
									90 + rowHeight,
									17);
								// The cursor sits left of the centred labels, two characters plus
								// 10 px from the centre. It is 5 px below the top of row
								// customCount.
								g.drawImage(
									cursorImage,
									(screenWidth >> 1)
										- 2 * charWidth
										- 10,
									95 + rowHeight * customCount,
									20);
							}
							break;
						case 2 :
							// "君主选择"界面				
							g.drawImage(backgroundImage, 0, 0, 0);
							g.drawImage(images[2], 90, 40, 20);
							// There are eight 20x20 icons in two columns 51 px apart and four rows
							// 30 px apart. For example, i = 5 lands at (158, 200).
							for (byte i = 0; i < 8; i++) {
								g.drawRegion(
									images[4],
									i * 20,
									0,
									20,
									20,
									0,
									107 + 51 * (i % 2),
									140 + 30 * (i / 2),
									0);
							}
							g.setColor(0xbc956c);
							g.fillRect(
								18,
								20 + 25 * selectedIndex,
								72,
								rowHeight);
							// Row j is drawn at y = 20 + 25 * j, the same spacing as the highlight
							// bar. Row 8 is the custom-ruler entry, which has no cities, so its
							// count is always 0.
							for (byte j = 1; j < 9; j++) {
								g.setColor(0);
								if (j == 8) {
									g.setColor(0);
									g.drawString(
										"自建",
										20,
										20 + 25 * j,
										20);
									g.drawString(
										"=" + 0,
										70,
										21 + 25 * j,
										20);
									drawCityIcon(g, j, 55, 22 + 25 * j);
								} else {
									g.setColor(0);
									g.drawString(
										battle.names[battle
											.unitIds[j]],
										20,
										20 + 25 * j,
										20);
									g.drawString(
										"="
											+ battle.groupCount[j],
										70,
										21 + 25 * j,
										20);
									drawCityIcon(g, j, 55, 22 + 25 * j);
								}
							}
							g.drawImage(images[3], 100, 51, 20);
							g.setColor(0);
							g.drawRect(
								100,
								51,
								images[3].getWidth(),
								images[3].getHeight());
							g.setColor(0xffffff);
							// Indexes below 8 show the ruler's general. Index 8 and above is the
							// custom entry and shows only its label.
							if (selectedIndex < 8) {
								g.setColor(0xffffff);
								short artifactIndex =
									battle.bonus2[battle.unitIds[selectedIndex]];
								g.drawString(
									battle.names[artifactIndex],
									172,
									63,
									20);
								g.setColor(0xf85952);
								g.drawString(
									"LV. "
										+ battle.tileTerrain[artifactIndex],
									177,
									90,
									20);

								g.drawString(
									String.valueOf(
										battle.energy[artifactIndex]),
									130,
									155,
									20);
								g.drawString(
									String.valueOf(
										battle.dexterity[artifactIndex]),
									180,
									155,
									20);

								g.drawString(
									String.valueOf(
										battle.healBonus[artifactIndex]),
									130,
									125,
									20);
								g.drawString(
									String.valueOf(
										battle.agilities[artifactIndex]),
									180,
									125,
									20);

								g.drawString(
									String.valueOf(
										battle.actionPoints3[artifactIndex]),
									130,
									183,
									20);
								g.drawString(
									String.valueOf(
										battle.animFrames[artifactIndex]),
									180,
									183,
									20);

								g.drawString(
									String.valueOf(
										battle.attacks[artifactIndex]),
									130,
									210,
									20);
								// The stored bonus is shown divided by 100 using integer division,
								// so 1250 is shown as 12.
								g.drawString(
									String.valueOf(
										battle
											.bonuses[artifactIndex]
											/ 100),
									180,
									210,
									20);

								g.drawString(
									battle.weaponNames
										[battle.rewardLevels[artifactIndex]],
									130,
									238,
									20);
								g.drawString(
									battle.weaponNames
										[battle.colors[artifactIndex]],
									180,
									238,
									20);
							} else {
								g.setColor(0xffffff);
								g.drawString("自建", 172, 63, 20);
							}
							// The cursor is 47 px per choice, which keeps it 8 px left of the two
							// buttons drawn at x 118 and 165.
							g.drawImage(
								cursorImage,
								110 + choice * 47,
								274,
								0);
							// Loaded on first use. Screen 13 draws panelImage without loading it,
							// so this screen has to have run before it.
							if (panelImage == null)
								panelImage = loadImage(14);
							g.drawRegion(
								panelImage,
								0,
								0,
								29,
								17,
								0,
								118,
								270,
								20);
							g.drawRegion(
								panelImage,
								29,
								0,
								29,
								17,
								0,
								165,
								270,
								20);
							drawTitle(g, "君主选择");
							drawStatus(g);
							break;
					}
					break;
				case 4 :
					drawMap(g);
					break;
				case 5 :
					drawGeneralInfo(g);
					break;
				case 6 :
					g.drawImage(backgroundImage, 0, 0, 20);
					g.drawImage(headerImage, screenWidth >> 1, 35, 17);
					g.setColor(0xffff00);
					// The page tab highlight moves 38 px per page. For example, page 2 starts at x
					// 87.
					g.fillRect(11 + 38 * pageIndex, 303, 29, 15);
					g.drawImage(images[1], screenWidth >> 1, 45, 17);

					g.drawRegion(
						images[4],
						160,
						0,
						20,
						20,
						0,
						150,
						46,
						0);
					g.drawImage(images[2], screenWidth >> 1, screenHeight - 3, 33);
					g.drawImage(images[0], 138, 82, 20);
					g.setColor(0);
					g.drawRect(
						138,
						82,
						images[0].getWidth(),
						images[0].getHeight());
					g.setColor(0xf85952);
					drawDate(g);
					g.drawString(
						String.valueOf(battle.focusedCharacter),
						180,
						47,
						17);
					g.setColor(0xffffff);
					g.drawString(
						battle.labels2[battle.activeUnit],
						100,
						47,
						17);
					g.drawString(
						battle.names[battle.unitIds[battle.activeGroup]],
						100,
						82,
						17);
					g.drawString(
						battle.names[battle.leaders[battle.activeUnit]],
						100,
						109,
						17);
					g.drawString(
						String.valueOf(battle.levels[battle.activeUnit]),
						100,
						135,
						17);
					// Shown in thousands and hundreds, truncated. For example, 12345 is shown as
					// 12 and 12 respectively.
					int thousands = battle.experience[battle.activeUnit] / 1000;
					int hundreds =
						battle.unitScores[battle.activeUnit] / 100;
					g.drawString(String.valueOf(thousands), 80, 165, 17);
					g.drawString(
						String.valueOf(battle.memberCount[battle.activeUnit]),
						128,
						165,
						17);
					g.drawString(String.valueOf(hundreds), 180, 165, 17);
					g.drawString(
						String.valueOf(battle.cellRange[battle.activeUnit]),
						80,
						192,
						17);
					g.drawString(
						String.valueOf(battle.bonuses2[battle.activeUnit]),
						128,
						192,
						17);
					g.drawString(
						String.valueOf(battle.cellRows[battle.activeUnit]),
						180,
						192,
						17);
					g.drawString(
						String.valueOf(battle.attackPoints[battle.activeUnit]),
						100,
						220,
						17);
					g.drawString(
						String.valueOf(battle.unitMorale[battle.activeUnit]),
						170,
						220,
						17);
					if (busy) {
						g.drawRegion(
							images[3],
							0,
							0,
							188,
							24,
							0,
							screenWidth >> 1,
							298,
							33);
						// images[3] is a strip of 188x24 rows. Row 0 is the frame, and row
						// pageIndex + 1 is drawn over it at the same spot. For example, page 1
						// reads from y 48.
						g.drawRegion(
							images[3],
							0,
							24
								* (pageIndex
									+ 1),
							188,
							24,
							0,
							screenWidth >> 1,
							298,
							33);
						g.setColor(0xffff00);
						// The box marks column columnIndex, 42 px apart, starting at x 40.
						g.drawRect(
							40 + 42 * columnIndex,
							278,
							34,
							15);
					}
					break;
				case 7 :
					drawCommandButtons(g);
					break;
				case 8 :
					drawRecruitScreen(g);
					break;
				case 9 :
					drawTroopScreen(g);
					break;
				case 10 :
					drawCommandScreen(g);
					break;
				case 11 :
					g.drawImage(backgroundImage, 0, 0, 20);
					g.drawImage(headerImage, screenWidth >> 1, 35, 17);

					g.drawImage(images[0], screenWidth >> 1, 60, 17);
					g.setColor(0);
					g.drawRect(93, 60, images[0].getWidth(), images[0].getHeight());
					drawTitle(g, GameText.actionNames[1][0]);
					drawStatus(g);
					g.setColor(0xffffff);
					// Only result types 1 and 2 append actionCode to their text.
					if (battle.actionType == 1 || battle.actionType == 2)
						g.drawString(
								GameText.searchResults[battle.actionType] + battle.actionCode,
								screenWidth >> 1, 180, 17);
					else
						g.drawString(GameText.searchResults[battle.actionType], screenWidth >> 1, 180, 17);
					break;

				case 12 :
					drawRewardScreen(g);
					break;
				case 13 :
					g.drawImage(backgroundImage, 0, 0, 20);
					g.drawImage(titleImage, screenWidth >> 1, 60, 17);
					g.drawImage(images[1], 137, 97, 20);
					g.setColor(0);
					g.drawRect(137, 97, images[1].getWidth(), images[1].getHeight());
					g.setColor(0xffffff);
					g.drawRegion(panelImage, 58, 0, 29, 17, 0, 70, 100, 17);
					g.drawString(battle.names[battle.currentTarget], 105 + 8, 100, 17);
					switch (battle.actionType) {
						case 0 :
							g.drawString("粮食: " + battle.unitMorale[battle.activeUnit], 60, 120, 20);
							g.drawString("农业: " + battle.cellRange[battle.activeUnit], 60, 140, 20);
							break;
						case 1 :
							g.drawString("金子: " + battle.attackPoints[battle.activeUnit], 60, 120, 20);
							g.drawString("工业: " + battle.bonuses2[battle.activeUnit], 60, 140, 20);
							break;
						case 2 :
							g.drawString("统治: " + battle.levels[battle.activeUnit], 60, 120, 20);
							g.drawString("防灾: " + battle.cellRows[battle.activeUnit], 60, 140, 20);
							break;
						case 3 :
							g.drawString("统治: " + battle.levels[battle.activeUnit], 50, 120, 20);
							g.drawString("人口: " + battle.experience[battle.activeUnit], 50, 140, 20);
							break;
					}
					drawTitle(g, GameText.actionNames[2][battle.actionType]);
					drawStatus(g);
					drawPageButtons(g, choice);
					break;
				case 14 :
					drawResourcePanel(g);
					break;
				case 15 :
					g.drawImage(backgroundImage, 0, 0, 20);
					g.drawImage(titleImage, screenWidth >> 1, 60, 17);
					// Up and down markers appear only when there are entries above or below.
					// selectedIndex runs from 0 to allianceCount - 1. One 6x8 cursor is rotated with
					// the Sprite transforms 6 and 5 so it serves both edges.
					if (selectedIndex > 0) {
						g.drawRegion(
							cursorImage,
							0,
							0,
							6,
							8,
							6,
							screenWidth >> 1,
							80,
							17);
					}
					if (selectedIndex < battle.allianceCount - 1) {
						g.drawRegion(
							cursorImage,
							0,
							0,
							6,
							8,
							5,
							screenWidth >> 1,
							192,
							33);
					}
					g.drawImage(images[0], 137, 97, 20);
					g.setColor(0);
					g.drawRect(137, 97, images[0].getWidth(), images[0].getHeight());
					g.setColor(0xffffff);
					g.drawString(
						"势力: " + battle.names[battle.unitIds[battle.menuLabels[selectedIndex]]],
						50,
						110,
						20);
					g.drawString(
						"城池数: " + battle.groupCount[battle.menuLabels[selectedIndex]],
						50,
						140,
						20);
					drawTitle(g, GameText.actionNames[3][0]);
					drawStatus(g);
					if (confirming)
						drawPageButtons(g, choice);
					break;
				case 16 :
					drawBuyScreen(g);
					break;
				case 17 :
					drawTradeScreen(g);
					break;
				case 18 :
					drawArchiveScreen(g);
					break;
				case 19 :
					// Codes below 14 get the picture layout with wrapped text. Any other code uses
					// the plain message box.
					if (battle.actionCode < 14) {
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(images[0], screenWidth >> 1, 50, 17);
						g.setColor(0x996600);
						g.drawRect(38, 50, images[0].getWidth(), images[0].getHeight());
						g.drawImage(images[1], screenWidth >> 1, 41, 17);
						g.setColor(0xffffff);
						drawWrappedText(g, messageText, 40, 180, 170, 140);
					} else {
						drawMessage(g, messageText);
					}
					break;
				case 20 :
					drawTerrain(g);
					drawScene(g);
					break;
				case 21 :
					switch (actionState) {
						case 1 :
							// These images are loaded lazily, so this screen can be the first to
							// need them.
							if (backgroundImage == null)
								backgroundImage = loadImage(302);
							if (titleImage == null)
								titleImage = loadImage(90);
							if (cursorImage == null)
								cursorImage = loadImage(109);
							g.drawImage(backgroundImage, 0, 0, 20);
							g.drawImage(titleImage, screenWidth >> 1, 60, 17);
							if (auxImage == null)
								auxImage = loadImage(49);
							g.drawImage(auxImage, screenWidth >> 1, 80, 17);
							drawTitle(g, GameText.actionNames[0][1]);
							// The cursor steps 43 px per formation. menuDepth is the value later
							// used as the player's formation.
							g.drawRegion(
								cursorImage,
								0,
								0,
								6,
								8,
								7,
								50 + 43 * menuDepth,
								193,
								0);
							g.drawImage(images[5], 35, 78, 20);
							g.drawImage(images[6], 147, 78, 20);
							g.setColor(0xffffff);
							g.drawString(battle.names[actorIds], 115, 82, 17);
							g.drawString(battle.names[defender], 128, 132, 17);
							g.setColor(0);
							statusText = "阵型选择";
							drawStatus(g);
							break;
						case 2 :
							if (battle.commandCode > 0) {
								// Energy loss is appended only for event codes above 4 that have a
								// positive damage roll.
								if (battle.commandCode > 4 && battle.damageRoll > 0)
									messageText = GameText.battleEvents[battle.commandCode] + " 体力减少"
											+ String.valueOf(battle.damageRoll);
								else
									messageText = GameText.battleEvents[battle.commandCode];
								// If an animation is already running, the message is shown through
								// confirmPending, which is drawn as an overlay at the end of
								// paint.
								if (animating)
									confirmPending = true;
								animating = true;
								// The attack total is recomputed for whichever side still has
								// energy: the defender's when the actor's energy is 0, otherwise
								// the actor's.
								if (battle.energy[actorIds] == 0)
									battle.attacks[defender] = battle.sumPower(false);
								else
									battle.attacks[actorIds] = battle.sumPower(true);
								break;
							}
							switch (battle.battleState2) {
								// This block runs only once per battle: battleState2 is set to 1
								// first, so every later paint goes to drawMainScreen instead of
								// rebuilding the armies.
								case 0 :
									{
										battle.battleState2 = 1;
										// 初始化双方部队数据
										BattleThread model = battle;
										// The formation picked on the formation screen (menuDepth)
										// is read here, so menuDepth must still hold that choice
										// when this setup runs.
										byte formation = menuDepth;
										// Each per-unit table has two rows: row 0 is the player
										// side and row 1 the enemy side, sized by homeUnits
										// and awayUnits.
										model.dialogTableC = new byte[2][];
										model.rowPos = new byte[2][];
										model.adjacency2 = new byte[2][];
										model.mapDataA = new byte[2][];
										model.amounts = new byte[2][];
										model.pending = new boolean[2][];
										model.alive = new boolean[2][];
										model.battleRates = new short[2][];
										model.battleBonuses = new short[2][];
										model.actionTypes = new byte[2][];
										model.dialogTableC[0] = new byte[model.homeUnits];
										model.rowPos[0] = new byte[model.homeUnits];
										model.adjacency2[0] = new byte[model.homeUnits];
										model.mapDataA[0] = new byte[model.homeUnits];
										model.amounts[0] = new byte[model.homeUnits];
										model.pending[0] = new boolean[model.homeUnits];
										model.alive[0] = new boolean[model.homeUnits];
										model.battleRates[0] = new short[model.homeUnits];
										model.battleBonuses[0] = new short[model.homeUnits];
										model.actionTypes[0] = new byte[model.homeUnits];
										model.dialogTableC[1] = new byte[model.awayUnits];
										model.rowPos[1] = new byte[model.awayUnits];
										model.adjacency2[1] = new byte[model.awayUnits];
										model.mapDataA[1] = new byte[model.awayUnits];
										model.amounts[1] = new byte[model.awayUnits];
										model.pending[1] = new boolean[model.awayUnits];
										model.alive[1] = new boolean[model.awayUnits];
										model.battleRates[1] = new short[model.awayUnits];
										model.battleBonuses[1] = new short[model.awayUnits];
										model.actionTypes[1] = new byte[model.awayUnits];
										// Unit 0 of each side is its commander. It always starts
										// at row 3 with strength 100, in column 1 for the player
										// and in column bagCount - 2 for the enemy, with
										// facing 3 and 2 respectively.
										model.dialogTableC[0][0] = 0;
										model.rowPos[0][0] = 1;
										model.adjacency2[0][0] = 3;
										model.mapDataA[0][0] = 3;
										model.amounts[0][0] = 100;
										model.refreshStats(true, (byte) 0);
										model.markOccupied(model.rowPos[0][0], model.adjacency2[0][0], false);
										model.placeFromKind(true);
										// In a siege, the defending side is placed at a gate.
										// Every other case uses a formation, so exactly one branch
										// runs.
										if (!model.hasSave && model.deepSearch) {
											model.gateIndex = model.countDrawn(true);
											model.placeAlongSide(true, model.gateIndex);
										} else if (model.hasSave || !model.deepSearch) {
											model.getGeneralStat(model.homeUnits, formation);
										}
										model.dialogTableC[1][0] = 0;
										model.rowPos[1][0] = (byte) (model.bagCount - 2);
										model.adjacency2[1][0] = 3;
										model.mapDataA[1][0] = 2;
										model.amounts[1][0] = 100;
										model.refreshStats(false, (byte) 0);
										model.markOccupied(model.rowPos[1][0], model.adjacency2[1][0], true);
										model.placeFromKind(false);
										if (model.hasSave && model.deepSearch) {
											model.gateIndex = model.countDrawn(false);
											model.placeAlongSide(false, model.gateIndex);
										} else {
											// The enemy formation is not chosen by anyone; it
											// comes from requestRedraw() % 4, which is 0..3 when the
											// random value is non-negative.
											model.layoutPatternOpponent(model.awayUnits, (byte) (model.requestRedraw() % 4));
										}
										battle.phase2 = 1;
									}
									break;
								case 1 :
									drawMainScreen(g);
									break;
								case 2 :
									drawCommandPanel(g);
									break;
							}
							break;
					}
					break;
				case 22 :
					try {
						switch (phase) {
							case 0 :
							 {
									if (battleState > 0) {
										drawStatusBar(g);
										// State 1 means a fighter has died. commandLocked decides
										// whose death is announced: the defender's when it is
										// false, the actor's when it is true.
										if (battleState == 1) {
											if (!commandLocked) {
												battleMessage = battle.names[defender] + "战亡沙场.";

												if (hitCount < 3) {
													battle.drawRegion(
														g,
														images[2],
														660,
														0,
														60,
														60,
														0,
														5 + pendingIndex * 124,
														battleY,
														20);
													battle.drawRegion(
														g,
														images[2],
														660 + 120,
														0,
														60,
														60,
														2,
														pendingIndex * 128 + 50 + 1,
														battleY + 10,
														20);
													// The first branch jumps straight to 3. The other
													// counts up to 3 one frame at a time, so only that
													// side plays the extra frames.
													hitCount = 3;
												} else {
													battle.drawRegion(
														g,
														images[2],
														660,
														0,
														60,
														60,
														0,
														pendingIndex * 124 + 5,
														battleY,
														20);
													battle.drawRegion(
														g,
														images[2],
														660 + 120,
														0,
														60,
														60,
														2,
														pendingIndex * 128 + 50 + 1,
														battleY + 10,
														20);
												}
											} else {
												battleMessage = battle.names[actorIds] + "战亡沙场.";

												if (hitCount < 3) {
													battle.drawRegion(
														g,
														images[2],
														660 + 120,
														0,
														60,
														60,
														0,
														pendingIndex * 124 + 5,
														battleY + 10,
														20);
													battle.drawRegion(
														g,
														images[2],
														660,
														0,
														60,
														60,
														2,
														pendingIndex * 128 + 50 + 1,
														battleY,
														20);
													hitCount++;
												} else {
													battle.drawRegion(
														g,
														images[2],
														660 + 120,
														0,
														60,
														60,
														0,
														pendingIndex * 124 + 5,
														battleY + 10,
														20);
													battle.drawRegion(
														g,
														images[2],
														660,
														0,
														60,
														60,
														2,
														pendingIndex * 128 + 50 + 1,
														battleY,
														20);
												}
											}
										} else if (battleState == 2) {
											if (isSelecting) {
												battle.drawRegion(
													g,
													images[2],
													300,
													0,
													60,
													60,
													2,
													screenWidth - 5,
													battleY,
													24);
												battle.drawRegion(
													g,
													images[2],
													300,
													0,
													60,
													60,
													0,
													5,
													battleY,
													20);
												// This frame is shown once. Then the duel falls back
												// to the no-result state with command 3 (recruit)
												// pending, so the next paint makes the recruit roll.
												isSelecting = false;
												battleState = 0;
												phaseB = 3;
												inCombat = false;
											} else if (!commandLocked) {
												battle.drawRegion(
													g,
													images[2],
													660,
													0,
													60,
													60,
													0,
													5,
													battleY,
													20);
												battle.drawRegion(
													g,
													images[2],
													660 + 60,
													0,
													60,
													60,
													2,
													screenWidth - 5,
													battleY,
													24);
											} else {
												battle.drawRegion(
													g,
													images[2],
													720,
													0,
													60,
													60,
													0,
													5,
													battleY,
													20);
												battle.drawRegion(
													g,
													images[2],
													660,
													0,
													60,
													60,
													2,
													screenWidth - 5,
													battleY,
													24);
											}
										} else if (battleState == 3) {
											if (!commandLocked) {
												battle.drawRegion(
													g,
													images[2],
													300,
													0,
													60,
													60,
													0,
													5,
													battleY,
													20);
												battle.drawRegion(
													g,
													images[2],
													300,
													0,
													60,
													60,
													0,
													screenWidth - 5,
													battleY,
													24);
											} else {
												battle.drawRegion(
													g,
													images[2],
													300,
													0,
													60,
													60,
													2,
													5,
													battleY,
													20);
												battle.drawRegion(
													g,
													images[2],
													300,
													0,
													60,
													60,
													2,
													screenWidth - 5,
													battleY,
													24);
											}
										} else {
											battle.drawRegion(
												g,
												images[2],
												300,
												0,
												60,
												60,
												0,
												5,
												battleY,
												20);
											battle.drawRegion(
												g,
												images[2],
												300,
												0,
												60,
												60,
												2,
												screenWidth - 5,
												battleY,
												24);
										}
									} else {
										drawStatusBar(g);
										if (inCombat) {
											battle.drawRegion(
												g,
												images[2],
												300,
												0,
												60,
												60,
												0,
												5,
												battleY,
												20);
											battle.drawRegion(
												g,
												images[2],
												300,
												0,
												60,
												60,
												2,
												screenWidth - 5,
												battleY,
												24);
											g.drawImage(images[1], screenWidth >> 1, 50, 17);
											g.drawImage(images[3], 20, 54, 20);
											g.setColor(0);
											g.drawRect(20, 52, images[3].getWidth(), images[3].getHeight());
											// The six duel commands form a grid 3 wide. phaseB 4
											// gives column 1, row 1, so the cursor is at (137,
											// 103).
											int x = phaseB % 3;
											int y = phaseB / 3;
											if (cursorImage == null)
												cursorImage = loadImage(109);
											g.drawImage(cursorImage, 95 + x * 42, 68 + y * 35, 0);
										} else {
											// actionCount 0 is the player's turn, driven by
											// phaseB. Otherwise it is the enemy's turn, driven by
											// enemyRound.
											if (actionCount == 0) {
												switch (phaseB) {
													case 0 :
													case 1 :
													case 2 :
														{
															battleMessage = "攻击敌方中...";
															drawBattleFrame(g, animStep, phaseB, false);
															break;
														}
													case 3 :
														{
															// A failed recruit passes the turn to the enemy
															// through actionCount++, then pauses half a second
															// so the message stays readable.
															boolean success = battle.canRetreat(actorIds, defender);
															if (success) {
																battleState = 2;
																commandLocked = false;
																battleMessage = "成功招降!";
															} else {
																// 100 is the failure state. It matches none of
																// states 1 to 3, so it draws both fighters in their
																// idle frames.
																battleState = 100;
																battleMessage = "招降失败!";
																actionCount++;
																pause(500);
															}
															break;
														}
													case 4 :
														{
															boolean success =
																battle.rollHit(actorIds, defender);
															if (success) {
																battleState = 3;
																commandLocked = true;
																battleMessage = "自军成功撤离!";
															} else {
																battleState = 100;
																battleMessage = "撤退失败...";
															}
															// A retreat attempt uses the turn whether it
															// succeeds or fails.
															actionCount++;
															break;
														}
													case 5 :
														{
															// Surrender does not touch actionCount. It goes
															// straight to state 2 with the command locked.
															battleState = 2;
															commandLocked = true;
															battleMessage = "我方投降!";
															break;
														}
												}
											} else {
												switch (enemyRound) {
													case 0 :
													case 1 :
													case 2 :
														battleMessage = "敌方武将攻击中....";
														drawBattleFrame(g, animStep, enemyRound, true);
														break;
													case 3 :
														{
															boolean success =
																battle.canRetreat(defender, actorIds);
															if (success) {
																battleState = 2;
																commandLocked = true;
																battleMessage = "成功招降!";
															} else {
																// When the enemy's attempt fails, control returns to
																// the player's command grid: phaseB 0, inCombat on,
																// actionCount 0.
																battleState = 100;
																battleMessage = "招降失败!";
																phaseB = 0;
																inCombat = true;
																actionCount = 0;
																pause(500);
															}
															break;
														}
													case 4 :
														{
															boolean success =
																battle.rollHit(defender, actorIds);
															if (success) {
																battleState = 3;
																commandLocked = false;
																battleMessage = "敌方武将逃窜!";
															} else {
																battleState = 100;
																battleMessage = "敌方遁逃失败!";
															}
															phaseB = 0;
															inCombat = true;
															actionCount = 0;
															break;
														}
													case 5 :
														battleState = 2;
														commandLocked = false;
														battleMessage = "敌方武将归降!";
														break;
												}
											}
										}
									}
									break;
								}

							case 1 :
							 {
									// A locked command marks the player's loss (commandCode 2).
									// Otherwise the player won (commandCode 1) and may earn an
									// item.
									if (commandLocked) {
										battle.commandCode = 2;
									} else {
										battle.commandCode = 1;
										// -1 means no item was awarded. Any value from 0 to 4
										// indexes GameText.itemNames and keeps the item message on
										// screen instead of advancing phase2.
										actionResult = -1;
										if (battle.bonusActive) {
											if (battle.enemyIndex == 61)
											{
												battle.rewardLevels[battle.currentTarget] = 6;
												actionResult = 0;
											} else if (battle.enemyIndex == 4)
											{
												battle.colors[battle.currentTarget] = 31;
												actionResult = (byte) (battle.enemyIndex - 4 + 1);
											} else if (battle.enemyIndex == 1)
											{
												if (battle.energy[battle.currentTarget] == battle.maxEnergy[battle
													.currentTarget]) {
													battle.rewardLevels[battle.currentTarget] = 7;
													actionResult = (byte) (battle.enemyIndex - 1 + 2);
												}
											} else if (battle.enemyIndex == 24)
											{
												// Triggers when energy is at most a fifth of max.
												// For example, energy 20 of 100 qualifies because 20
												// * 5 = 100 <= 100.
												if (battle.energy[battle.currentTarget] * 5 <= battle.maxEnergy[battle
													.currentTarget]) {
													battle.rewardLevels[battle.currentTarget] = 5;
													actionResult = (byte) (battle.enemyIndex - 24 + 3);
												}
											} else if (battle.delay == 1)
											{
												battle.rewardLevels[battle.currentTarget] = 14;
												actionResult = 4;
											}
										}
									}

									// phase2 moves on only when no item message has to be shown
									// first.
									if (actionResult < 0) {
										battle.phase2 = (byte) 1;
									}
									break;
								}

							case 2 :
				 {
									if (commandLocked) {
										battle.commandCode = 4;
									} else {
										battle.commandCode = 3;
									}
									battle.phase2 = (byte) 1;
									break;
								}

							case 3 :
				 {
									if (commandLocked) {
										battle.resetActions(false);
										battle.phase2 = (byte) 1;
										break;
									} else {
										battle.resetActions(true);
										battle.phase2 = (byte) 1;
									}
									break;
								}

						}
						// actionResult is a field, so a value set in phase 1 keeps the item
						// message drawn on later paints of this screen.
						if (actionResult >= 0) {
							final byte op = actionResult;
							drawMessage(g, GameText.itemNames[op]);
						}
					} catch (Exception e) {
						String error = "Duel Paint() error!" + e.toString();
					}
					break;
				case 23 :
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// When exiting, the summary text is built here from scoreB and score.
					// Otherwise statusText keeps whatever was set before.
					if (exiting) {
						g.drawImage(images[0], screenWidth >> 1, 50, 17);
						g.setColor(0x996600);
						g.drawRect(38, 50, images[0].getWidth(), images[0].getHeight());
						g.drawImage(images[1], screenWidth >> 1, 40, 17);
						statusText =
							"统一度:"
								+ battle.scoreB
								+ " 分数:"
								+ battle.score;
						g.setColor(0xffff00);
						drawWrappedText(g, statusText, 40, 180, 170, 140);
					} else {
						g.drawImage(images[0], screenWidth >> 1, 50, 17);
						g.setColor(0x996600);
						g.drawRect(38, 50, images[0].getWidth(), images[0].getHeight());
						g.drawImage(images[1], screenWidth >> 1, 40, 17);
						g.setColor(0xffff00);
						drawWrappedText(g, statusText, 40, 180, 170, 140);
					}
					break;
				case 24 :
					drawCommandMenu(g);
					break;
				case 25 :
					// Loaded here because this screen can open before any other screen has loaded
					// the background.
					if (backgroundImage == null)
						backgroundImage = loadImage(302);
					g.drawImage(backgroundImage, 0, 0, 0);
					drawStatus(g);
					drawTitle(g, "关于游戏");
					g.setColor(0);
					// The smaller font lets the long text fit between the 15 px left margin and 35
					// px top margin.
					setFontSize(g, (byte) 1);
					final String aboutGameInfo =
						"《霸王的大陆Mobile》采用了指令牌游戏系统，君主拥有城数越多，每月可以发布指令的令牌越多。在只有一座城的情况下每月只可以做三件事。搜索武将主要取决于君主的德行，德行值越高越容易让武将加入旗下。游戏中还首创了以人望值决定行动力的概念。外交策略共有三项，分别为同盟、离间和招揽。同盟是与其它国家签定互不侵犯条约，离间用来降低敌方武将的忠诚度，招揽即将对方武将拉至麾下。游戏最大的亮点还是在于其战争系统，阵型的设定和重大作用让战争过程充满策略性。"
							+ "    "
							+ "游戏键盘操作设置:"
							+ "导航方向键或数字键盘2,8,4,6分别为'上下左右的方向选择',导航的确认键或数字键5为'确认',手机右软建或数字键7为'取消'."
							+ "更多游戏信息,请访问官方网站http://www.gamesite.example";
					drawWrappedText(
						g,
						aboutGameInfo,
						15,
						35,
						screenWidth - 35,
						screenHeight - 60);
					break;
				case 26 :
					drawLoginForm(g);
					break;
				case 27 :
					drawCustomGeneralForm(g);
					break;
			}
			// These overlays come after the switch, so they sit above whichever screen was drawn.
			// An exception caught inside screen 22 still lets them draw.
			if (busy2) {
				drawMessage(g, "访问网络中...");
			}
			if (confirmPending) {
				drawMessage(g, messageText);
			}
		} catch (Exception e) {
			String error = "paint() screenid:" + screenId
					+ "\n:error info:" + e.toString();
		}
		// This is reached even when the outer catch swallowed an exception, so the flag is always
		// cleared after a paint that got past the first-call check.
		firstCallDone = false;

		// When blankText is set, it covers the whole screen, including the overlays above.
		if (blankText != "") {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			drawWrappedText(g, blankText, 0, 0, screenWidth, screenHeight);
		}

	}

}
