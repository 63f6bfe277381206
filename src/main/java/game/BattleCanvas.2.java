package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {

	private byte screenId; // 当前的界面ID

	private boolean busy3;

	private Image[] images; // 界面图片资源

	private Image cursorImage; // 光标图片

	private Image bannerImage2;

	private Image panelImage;

	private Image titleImage;

	private Image headerImage;

	private Image backgroundImage; // 背景图

	private Image auxImage;

	public byte keyAction;

	public BattleThread battle;

	private int screenWidth; // 屏幕宽度

	private int screenHeight; // 屏幕高度

	private byte selectedIndex; // 菜单索引

	private byte pageIndex;

	private byte columnIndex;

	private boolean confirmPending;

	private boolean confirming;

	private boolean busy;

	private byte choice;

	private byte confirmIndex;

	private byte category;

	private String statusText;

	private Font font; // 字体

	private int rowHeight;

	private byte choiceMode;

	private boolean autoStart;

	private byte[] commandOrder = { 0, 1, 0 };

	private byte cursorRow;

	private int cityIndex;

	private byte[][] cityGrid;

	private byte selectedCount;

	private boolean selectedGeneral;

	private short actionType;

	private short[] lineValues;

	private byte itemCount;

	private boolean isCommanderMode;

	private byte pageCount;

	private byte cityCount;

	private boolean active;

	private boolean amountEditing;

	private boolean resultFlag;

	private byte amountIndex;

	private byte[] amountBuf; // 当前输入存储

	private short amount;

	private byte slotCount;

	private byte[][] dataRows;

	private short cityType;

	private boolean awaitingConfirm;

	private short[] affectedCities;

	private short[] affectedCount;

	private short goldReward; // 分配给武将的赏金

	private boolean forceExit;

	private boolean attackLocked;

	private boolean hasGold;

	private Sango app;

	private byte activeSlot;

	private boolean allowTraps;

	private boolean inMenu;

	private byte actionPoints;

	private byte centerPos; // 视图中心位置

	private byte moveCount;

	private byte attackRank;

	private byte cursorFromRow;

	private byte cityLevelBase;

	private short minTroops;

	private short maxTroops;

	private boolean battleStarted;

	private boolean actionFlags;

	private boolean ambushed;

	private boolean awaitingAttack;

	private boolean awaitingMove;

	private boolean awaitingPlanCost;

	public boolean garrisonCount;

	public boolean inSubmenu;

	private boolean generalCardShown;

	private byte cardIndex;

	private boolean actionTaken;

	public boolean active2;

	private byte maxGenerals;

	private boolean enemyTotal;

	private boolean hasBoardInfo;

	private boolean boardWidth;

	public byte cityNames;

	private short argB;

	private short pendingAction;

	public short actorIds;

	public short defender;

	public boolean active3;

	private boolean hasRecruitPanel;

	public byte bonusAtk;

	private short lastGold;

	private short lastFood;

	public byte actionState;

	private byte menuDepth;

	public boolean animating;

	public boolean finished;

	private byte commandRank;

	private byte phase;

	private byte animStep;

	private byte frame;

	private byte phaseB;

	private byte enemyRound;

	private boolean inCombat;

	private byte actionCount;

	private boolean commandLocked;

	private byte battleState;

	private byte hitCount;

	private byte pendingIndex;

	private boolean isSelecting;

	private byte actionResult;

	public boolean isPlayerTurn;

	private boolean isSpecialStrike;

	private byte formationSize;

	private int scaledPower;

	private int targetBase;

	private Form loginForm;

	private Form nameForm;

	private TextField nameField;

	private String userName;

	private String cachedPassword;

	private byte[] creationIndex;

	private byte[][] formationTable;

	private short[] avatarChoices;

	private byte createRow;

	private byte createColumn;

	private boolean hasSaved;

	private boolean avatarEditing;

	private byte[][] defaultFormation;

	private String generalName;

	private boolean confirmSyncDialog;

	private boolean isMemberLoggedIn;

	private boolean isLoginFailed;

	/**
	 * Tears down the screen being left (first switch), then sets up the new one (second switch),
	 * then clears the cursor and confirm state for every screen, listed or not.
	 */
	public final synchronized void setScreen(byte screen) {
		new StringBuffer().append("curScreenID:").append(screenId).toString();

		// Cleanup is keyed on the old screenId, so it must run before screenId is overwritten.
		switch (screenId) {
		case 0:
			releaseImages();
			break;
		case 4:
			releaseImages();
			break;
		case 5:
			releaseImages();
			forceExit = false;
			selectedGeneral = false;

			break;
		case 6:
			releaseImages();
			busy = false;
			pageIndex = (byte) 0;
			columnIndex = (byte) 0;
		// Case 6 has no break and falls into here, so leaving screen 6 also clears the screen-7
		// selection state.
		case 7:
			releaseImages();
			selectedCount = 0;
			selectedGeneral = false;
			actionType = 0;
			isCommanderMode = false;
			break;
		case 8:
			releaseImages();
			for (byte idx = (byte) 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			break;
		case 9:
			for (byte idx = (byte) 0; idx < 3; idx++) {
				affectedCities[idx] = 0;
			}
			releaseImages();
		// Case 9 falls into here, so releaseImages() runs twice when leaving screen 9.
		case 10:
			releaseImages();
			break;
		case 11:
			releaseImages();
			break;
		case 12:
			releaseImages();
			for (byte idx = (byte) 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			goldReward = 0;
			break;
		case 13:
			releaseImages();
			break;
		case 14:
			for (byte idx = (byte) 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			releaseImages();
			argB = 0;
			pendingAction = 0;
			break;
		case 15:
			releaseImages();
			break;
		case 16:
			releaseImages();
			for (byte idx = (byte) 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			isPlayerTurn = false;
			break;
		case 17:
			releaseImages();
			category = 0;
			isPlayerTurn = false;
			break;
		case 19:
			releaseImages();
			break;
		case 20:
			releaseImages();
			break;
		case 21:
			releaseImages();
			hasRecruitPanel = false;
			break;
		case 22:
			releaseImages();
			phase = (byte) 0;
			animStep = (byte) 1;
			frame = (byte) 0;
			phaseB = (byte) 0;
			enemyRound = (byte) 0;
			inCombat = true;
			actionCount = (byte) 0;
			commandLocked = false;
			battleState = (byte) 0;
			hitCount = (byte) 0;
			pendingIndex = (byte) 0;
			isSelecting = false;
			actionResult = -1;
			confirmPending = false;
			break;
		case 27:
			nameField.setString("");
			releaseImages();
			break;
		default:
			break;
		}
		// From here on screenId is the new screen; the next switch only loads its resources.
		screenId = screen;
		new StringBuffer().append("nextScreenID:").append(screenId).toString();

		switch (screenId) {
		case 0:
			images[0] = loadImage(300);
			break;
		case 1:
			images[0] = loadImage(106);
			images[1] = loadImage(107);
			// The shared images (cursor, background, header, title, panel) load only when null and
			// stay cached across screens; only screen 20 drops some of them.
			if (cursorImage == null) {
				cursorImage = loadImage(109);
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			// choiceMode 0 plays track 1 without stopping first. Otherwise music restarts only
			// when choiceMode differs from this screen's track, so staying on the same track does
			// not restart it.
			if (autoStart) {
				if (choiceMode == 0) {
					playMusic(1);
					break;
				}
				if (choiceMode != 1) {
					stopMusic();
					playMusic(1);
				}
			}
			break;
		case 4:
			images[0] = loadImage(1);
			images[1] = loadImage(2);
			updateStatusText();
			if (autoStart) {
				if (choiceMode == 0) {
					playMusic(1);
					break;
				}
				if (choiceMode != 2) {
					stopMusic();
					playMusic(2);
				}
			}
			break;
		case 5:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (headerImage == null) {
				headerImage = loadImage(303);
			}
			images[3] = loadImage(10);
			// A target with units shows its first unit's avatar. With none, it shows avatar 0 and
			// opens straight into the city-info view (choice 1).
			if (battle.unitGroup[battle.targetUnit] > 0) {
				images[0] = loadImage(15);
				images[1] = createAvatar(battle.groupUnits[battle.targetUnit][0]);
				images[2] = images[1];
				if (panelImage == null) {
					panelImage = loadImage(14);
				}
				break;
			}
			images[1] = createAvatar((short) 0);
			selectedGeneral = true;
			statusText = "城市基本信息";
			choice = (byte) 1;
			break;
		case 6:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (headerImage == null) {
				headerImage = loadImage(303);
			}
			images[0] = createAvatar(battle.leaders[battle.activeUnit]);
			images[1] = loadImage(10);
			images[2] = loadImage(12);
			images[3] = loadImage(307);
			images[4] = loadImage(15);
			if (autoStart) {
				if (choiceMode == 0) {
					playMusic(1);
					break;
				}
				if (choiceMode != 2) {
					stopMusic();
					playMusic(2);
				}
			}
			break;
		case 7:
			images[0] = loadImage(13);
			if (battle.active4) {
				lineValues = battle.groupUnits[battle.actorUnit];
				itemCount = battle.memberCount[battle.actorUnit];
			} else {
				if (battle.delay == 3 && battle.planCounter == 5) {
					isCommanderMode = true;
					lineValues = battle.baseTargets;
					itemCount = battle.selectedCount2;
				} else {
					lineValues = battle.mapObjects;
					itemCount = battle.menuCursor;
				}
			}
			// Ceiling of itemCount / 10 with ten rows per page: 23 items give 3 pages, 10 give 1.
			// With 0 items, -1 / 10 truncates to 0, so there is still 1 page.
			pageCount = (byte) ((itemCount - 1) / 10 + 1);
			cityCount = (byte) 0;
			break;
		case 8:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			images[0] = loadImage(89);
			images[1] = loadImage(16);
			images[2] = loadImage(96);
			active = false;
			amountEditing = false;
			resultFlag = true;
			amountIndex = (byte) 0;
			amount = 0;
			slotCount = (byte) 0;
			cityType = 0;
			for (byte idx = (byte) 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			statusText = "征100兵 需 20金";
			pageCount = (byte) ((battle.memberCount[battle.activeUnit] - 1) / 10 + 1);
			cityCount = (byte) 0;
			break;
		case 9:
			images[1] = loadImage(16);
			images[2] = loadImage(309);
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			statusText = ("城内金子:" + battle.attackPoints[battle.activeUnit] + "粮食: "
					+ battle.unitMorale[battle.activeUnit] + "宝:" + battle.cellTerrain[battle.activeUnit]);
			// Caps each amount so the target's total stays within 9999 (gold, food) or 99 (third
			// value). Active 6000 + target 5000 = 11000 > 9999, so the amount becomes 9999 - 5000
			// = 4999.
			affectedCount[0] = (battle.attackPoints[battle.activeUnit]
					+ battle.attackPoints[battle.targetUnit] <= 9999)
							? battle.attackPoints[battle.activeUnit]
							: (short) (9999 - battle.attackPoints[battle.targetUnit]);
			affectedCount[1] = (battle.unitMorale[battle.activeUnit]
					+ battle.unitMorale[battle.targetUnit] <= 9999)
							? battle.unitMorale[battle.activeUnit]
							: (short) (9999 - battle.unitMorale[battle.targetUnit]);
			affectedCount[2] = (battle.cellTerrain[battle.activeUnit]
					+ battle.cellTerrain[battle.targetUnit] <= 99)
							? battle.cellTerrain[battle.activeUnit]
							: (short) (99 - battle.cellTerrain[battle.targetUnit]);
			break;
		case 10:
			if (headerImage == null) {
				headerImage = loadImage(303);
			}
			images[0] = createAvatar(battle.encounterRate);
			statusText = "执行结果";
			break;
		case 11:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (headerImage == null) {
				headerImage = loadImage(303);
			}
			images[0] = createAvatar(battle.currentTarget);
			statusText = "执行结果";
			break;
		case 12:
			goldReward = 0;
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			images[1] = loadImage(16);
			images[4] = createAvatar(battle.currentTarget);
			images[5] = loadImage(309);
			statusText = "君主犒赏将士";
			break;
		case 13:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			images[1] = createAvatar(battle.currentTarget);
			statusText = "将消耗金子" + battle.actionCode;
			break;
		case 14:
			images[0] = loadImage(16);
			images[1] = loadImage(308);
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			images[4] = loadImage(309);
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			affectedCount[0] = battle.attackPoints[battle.activeUnit];
			affectedCount[1] = battle.unitMorale[battle.activeUnit];
			statusText = ("城内金子:" + affectedCount[0] + "粮食: " + affectedCount[1]);
			break;
		case 15:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			short bonusId = battle.bonus2[battle.unitIds[battle.menuLabels[0]]];
			images[0] = createAvatar(bonusId);
			statusText = "请选择势力进行操作";
			break;
		case 16:
			for (byte idx = (byte) 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			attackLocked = true;
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			images[1] = loadImage(16);
			images[2] = loadImage(308);
			images[3] = loadImage(309);
			// 按4:3换算后总量不超过9999
			if (isPlayerTurn) {
				// x * 4 / 3 is written as (x << 2) / 3. With bonusAttack 3000 and attackLimit
				// 6000: 4000 + 6000 > 9999, so the amount becomes (9999 - 6000) * 3 / 4 = 2999.
				affectedCount[0] = ((battle.bonusAttack << 2) / 3
						+ battle.attackLimit <= 9999)
								? battle.bonusAttack
								: (short) ((9999 - battle.attackLimit) * 3 / 4);

				// Shift binds looser than minus, so the fallback is (9999 - bonusAttack) * 4 / 3.
				// With attackLimit 8000 and bonusAttack 4000: 6000 + 4000 > 9999, giving 5999 * 4
				// / 3 = 7998.
				affectedCount[1] = (battle.attackLimit * 3 / 4
						+ battle.bonusAttack <= 9999)
								? battle.attackLimit
								: (short) ((9999 - battle.bonusAttack << 2) / 3);
				break;
			}
			affectedCount[0] = ((battle.attackPoints[battle.activeUnit] << 2) / 3
					+ battle.unitMorale[battle.activeUnit] <= 9999) ? battle.attackPoints[battle.activeUnit]
							: (short) ((9999
									- battle.unitMorale[battle.activeUnit]) * 3 / 4);
			affectedCount[1] = (battle.unitMorale[battle.activeUnit] * 3 / 4
					+ battle.attackPoints[battle.activeUnit] <= 9999) ? battle.unitMorale[battle.activeUnit]
							: (short) ((9999
									- battle.attackPoints[battle.activeUnit] << 2)
									/ 3);
			break;
		case 17:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			images[0] = loadImage(93);
			images[1] = loadImage(16);
			statusText = "请选择购买的兵器";
			break;
		case 18:
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (cursorImage == null) {
				cursorImage = loadImage(109);
			}
			confirmSyncDialog = false;
			statusText = "请选择记录";
			break;
		case 19:
			if (battle.actionCode < 14) {
				images[1] = loadImage(11);
			} else if (bannerImage2 == null) {
				bannerImage2 = loadImage(20);
			}
			buildEventMessage();
			break;
		case 20:
			headerImage = null;
			backgroundImage = null;
			titleImage = null;
			releaseImages();
			images[0] = loadImage(2);
			images[4] = loadImage(31);
			images[5] = loadImage(51);
			images[6] = loadImage(52);
			if (autoStart) {
				if (choiceMode == 0) {
					playMusic(1);
					break;
				}
				if (choiceMode != 3) {
					stopMusic();
					playMusic(3);
				}
			}
			break;
		case 21:
			menuDepth = (byte) 0;
			byte mode = battle.mode2;
			byte rank = 0;

			// Maps mode2 to commandRank. Modes not listed keep rank 0. Only rank 3 loads the
			// recruit panel image.
			switch (mode) {
			case 0:
			case 3:
			case 4:
			case 1:
				rank = 0;
				break;
			case 6:
				rank = 1;
				break;
			case 2:
				rank = 3;
				break;
			case 8:
			case 10:
			case 5:
				rank = 2;
				break;
			case 7:
			case 9:
			case 12:
			case 11:
				rank = 2;
				break;
			}
			commandRank = rank;
			images[0] = loadImage(98);
			if (commandRank == 3) {
				images[8] = loadImage(306);
				hasRecruitPanel = true;
			}
			images[9] = loadImage(56);
			images[4] = loadImage(63);
			images[2] = loadImage(58);
			images[1] = loadImage(305);
			images[5] = createAvatar(actorIds);
			images[6] = createAvatar(defender);

			break;
		case 22:
			images[0] = loadImage(59);
			images[1] = loadImage(60);
			images[2] = loadImage(304);
			images[3] = createAvatar(actorIds);
			break;
		case 23:
			// These battle calls run in this order before anything is drawn for screen 23.
			battle.initCenterPos2();
			battle.clearWarFlags();
			battle.clearWarFlagsForOffense();
			battle.handleKey2();
			battle.updateTimers();
			battle.handleTacticKeys();
			battle.updateState();
			battle.showStartInfo();
			battle.handleKey3();
			battle.locateCursor();
			// scoreB is taken from score before mode 2 overwrites score, so this line must stay
			// first.
			battle.scoreB = battle.score / 10;
			if (battle.mode == 2) {
				battle.score = battle.actionCode * 3 / 2;
			}
			images[1] = loadImage(11);
			if (battle.actionCode == 1) {
				images[0] = loadImage(132);
				statusText = battle.names[battle.unitIds[battle.playerIndex]]
						+ GameText.endingTexts[battle.actionCode];
				isSpecialStrike = true;
				break;
			}
			images[0] = loadImage(131);
			statusText = battle.names[battle.unitIds[battle.playerIndex]]
					+ GameText.endingTexts[battle.actionCode];
			formationSize = battle.rank;
			break;
		case 24:
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			statusText = "系统环境设置";
			if (autoStart) {
				// commandOrder[0] mirrors autoStart: 0 when it is on, 1 when it is off.
				commandOrder[0] = 0;
				break;
			}
			commandOrder[0] = 1;
			break;
		case 25:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			statusText = "上下键滚动屏幕";
			break;
		case 26:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			statusText = "输入会员信息";
			battle.handleSaveMenu();
			// Fills in the stored login only when loginName is set. The failure flag is cleared
			// either way.
			if (battle.loginName != null) {
				isMemberLoggedIn = true;
				userName = battle.loginName;
				cachedPassword = battle.footerText2;
			}
			isLoginFailed = false;
			break;
		case 27:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			images[0] = loadImage(310);
			images[1] = loadAvatar(avatarChoices[creationIndex[0]]);
			generalName = "";
			selectedIndex = (byte) 0;
			createColumn = (byte) 0;
			createRow = (byte) 0;
			hasSaved = false;
			avatarEditing = false;
			for (byte idx = (byte) 0; idx < 3; idx++) {
				// Copies the 3 x 5 defaults row by row into formationTable, so edits on this
				// screen leave defaultFormation unchanged.
				System.arraycopy(defaultFormation[idx], 0, formationTable[idx], 0, 5);
			}
			break;
		}
		// Runs for every screen, including ones with no case above.
		keyAction = 0;
		selectedIndex = 0;
		confirming = false;
		choice = 0;
		confirmIndex = 0;
	}

	/**
	 * Keeps the view centred three cells left of targetX[0], clamped to 0..16. For example,
	 * targetX 2 gives 0 and targetX 25 gives 16.
	 */
	public final void initCenterPos() {
		String s = "call initCenterPos()";

		centerPos = (byte) (battle.targetX[0] - 3);
		if (centerPos < 0) {
			centerPos = (byte) 0;
			return;
		}
		if (centerPos > 16) {
			centerPos = (byte) 16;
		}
	}

	public final void clearWarFlag() {
		String s = "call clearWarFlag()";

		battleStarted = false;
		actionFlags = false;
		ambushed = false;
		awaitingAttack = false;
		awaitingMove = false;
		awaitingPlanCost = false;
		garrisonCount = false;
		inSubmenu = false;
		generalCardShown = false;
		allowTraps = false;
		active2 = false;
		inMenu = false;
		actionPoints = 0;
		centerPos = 0;
		moveCount = 0;
		attackRank = 0;
		cursorFromRow = 0;
		// Troop bounds reset to 3, not 0.
		minTroops = 3;
		maxTroops = 3;
		lastGold = 0;
		lastFood = 0;
		confirmIndex = 0;
		cardIndex = 0;
		maxGenerals = 0;
		enemyTotal = false;
		hasBoardInfo = false;
		boardWidth = false;
		cityNames = 0;
		active3 = false;
		hasRecruitPanel = false;
		activeSlot = 0;
	}

	/**
	 * Resets fewer fields than clearWarFlag(), and sets garrisonCount to true where clearWarFlag()
	 * sets it to false.
	 */
	public final void resetWarFlags() {

		battleStarted = false;
		actionFlags = false;
		ambushed = false;
		awaitingAttack = false;
		awaitingMove = false;
		awaitingPlanCost = false;
		garrisonCount = true;
		inSubmenu = false;
		generalCardShown = false;
	}

	/**
	 * Reward screen. The gold amount is either typed digit by digit (amountEditing) or shown as
	 * goldReward.
	 */
	private final void drawRewardScreen(Graphics g) {

		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(titleImage, screenWidth >> 1, 60, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(images[4], 70, 80, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0);
		g.drawRect(43, 80, images[4].getWidth(), images[4].getHeight());
		g.drawRegion(panelImage, 58, 0, 29, 17, 0, 130, 90, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawString(battle.names[battle.currentTarget], 135, 120, Graphics.TOP | Graphics.LEFT);
		// Both buttons read 27 x 15 frames from images[5]. Their frame offsets move in opposite
		// directions as selectedIndex changes.
		g.drawRegion(images[5], 0, 15 * selectedIndex, 27, 15, 0, 60, 165, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(images[5], 0, 75 - 15 * selectedIndex, 27, 15, 0, 150, 165, Graphics.TOP | Graphics.LEFT);
		if (amountEditing == true) {
			// 逐位绘制输入的数字，当前位高亮
			for (byte idx = (byte) 0; idx < 4; idx++) {
				if (amountIndex == idx) {
					g.setColor(16275794);
				} else {
					g.setColor(16777215);
				}
				// Digit idx is right-aligned at 130 - cityIndex * idx, so idx 0 is the rightmost
				// digit and cityIndex is the spacing between digits. The cursor below uses the
				// same spacing, shifted 7 px left.
				g.drawString(String.valueOf(amountBuf[idx]), 130 - cityIndex * idx, 164,
						Graphics.TOP | Graphics.RIGHT);
			}
			g.drawImage(images[1], 123 - cityIndex * amountIndex, 162, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(new StringBuffer().append("").append(goldReward).toString(), 118, 164,
					Graphics.HCENTER | Graphics.TOP);
		}
		drawTitle(g, GameText.actionNames[1][2]);
		drawStatus(g);
		if (awaitingConfirm == true) {
			drawMessage(g, "奖赏黄金不能为0!");
		}
		if (confirming == true) {
			drawPageButtons(g, choice);
		}
	}

	/**
	 * active false shows the amount-entry view. active true shows the per-general allocation list.
	 */
	private final void drawRecruitScreen(Graphics g) {

		int lineHeight = 2 + rowHeight;
		if (active == false) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(titleImage, screenWidth >> 1, 60, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(images[0], screenWidth >> 1, 83, Graphics.HCENTER | Graphics.TOP);
			drawStatus(g);
			drawTitle(g, GameText.actionNames[0][2]);
			g.setColor(16777215);
			g.drawString(String.valueOf(battle.attackPoints[battle.activeUnit]), 115, 84, Graphics.TOP | Graphics.LEFT);
			g.drawString(String.valueOf(
					battle.sumCosts(battle.groupUnits[battle.activeUnit], battle.memberCount[battle.activeUnit])), 115,
					108, Graphics.TOP | Graphics.LEFT);
			g.drawString(String.valueOf(battle.attacks2[battle.activeUnit]), 115, 133, Graphics.TOP | Graphics.LEFT);
			// The digit cursor sits 7 px left of its digit, matching the spacing of the digit loop
			// below.
			g.drawImage(images[1], 153 - cityIndex * amountIndex, 151, Graphics.TOP | Graphics.LEFT);
			g.setColor(16776960);
			for (byte idx = (byte) 0; idx < 4; idx++) {
				g.drawString(String.valueOf(amountBuf[idx]), 160 - cityIndex * idx, 153, Graphics.TOP | Graphics.RIGHT);
			}

			if (confirming == true) {
				drawPageButtons(g, choice);
			}
		} else {
			g.setColor(0);
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[2], 180, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(String.valueOf(amount), screenWidth - 15, screenHeight - 2,
					Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString("请分配后备兵", 90, screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
			drawTitle(g, GameText.actionNames[0][2]);
			g.drawImage(cursorImage, 35, 36 + lineHeight * slotCount, 0);
			// A single page uses a wider layout (x 45/110/186). Multiple pages use x 30/80/146.
			if (pageCount == 1) {
				for (byte idx = (byte) 0; idx < battle.memberCount[battle.activeUnit]; idx++) {
					if (idx == slotCount) {
						if (amountEditing == true) {
							g.drawImage(images[1], 188 - cityIndex * amountIndex, 28 + lineHeight * idx,
									Graphics.TOP | Graphics.LEFT);
						}
						g.setColor(16275794);
					} else {
						g.setColor(0);
					}
					g.drawString(battle.names[battle.groupUnits[battle.activeUnit][idx]], 45, 30 + lineHeight * idx,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(GameText.armyTypes[battle.guards[battle.groupUnits[battle.activeUnit][idx]]], 110,
							30 + lineHeight * idx, Graphics.TOP | Graphics.LEFT);
					for (byte col = (byte) 0; col < 4; col++) {
						g.drawString(String.valueOf(dataRows[idx][col]), 186 - cityIndex * col, 30 + lineHeight * idx,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setColor(0);
				g.drawString("决定", 45, 30 + lineHeight * battle.memberCount[battle.activeUnit], Graphics.TOP | Graphics.LEFT);
			} else {
				// 每页显示10行
				if (cityCount < pageCount - 1) {
					// slotCount is the row within the page, so the absolute index is slotCount +
					// cityCount * 10. For example, row 3 on page 2 (cityCount 1) is member 13.
					for (byte idx = (byte) (cityCount * 10); idx < (cityCount + 1) * 10; idx++) {
						int row = idx % 10;
						if (idx == slotCount + cityCount * 10) {
							if (amountEditing == true) {
								g.drawImage(images[1], 145 - cityIndex * amountIndex, 24 + lineHeight * row,
										Graphics.TOP | Graphics.LEFT);
							}
							g.setColor(16275794);
						} else {
							g.setColor(0);
						}
						g.drawString(battle.names[battle.groupUnits[battle.activeUnit][idx]], 30, 30 + lineHeight * row,
								Graphics.TOP | Graphics.LEFT);
						g.drawString(GameText.armyTypes[battle.guards[battle.groupUnits[battle.activeUnit][idx]]], 80,
								30 + lineHeight * row, Graphics.TOP | Graphics.LEFT);
						for (byte col = (byte) 0; col < 4; col++) {
							g.drawString(String.valueOf(dataRows[idx][col]), 146 - cityIndex * col, 30 + lineHeight * row,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				} else if (cityCount == pageCount - 1) {
					// Only the last page stops at memberCount instead of a full ten rows.
					for (byte idx = (byte) (cityCount * 10); idx < battle.memberCount[battle.activeUnit]; idx++) {
						int row = idx % 10;
						if (idx == slotCount + cityCount * 10) {
							if (amountEditing == true) {
								g.drawImage(images[1], 145 - cityIndex * amountIndex, 24 + lineHeight * row,
										Graphics.TOP | Graphics.LEFT);
							}
							g.setColor(16275794);
						} else {
							g.setColor(0);
						}
						g.drawString(battle.names[battle.groupUnits[battle.activeUnit][idx]], 30, 30 + lineHeight * row,
								Graphics.TOP | Graphics.LEFT);
						g.drawString(GameText.armyTypes[battle.guards[battle.groupUnits[battle.activeUnit][idx]]], 80,
								30 + lineHeight * row, Graphics.TOP | Graphics.LEFT);
						for (byte col = (byte) 0; col < 4; col++) {
							g.drawString(String.valueOf(dataRows[idx][col]), 146 - cityIndex * col, 30 + lineHeight * row,
									Graphics.TOP | Graphics.LEFT);
						}
					}
					g.setColor(0);
					g.drawString("决定", 30, 30 + lineHeight * (battle.memberCount[battle.activeUnit] % 10),
							Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(16777215);
				// The page counter is shown 1-based.
				g.drawString(new StringBuffer().append(cityCount + 1).append("/").append(pageCount).toString(),
						screenWidth >> 1, screenHeight - 32, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(cursorImage, 140, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
				// Transform 2 mirrors the cursor region, making it the opposite-pointing page
				// arrow.
				g.drawRegion(cursorImage, 0, 0, 6, 8, 2, 100, screenHeight - 30, Graphics.TOP | Graphics.RIGHT);
			}
		}
		if (confirming == true) {
			drawPageButtons(g, choice);
		}
	}
}
