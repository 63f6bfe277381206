package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.lcdui.Graphics;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Full-screen game canvas that keeps the UI and battle state for a 240x320 layout. It implements
 * CommandListener so it can handle the OK and back commands on its forms.
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {
	public byte screenId;
	private boolean busy3;
	private Image[] images;
	private Image cursorImage;
	private Image messageBannerImage;
	private Image buttonsImage;
	private Image titleImage;
	private Image headerImage;
	private Image backgroundImage;
	private Image auxImage;
	private Image bannerImage;
	public byte keyAction;
	public BattleThread battle;
	private int screenWidth;
	private int screenHeight;
	private byte columnIndex;
	/**
	 * Twelve fixed entries, indexed by position.
	 */
	private int[] colors = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047,
			9299745, 6513507};
	private String statusText;
	private String messageText;
	private String hintText;
	private String footerText;
	private Font font;
	private int charWidth;
	private Player musicPlayer;
	private VolumeControl volumeControl;
	private byte currentTrack;
	private byte volumeLevel;
	private boolean musicEnabled;
	private byte[] settingValues = {0, 1, 0};
	private byte settingsRow;
	private byte menuState;
	private byte menuItemCount;
	private int digitSpacing;
	private byte[][] cityGrid;
	private byte selectedCount;
	private short actionType;
	private short[] listGeneralIds;
	private byte itemCount;
	private boolean isCommanderMode;
	private byte pageCount;
	private byte listPage;
	private boolean active;
	private boolean amountEditing;
	private boolean choosingAllocRow;
	private byte amountIndex;
	private byte[] amountBuf;
	private short amount;
	private byte allocRow;
	private byte[][] allocDigits;
	private short allocRowPrevValue;
	private boolean awaitingConfirm;
	private short[] transportAmounts;
	private short[] amountLimits;
	private short goldReward;
	private boolean memberListOpen;
	private boolean choosingExchangeKind;
	private int exchangeYield;
	private boolean loadFromTitle;
	private Sango app;
	private byte activeSlot;
	private boolean deploymentDone;
	private boolean deploySlotReady;
	private byte deploySteps;
	private byte mapScrollX;
	private byte mapScrollY;
	private byte actorCol;
	private byte actorRow;
	private byte selectedFromX;
	private byte selectedFromY;
	private byte savedScrollCol;
	private byte savedScrollRow;
	private short mapCursorCol;
	private short mapCursorRow;
	private boolean movingUnit;
	private boolean scoutOrderActive;
	private boolean planOrderActive;
	private boolean awaitingAttack;
	private boolean commandBarOpen;
	private boolean choosingPlan;
	public boolean choosingUnit;
	public boolean inSubmenu;
	private boolean generalCardShown;
	private byte cardIndex;
	private byte planCount;
	private byte cycleIndex;
	private boolean planResultShown;
	public boolean choosingRetreatCity;
	private byte comboCountBeforeMove;
	private boolean moveStepTaken;
	private boolean entryPromptOpen;
	private boolean healPromptOpen;
	private String promptText;
	public byte mapResultCode;
	private short warFood;
	private short warGold;
	public short actorId;
	public short defender;
	public boolean retreatingAll;
	private boolean siegeLayout;
	public byte boardScrollX;
	private short moveArrowX;
	private short moveArrowY;
	private short moveArrowTargetX;
	private short moveArrowTargetY;
	public byte actionState;
	private byte formationChoice;
	public boolean battleEventShown;
	private int boardOriginX;
	private int boardOriginY;
	public boolean moveArrowActive;
	public boolean blastCharging;
	public boolean awayBlastCharging;
	private byte moveArrowDirection;
	private boolean duelOnDismiss;
	private boolean tacticCardsOpen;
	private byte terrainTile;
	private byte duelPhase;
	private byte animStep;
	private byte frame;
	private byte duelCommand;
	private byte enemyDuelCommand;
	private boolean choosingDuelCommand;
	private byte enemyTurnCount;
	private boolean playerSideResult;
	private byte duelOutcome;
	private byte knockoutFrameCount;
	private byte knockoutDrawSlot;
	private boolean recruitOffered;
	private String battleMessage;
	private byte awardedItem;
	public boolean shopFromBattle;
	private int battleY;
	private boolean skipEpilogue;
	private boolean scoreShown;
	private byte epilogueIndex;
	private int charsPerLine;
	private int visibleLineCount;
	private int wrappedLineCount;
	private int scrollOffset;
	private int loadingBarX;
	private boolean firstCallDone;
	public boolean keyRepeating;
	private byte loginRow;
	private Form userNameForm;
	private Form loginForm;
	private Form nameForm;
	private Command okCommand;
	private Command backCommand;
	private TextField nameField;
	private TextField userField;
	private TextField passwordField;
	private String userName;
	private String cachedPassword;
	private byte validationState;
	private byte[] columnPortraits;
	private short[] editorRects;
	private byte[][] customStats;
	private short[] avatarChoices;
	private byte createRow;
	private byte createColumn;
	private boolean editingStats;
	private boolean avatarEditing;
	private byte[][] defaultCustomStats;
	private String generalName;
	private int customMenuRow;
	private boolean customMode;
	private boolean networkBusy;
	public String[] labels;
	private byte savedIndex;
	private String platformName;
	private int errorCode;
	private boolean closeRequested;
	private boolean hasAutoSave;
	private boolean confirmSyncDialog;
	private boolean isMemberLoggedIn;
	private boolean isLoginFailed;
	private byte proxySelect;
	private String fullScreenText;
	private HttpDownloader httpClient;
	public byte[][] bonus;

	public BattleCanvas(Sango midlet) {
		// GameCanvas(false) leaves key events on, so keyPressed and keyReleased are still
		// delivered alongside getKeyStates().
		super(false);
		// 34 rows x 30 columns; non-zero cells hold city numbers 1..80
		byte[][] grid = new byte[34][];
		grid[0] = new byte[30];
		grid[1] = new byte[30];
		grid[2] = new byte[30];
		byte[] row3 = new byte[30];
		// City numbers rise in reading order: top row first, then left to right within a row. So
		// city 1 sits at row 3, column 18, and city 80 at row 33, column 28. Each fits in a byte,
		// which holds up to 127.
		row3[18] = 1;
		grid[3] = row3;
		byte[] row4 = new byte[30];
		row4[25] = 2;
		row4[28] = 3;
		grid[4] = row4;
		byte[] row5 = new byte[30];
		row5[17] = 4;
		grid[5] = row5;
		byte[] row6 = new byte[30];
		row6[23] = 5;
		grid[6] = row6;
		byte[] row7 = new byte[30];
		row7[19] = 6;
		grid[7] = row7;
		byte[] row8 = new byte[30];
		row8[0] = 7;
		row8[15] = 8;
		row8[21] = 9;
		grid[8] = row8;
		byte[] row9 = new byte[30];
		row9[11] = 10;
		row9[18] = 11;
		grid[9] = row9;
		byte[] row10 = new byte[30];
		row10[14] = 12;
		row10[20] = 13;
		row10[25] = 14;
		grid[10] = row10;
		byte[] row11 = new byte[30];
		row11[1] = 15;
		row11[7] = 16;
		row11[12] = 17;
		row11[23] = 18;
		grid[11] = row11;
		byte[] row12 = new byte[30];
		row12[9] = 19;
		row12[15] = 20;
		row12[17] = 21;
		row12[21] = 22;
		grid[12] = row12;
		byte[] row13 = new byte[30];
		row13[3] = 23;
		row13[19] = 24;
		grid[13] = row13;
		byte[] row14 = new byte[30];
		row14[12] = 25;
		row14[21] = 26;
		grid[14] = row14;
		byte[] row15 = new byte[30];
		row15[5] = 27;
		row15[15] = 28;
		row15[16] = 29;
		row15[18] = 30;
		grid[15] = row15;
		byte[] row16 = new byte[30];
		row16[7] = 31;
		row16[10] = 32;
		row16[13] = 33;
		row16[22] = 34;
		grid[16] = row16;
		byte[] row17 = new byte[30];
		row17[5] = 35;
		row17[17] = 36;
		row17[19] = 37;
		row17[24] = 38;
		grid[17] = row17;
		byte[] row18 = new byte[30];
		row18[12] = 39;
		grid[18] = row18;
		byte[] row19 = new byte[30];
		row19[3] = 40;
		row19[15] = 41;
		row19[21] = 42;
		grid[19] = row19;
		byte[] row20 = new byte[30];
		row20[6] = 43;
		row20[8] = 44;
		row20[18] = 45;
		row20[26] = 46;
		grid[20] = row20;
		byte[] row21 = new byte[30];
		row21[11] = 47;
		row21[15] = 48;
		grid[21] = row21;
		byte[] row22 = new byte[30];
		row22[4] = 49;
		row22[7] = 50;
		row22[13] = 51;
		row22[24] = 52;
		grid[22] = row22;
		byte[] row23 = new byte[30];
		row23[21] = 53;
		row23[26] = 54;
		grid[23] = row23;
		byte[] row24 = new byte[30];
		row24[3] = 55;
		row24[5] = 56;
		row24[11] = 57;
		grid[24] = row24;
		byte[] row25 = new byte[30];
		row25[14] = 58;
		row25[17] = 59;
		row25[23] = 60;
		row25[27] = 61;
		grid[25] = row25;
		byte[] row26 = new byte[30];
		row26[2] = 62;
		row26[6] = 63;
		row26[9] = 64;
		row26[20] = 65;
		grid[26] = row26;
		byte[] row27 = new byte[30];
		row27[16] = 66;
		grid[27] = row27;
		byte[] row28 = new byte[30];
		row28[3] = 67;
		row28[12] = 68;
		row28[21] = 69;
		row28[26] = 70;
		grid[28] = row28;
		byte[] row29 = new byte[30];
		row29[1] = 71;
		row29[16] = 72;
		grid[29] = row29;
		byte[] row30 = new byte[30];
		row30[18] = 73;
		grid[30] = row30;
		byte[] row31 = new byte[30];
		row31[7] = 74;
		row31[23] = 75;
		grid[31] = row31;
		byte[] row32 = new byte[30];
		row32[0] = 76;
		row32[13] = 77;
		grid[32] = row32;
		byte[] row33 = new byte[30];
		row33[3] = 78;
		row33[15] = 79;
		row33[28] = 80;
		grid[33] = row33;
		// Every row has its own zeroed 30-byte array, including the empty rows 0-2, so a lookup
		// grid[row][column] never meets a null row. A zero cell means no city.
		cityGrid = grid;
		columnPortraits = new byte[]{0, 5, 0};
		// The 24 values form six groups of four. Every group lies within the fixed 240x320 screen
		// set below, so moving or resizing the screen means revising them together.
		editorRects = new short[]{34, 126, 55, 68, 144, 123, 66, 21, 124, 148, 29, 22, 180, 148, 29, 22, 124, 176, 29, 22, 180,
				176, 29, 22};
		// Ten ids, the same count as the images array and the releaseImages loop bound.
		avatarChoices = new short[]{234, 235, 236, 237, 238, 229, 230, 231, 232, 233};
		// Each preset has seven values, the width of customStats. The third preset is all zeros.
		defaultCustomStats = new byte[][]{{20, 80, 60, 60, 50, 80, 80}, {80, 20, 80, 50, 80, 40, 80}, new byte[7]};
		// Three identical starting labels, one for each of the three bonus rows. Those rows
		// stay null until filled.
		labels = new String[]{"\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863"};
		screenId = 0;
		busy3 = false;
		images = new Image[10];
		keyAction = 0;
		selectedIndex = 0;
		pageIndex = 0;
		columnIndex = 0;
		confirmPending = false;
		confirming = false;
		commandSubmenuOpen = false;
		choice = 0;
		confirmIndex = 0;
		category = 0;
		cursorX = 0;
		costIndex = 0;
		statusText = "";
		messageText = null;
		hintText = null;
		footerText = "www.studio.example/forum";
		musicPlayer = null;
		volumeControl = null;
		currentTrack = 0;
		volumeLevel = 1;
		musicEnabled = false;
		settingsRow = 0;
		menuState = 0;
		menuItemCount = 5;
		digitSpacing = 8;
		selectedCount = 0;
		selectedGeneral = false;
		actionType = 0;
		listGeneralIds = new short[10];
		itemCount = 0;
		isCommanderMode = false;
		pageCount = 0;
		listPage = 0;
		active = false;
		amountEditing = false;
		choosingAllocRow = true;
		amountIndex = 0;
		amountBuf = new byte[4];
		amount = 0;
		allocRow = 0;
		allocDigits = new byte[10][4];
		allocRowPrevValue = 0;
		awaitingConfirm = false;
		transportAmounts = new short[3];
		amountLimits = new short[3];
		goldReward = 0;
		memberListOpen = false;
		choosingExchangeKind = false;
		exchangeYield = 0;
		loadFromTitle = false;
		activeSlot = 0;
		deploymentDone = false;
		deploySlotReady = false;
		deploySteps = 0;
		mapScrollX = 0;
		mapScrollY = 0;
		actorCol = 0;
		actorRow = 0;
		selectedFromX = 0;
		selectedFromY = 0;
		savedScrollCol = 0;
		savedScrollRow = 0;
		mapCursorCol = 3;
		mapCursorRow = 3;
		movingUnit = false;
		scoutOrderActive = false;
		planOrderActive = false;
		awaitingAttack = false;
		commandBarOpen = false;
		choosingPlan = false;
		choosingUnit = false;
		inSubmenu = false;
		generalCardShown = false;
		cardIndex = 0;
		planCount = 16;
		cycleIndex = 0;
		planResultShown = false;
		choosingRetreatCity = false;
		comboCountBeforeMove = 0;
		moveStepTaken = false;
		entryPromptOpen = false;
		healPromptOpen = false;
		mapResultCode = 0;
		retreatingAll = false;
		siegeLayout = false;
		boardScrollX = 0;
		moveArrowX = 0;
		moveArrowY = 0;
		moveArrowTargetX = 0;
		moveArrowTargetY = 0;
		actionState = 1;
		formationChoice = 0;
		battleEventShown = false;
		moveArrowActive = false;
		blastCharging = false;
		awayBlastCharging = false;
		moveArrowDirection = 0;
		duelOnDismiss = false;
		tacticCardsOpen = false;
		terrainTile = 0;
		duelPhase = 0;
		animStep = 1;
		frame = 0;
		duelCommand = 0;
		enemyDuelCommand = 0;
		choosingDuelCommand = true;
		enemyTurnCount = 0;
		duelOutcome = 0;
		knockoutFrameCount = 0;
		knockoutDrawSlot = 0;
		battleMessage = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
		// This one starts at -1, unlike the other indexes, which start at 0.
		awardedItem = -1;
		shopFromBattle = false;
		battleY = 210;
		skipEpilogue = false;
		scoreShown = false;
		loadingBarX = 1;
		firstCallDone = false;
		keyRepeating = false;
		loginRow = 0;
		// Command type 4 is Command.OK and type 7 is Command.EXIT, not Command.BACK. Both have
		// priority 1.
		okCommand = new Command("\u786e\u5b9a", 4, 1);
		backCommand = new Command("\u8fd4\u56de", 7, 1);
		// Constraint 0 is TextField.ANY. The name field takes at most 4 characters, the user field
		// 30 and the password field 10.
		nameField = new TextField("\u6b66\u5c06\u540d", "", 4, 0);
		userField = new TextField("\u7528\u6237:", "", 30, 0);
		// 65536 is the TextField.PASSWORD flag, which masks the typed characters.
		passwordField = new TextField("\u53e3\u4ee4:", "", 10, 65536);
		userName = "";
		cachedPassword = "";
		validationState = 0;
		customStats = new byte[3][7];
		createRow = 0;
		createColumn = 0;
		editingStats = false;
		avatarEditing = false;
		generalName = "";
		customMenuRow = 0;
		customMode = false;
		networkBusy = false;
		savedIndex = 0;
		platformName = "";
		errorCode = 0;
		closeRequested = false;
		hasAutoSave = false;
		confirmSyncDialog = false;
		isMemberLoggedIn = false;
		isLoginFailed = false;
		proxySelect = 0;
		fullScreenText = "";
		// The worker gets this canvas before midlet and platformName are assigned. Anything it
		// reads from them during its own construction still sees null and "".
		httpClient = new HttpDownloader(this);
		bonus = new byte[3][];
		setFullScreenMode(true);
		// The size is fixed at 240x320 instead of being read from getWidth()/getHeight() after the
		// switch to full screen. The button rectangles and battleY of 210 depend on these
		// numbers.
		screenWidth = 240;
		screenHeight = 320;
		this.app = midlet;
		// System.getProperty returns null when the property is undefined, so platformName can end
		// up null here, replacing the "" set earlier.
		platformName = System.getProperty("microedition.platform");
	}

	/**
	 * Drops only the ten entries of images; cursorImage, messageBannerImage and the other single Image
	 * fields keep their references. The bound of 10 has to match the array length set in the
	 * constructor.
	 */
	private final void releaseImages() {
		for (int i = 0; i < 10; i++) {
			images[i] = null;
		}
		// A hint to the VM only. Memory comes back just for images that nothing else still
		// references.
		System.gc();
	}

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
			memberListOpen = false;
			selectedGeneral = false;

			break;
		case 6:
			releaseImages();
			commandSubmenuOpen = false;
			pageIndex = 0;
			columnIndex = 0;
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
			for (byte idx = 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			break;
		case 9:
			for (byte idx = 0; idx < 3; idx++) {
				transportAmounts[idx] = 0;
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
			for (byte idx = 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			goldReward = 0;
			break;
		case 13:
			releaseImages();
			break;
		case 14:
			for (byte idx = 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			releaseImages();
			warFood = 0;
			warGold = 0;
			break;
		case 15:
			releaseImages();
			break;
		case 16:
			releaseImages();
			for (byte idx = 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			shopFromBattle = false;
			break;
		case 17:
			releaseImages();
			category = 0;
			shopFromBattle = false;
			break;
		case 19:
			releaseImages();
			break;
		case 20:
			releaseImages();
			break;
		case 21:
			releaseImages();
			siegeLayout = false;
			break;
		case 22:
			releaseImages();
			duelPhase = 0;
			animStep = 1;
			frame = 0;
			duelCommand = 0;
			enemyDuelCommand = 0;
			choosingDuelCommand = true;
			enemyTurnCount = 0;
			playerSideResult = false;
			duelOutcome = 0;
			knockoutFrameCount = 0;
			knockoutDrawSlot = 0;
			recruitOffered = false;
			awardedItem = -1;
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
			// The title's custom-general lists show pickList; any way back here makes the next
			// general list the city's again.
			battle.listCityGenerals = true;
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
			// currentTrack 0 plays track 1 without stopping first. Otherwise music restarts only
			// when currentTrack differs from this screen's track, so staying on the same track does
			// not restart it.
			if (musicEnabled) {
				if (currentTrack == 0) {
					playMusic(1);
					break;
				}
				if (currentTrack != 1) {
					stopMusic();
					playMusic(1);
				}
			}
			break;
		case 4:
			images[0] = loadImage(1);
			images[1] = loadImage(2);
			updateStatusText();
			if (musicEnabled) {
				if (currentTrack == 0) {
					playMusic(1);
					break;
				}
				if (currentTrack != 2) {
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
			if (battle.generalCount[battle.targetCity] > 0) {
				images[0] = loadImage(15);
				images[1] = createAvatar(battle.cityGenerals[battle.targetCity][0]);
				images[2] = images[1];
				if (buttonsImage == null) {
					buttonsImage = loadImage(14);
				}
				break;
			}
			images[1] = createAvatar((short) 0);
			selectedGeneral = true;
			statusText = "城市基本信息";
			choice = 1;
			break;
		case 6:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (headerImage == null) {
				headerImage = loadImage(303);
			}
			images[0] = createAvatar(battle.governors[battle.currentCity]);
			images[1] = loadImage(10);
			images[2] = loadImage(12);
			images[3] = loadImage(307);
			images[4] = loadImage(15);
			if (musicEnabled) {
				if (currentTrack == 0) {
					playMusic(1);
					break;
				}
				if (currentTrack != 2) {
					stopMusic();
					playMusic(2);
				}
			}
			break;
		case 7:
			images[0] = loadImage(13);
			if (battle.listCityGenerals) {
				listGeneralIds = battle.cityGenerals[battle.rosterCity];
				itemCount = battle.generalCount[battle.rosterCity];
			} else {
				if (battle.pendingCommand == 3 && battle.scriptStep == 5) {
					isCommanderMode = true;
					listGeneralIds = battle.selectedGenerals;
					itemCount = battle.selectedGeneralCount;
				} else {
					listGeneralIds = battle.pickList;
					itemCount = battle.pickListCount;
				}
			}
			// Ceiling of itemCount / 10 with ten rows per page: 23 items give 3 pages, 10 give 1.
			// With 0 items, -1 / 10 truncates to 0, so there is still 1 page.
			pageCount = (byte) ((itemCount - 1) / 10 + 1);
			listPage = 0;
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
			choosingAllocRow = true;
			amountIndex = 0;
			amount = 0;
			allocRow = 0;
			allocRowPrevValue = 0;
			for (byte idx = 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			statusText = "征100兵 需 20金";
			pageCount = (byte) ((battle.generalCount[battle.currentCity] - 1) / 10 + 1);
			listPage = 0;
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
			statusText = ("城内金子:" + battle.gold[battle.currentCity] + "粮食: "
					+ battle.food[battle.currentCity] + "宝:" + battle.treasures[battle.currentCity]);
			// Caps each amount so the target's total stays within 9999 (gold, food) or 99 (third
			// value). Active 6000 + target 5000 = 11000 > 9999, so the amount becomes 9999 - 5000
			// = 4999.
			amountLimits[0] = (battle.gold[battle.currentCity]
					+ battle.gold[battle.targetCity] <= 9999)
							? battle.gold[battle.currentCity]
							: (short) (9999 - battle.gold[battle.targetCity]);
			amountLimits[1] = (battle.food[battle.currentCity]
					+ battle.food[battle.targetCity] <= 9999)
							? battle.food[battle.currentCity]
							: (short) (9999 - battle.food[battle.targetCity]);
			amountLimits[2] = (battle.treasures[battle.currentCity]
					+ battle.treasures[battle.targetCity] <= 99)
							? battle.treasures[battle.currentCity]
							: (short) (99 - battle.treasures[battle.targetCity]);
			break;
		case 10:
			if (headerImage == null) {
				headerImage = loadImage(303);
			}
			images[0] = createAvatar(battle.resultPortrait);
			statusText = "执行结果";
			break;
		case 11:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (headerImage == null) {
				headerImage = loadImage(303);
			}
			images[0] = createAvatar(battle.actingGeneral);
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
			images[4] = createAvatar(battle.actingGeneral);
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
			images[1] = createAvatar(battle.actingGeneral);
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
			amountLimits[0] = battle.gold[battle.currentCity];
			amountLimits[1] = battle.food[battle.currentCity];
			statusText = ("城内金子:" + amountLimits[0] + "粮食: " + amountLimits[1]);
			break;
		case 15:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			short bonusId = battle.generalIds[battle.rulers[battle.allianceChoices[0]]];
			images[0] = createAvatar(bonusId);
			statusText = "请选择势力进行操作";
			break;
		case 16:
			for (byte idx = 0; idx < 4; idx++) {
				amountBuf[idx] = 0;
			}
			choosingExchangeKind = true;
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
			if (shopFromBattle) {
				// x * 4 / 3 is written as (x << 2) / 3. With playerGold 3000 and playerFood
				// 6000: 4000 + 6000 > 9999, so the amount becomes (9999 - 6000) * 3 / 4 = 2999.
				amountLimits[0] = ((battle.playerGold << 2) / 3
						+ battle.playerFood <= 9999)
								? battle.playerGold
								: (short) ((9999 - battle.playerFood) * 3 / 4);

				// Shift binds looser than minus, so the fallback is (9999 - playerGold) * 4 / 3.
				// With playerFood 8000 and playerGold 4000: 6000 + 4000 > 9999, giving 5999 * 4
				// / 3 = 7998.
				amountLimits[1] = (battle.playerFood * 3 / 4
						+ battle.playerGold <= 9999)
								? battle.playerFood
								: (short) ((9999 - battle.playerGold << 2) / 3);
				break;
			}
			amountLimits[0] = ((battle.gold[battle.currentCity] << 2) / 3
					+ battle.food[battle.currentCity] <= 9999) ? battle.gold[battle.currentCity]
							: (short) ((9999
									- battle.food[battle.currentCity]) * 3 / 4);
			amountLimits[1] = (battle.food[battle.currentCity] * 3 / 4
					+ battle.gold[battle.currentCity] <= 9999) ? battle.food[battle.currentCity]
							: (short) ((9999
									- battle.gold[battle.currentCity] << 2)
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
			} else if (messageBannerImage == null) {
				messageBannerImage = loadImage(20);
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
			if (musicEnabled) {
				if (currentTrack == 0) {
					playMusic(1);
					break;
				}
				if (currentTrack != 3) {
					stopMusic();
					playMusic(3);
				}
			}
			break;
		case 21:
			formationChoice = 0;
			byte mode = battle.battleTerrain;
			byte rank = 0;

			// Maps battleTerrain to terrainTile. Modes not listed keep rank 0. Only rank 3 loads the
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
			terrainTile = rank;
			images[0] = loadImage(98);
			if (terrainTile == 3) {
				images[8] = loadImage(306);
				siegeLayout = true;
			}
			images[9] = loadImage(56);
			images[4] = loadImage(63);
			images[2] = loadImage(58);
			images[1] = loadImage(305);
			images[5] = createAvatar(actorId);
			images[6] = createAvatar(defender);

			break;
		case 22:
			images[0] = loadImage(59);
			images[1] = loadImage(60);
			images[2] = loadImage(304);
			images[3] = createAvatar(actorId);
			break;
		case 23:
			// These battle calls run in this order before anything is drawn for screen 23.
			battle.scoreAgriculture();
			battle.scoreCommerce();
			battle.scoreDisasterPrevention();
			battle.scorePopulation();
			battle.scorePublicOrder();
			battle.scoreSoldiers();
			battle.scoreLoyalty();
			battle.scoreExperience();
			battle.scoreIntelligence();
			battle.scoreTreasures();
			// unificationScore is taken from score before mode 2 overwrites score, so this line must stay
			// first.
			battle.unificationScore = battle.score / 10;
			if (battle.mode == 2) {
				battle.score = battle.actionCode * 3 / 2;
			}
			images[1] = loadImage(11);
			if (battle.actionCode == 1) {
				images[0] = loadImage(132);
				statusText = battle.names[battle.rulers[battle.playerIndex]]
						+ GameText.endingTexts[battle.actionCode];
				skipEpilogue = true;
				break;
			}
			images[0] = loadImage(131);
			statusText = battle.names[battle.rulers[battle.playerIndex]]
					+ GameText.endingTexts[battle.actionCode];
			epilogueIndex = battle.rank;
			break;
		case 24:
			if (titleImage == null) {
				titleImage = loadImage(90);
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			statusText = "系统环境设置";
			if (musicEnabled) {
				// settingValues[0] mirrors musicEnabled: 0 when it is on, 1 when it is off.
				settingValues[0] = 0;
				break;
			}
			settingValues[0] = 1;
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
			battle.loadLogin();
			// Fills in the stored login only when storedUserName is set. The failure flag is cleared
			// either way.
			if (battle.storedUserName != null) {
				isMemberLoggedIn = true;
				userName = battle.storedUserName;
				cachedPassword = battle.storedPassword;
			}
			isLoginFailed = false;
			break;
		case 27:
			if (backgroundImage == null) {
				backgroundImage = loadImage(302);
			}
			images[0] = loadImage(310);
			images[1] = loadAvatar(avatarChoices[columnPortraits[0]]);
			generalName = "";
			selectedIndex = 0;
			createColumn = 0;
			createRow = 0;
			editingStats = false;
			avatarEditing = false;
			for (byte idx = 0; idx < 3; idx++) {
				// Copies the 3 x 7 defaults row by row into customStats, so edits on this
				// screen leave defaultCustomStats unchanged.
				System.arraycopy(defaultCustomStats[idx], 0, customStats[idx], 0, 7);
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
	 * Keeps the view centred three cells left of playerArmyX[0], clamped to 0..16. For example,
	 * playerArmyX 2 gives 0 and playerArmyX 25 gives 16.
	 */
	public final void initCenterPos() {
		String s = "call initCenterPos()";

		mapScrollX = (byte) (battle.playerArmyX[0] - 3);
		if (mapScrollX < 0) {
			mapScrollX = 0;
			return;
		}
		if (mapScrollX > 16) {
			mapScrollX = 16;
		}
	}

	public final void resetBattleMapView() {
		String s = "call resetBattleMapView()";

		movingUnit = false;
		scoutOrderActive = false;
		planOrderActive = false;
		awaitingAttack = false;
		commandBarOpen = false;
		choosingPlan = false;
		choosingUnit = false;
		inSubmenu = false;
		generalCardShown = false;
		deploymentDone = false;
		choosingRetreatCity = false;
		deploySlotReady = false;
		deploySteps = 0;
		mapScrollX = 0;
		mapScrollY = 0;
		actorCol = 0;
		actorRow = 0;
		// Troop bounds reset to 3, not 0.
		mapCursorCol = 3;
		mapCursorRow = 3;
		moveArrowTargetX = 0;
		moveArrowTargetY = 0;
		confirmIndex = 0;
		cardIndex = 0;
		comboCountBeforeMove = 0;
		moveStepTaken = false;
		entryPromptOpen = false;
		healPromptOpen = false;
		mapResultCode = 0;
		retreatingAll = false;
		siegeLayout = false;
		activeSlot = 0;
	}

	/**
	 * Resets fewer fields than resetBattleMapView(), and sets choosingUnit to true where resetBattleMapView()
	 * sets it to false.
	 */
	public final void resumeUnitSelection() {

		movingUnit = false;
		scoutOrderActive = false;
		planOrderActive = false;
		awaitingAttack = false;
		commandBarOpen = false;
		choosingPlan = false;
		choosingUnit = true;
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
		g.drawRegion(buttonsImage, 58, 0, 29, 17, 0, 130, 90, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawString(battle.names[battle.actingGeneral], 135, 120, Graphics.TOP | Graphics.LEFT);
		// Both buttons read 27 x 15 frames from images[5]. Their frame offsets move in opposite
		// directions as selectedIndex changes.
		g.drawRegion(images[5], 0, 15 * selectedIndex, 27, 15, 0, 60, 165, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(images[5], 0, 75 - 15 * selectedIndex, 27, 15, 0, 150, 165, Graphics.TOP | Graphics.LEFT);
		if (amountEditing == true) {
			// 逐位绘制输入的数字，当前位高亮
			for (byte idx = 0; idx < 4; idx++) {
				if (amountIndex == idx) {
					g.setColor(16275794);
				} else {
					g.setColor(16777215);
				}
				// Digit idx is right-aligned at 130 - digitSpacing * idx, so idx 0 is the rightmost
				// digit and digitSpacing is the spacing between digits. The cursor below uses the
				// same spacing, shifted 7 px left.
				g.drawString(String.valueOf(amountBuf[idx]), 130 - digitSpacing * idx, 164,
						Graphics.TOP | Graphics.RIGHT);
			}
			g.drawImage(images[1], 123 - digitSpacing * amountIndex, 162, Graphics.TOP | Graphics.LEFT);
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
			drawConfirmButtons(g, choice);
		}
	}

	/**
	 * active false shows the amount-entry view. active true shows the per-general allocation list.
	 */
	private final void drawConscriptScreen(Graphics g) {

		int lineHeight = 2 + rowHeight;
		if (active == false) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(titleImage, screenWidth >> 1, 60, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(images[0], screenWidth >> 1, 83, Graphics.HCENTER | Graphics.TOP);
			drawStatus(g);
			drawTitle(g, GameText.actionNames[0][2]);
			g.setColor(16777215);
			g.drawString(String.valueOf(battle.gold[battle.currentCity]), 115, 84, Graphics.TOP | Graphics.LEFT);
			g.drawString(String.valueOf(
					battle.sumSoldiers(battle.cityGenerals[battle.currentCity], battle.generalCount[battle.currentCity])), 115,
					108, Graphics.TOP | Graphics.LEFT);
			g.drawString(String.valueOf(battle.reserveTroops[battle.currentCity]), 115, 133, Graphics.TOP | Graphics.LEFT);
			// The digit cursor sits 7 px left of its digit, matching the spacing of the digit loop
			// below.
			g.drawImage(images[1], 153 - digitSpacing * amountIndex, 151, Graphics.TOP | Graphics.LEFT);
			g.setColor(16776960);
			for (byte idx = 0; idx < 4; idx++) {
				g.drawString(String.valueOf(amountBuf[idx]), 160 - digitSpacing * idx, 153, Graphics.TOP | Graphics.RIGHT);
			}

			if (confirming == true) {
				drawConfirmButtons(g, choice);
			}
		} else {
			g.setColor(0);
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[2], 180, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(String.valueOf(amount), screenWidth - 15, screenHeight - 2,
					Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString("请分配后备兵", 90, screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
			drawTitle(g, GameText.actionNames[0][2]);
			g.drawImage(cursorImage, 35, 36 + lineHeight * allocRow, 0);
			// A single page uses a wider layout (x 45/110/186). Multiple pages use x 30/80/146.
			if (pageCount == 1) {
				for (byte idx = 0; idx < battle.generalCount[battle.currentCity]; idx++) {
					if (idx == allocRow) {
						if (amountEditing == true) {
							g.drawImage(images[1], 188 - digitSpacing * amountIndex, 28 + lineHeight * idx,
									Graphics.TOP | Graphics.LEFT);
						}
						g.setColor(16275794);
					} else {
						g.setColor(0);
					}
					g.drawString(battle.names[battle.cityGenerals[battle.currentCity][idx]], 45, 30 + lineHeight * idx,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(GameText.armyTypes[battle.troopTypes[battle.cityGenerals[battle.currentCity][idx]]], 110,
							30 + lineHeight * idx, Graphics.TOP | Graphics.LEFT);
					for (byte col = 0; col < 4; col++) {
						g.drawString(String.valueOf(allocDigits[idx][col]), 186 - digitSpacing * col, 30 + lineHeight * idx,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setColor(0);
				g.drawString("决定", 45, 30 + lineHeight * battle.generalCount[battle.currentCity], Graphics.TOP | Graphics.LEFT);
			} else {
				// 每页显示10行
				if (listPage < pageCount - 1) {
					// allocRow is the row within the page, so the absolute index is allocRow +
					// listPage * 10. For example, row 3 on page 2 (listPage 1) is member 13.
					for (byte idx = (byte) (listPage * 10); idx < (listPage + 1) * 10; idx++) {
						int row = idx % 10;
						if (idx == allocRow + listPage * 10) {
							if (amountEditing == true) {
								g.drawImage(images[1], 145 - digitSpacing * amountIndex, 24 + lineHeight * row,
										Graphics.TOP | Graphics.LEFT);
							}
							g.setColor(16275794);
						} else {
							g.setColor(0);
						}
						g.drawString(battle.names[battle.cityGenerals[battle.currentCity][idx]], 30, 30 + lineHeight * row,
								Graphics.TOP | Graphics.LEFT);
						g.drawString(GameText.armyTypes[battle.troopTypes[battle.cityGenerals[battle.currentCity][idx]]], 80,
								30 + lineHeight * row, Graphics.TOP | Graphics.LEFT);
						for (byte col = 0; col < 4; col++) {
							g.drawString(String.valueOf(allocDigits[idx][col]), 146 - digitSpacing * col, 30 + lineHeight * row,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				} else if (listPage == pageCount - 1) {
					// Only the last page stops at generalCount instead of a full ten rows.
					for (byte idx = (byte) (listPage * 10); idx < battle.generalCount[battle.currentCity]; idx++) {
						int row = idx % 10;
						if (idx == allocRow + listPage * 10) {
							if (amountEditing == true) {
								g.drawImage(images[1], 145 - digitSpacing * amountIndex, 24 + lineHeight * row,
										Graphics.TOP | Graphics.LEFT);
							}
							g.setColor(16275794);
						} else {
							g.setColor(0);
						}
						g.drawString(battle.names[battle.cityGenerals[battle.currentCity][idx]], 30, 30 + lineHeight * row,
								Graphics.TOP | Graphics.LEFT);
						g.drawString(GameText.armyTypes[battle.troopTypes[battle.cityGenerals[battle.currentCity][idx]]], 80,
								30 + lineHeight * row, Graphics.TOP | Graphics.LEFT);
						for (byte col = 0; col < 4; col++) {
							g.drawString(String.valueOf(allocDigits[idx][col]), 146 - digitSpacing * col, 30 + lineHeight * row,
									Graphics.TOP | Graphics.LEFT);
						}
					}
					g.setColor(0);
					g.drawString("决定", 30, 30 + lineHeight * (battle.generalCount[battle.currentCity] % 10),
							Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(16777215);
				// The page counter is shown 1-based.
				g.drawString(new StringBuffer().append(listPage + 1).append("/").append(pageCount).toString(),
						screenWidth >> 1, screenHeight - 32, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(cursorImage, 140, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
				// Transform 2 mirrors the cursor region, making it the opposite-pointing page
				// arrow.
				g.drawRegion(cursorImage, 0, 0, 6, 8, 2, 100, screenHeight - 30, Graphics.TOP | Graphics.RIGHT);
			}
		}
		if (confirming == true) {
			drawConfirmButtons(g, choice);
		}
	}

    /**
     * Draws the command, troop, trade, buy, general-info and archive menus from the state held in
     * battle. Anchors 17, 20 and 24 are TOP|HCENTER, TOP|LEFT and TOP|RIGHT.
     */
    /**
     * Entries are packed 0xRRGGBB values, as Graphics.setColor takes them.
     */

    private final void drawGeneralListScreen(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.drawImage(images[0], 0, 0, 20);
        // Rows are spaced 2 px more than the text height. A rowHeight of 16 gives rows 18 px
        // apart.
        int rowStep = rowHeight + 2;
        if (this.pageCount == 1) {
            byte row;
            for (row = 0; row < this.itemCount; row++) {
                // Units flagged in generalMarked are drawn in the highlight red, and all others in
                // white.
                if (this.battle.generalMarked[this.listGeneralIds[row]]) {
                    graphics.setColor(0xF85952);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(this.battle.names[this.listGeneralIds[row]], 8, 22 + rowStep * row, 20);
                graphics.drawString(String.valueOf(this.battle.energy[this.listGeneralIds[row]]), 64, 22 + rowStep * row, 17);
                graphics.drawString(String.valueOf(this.battle.force[this.listGeneralIds[row]]), 91, 22 + rowStep * row, 17);
                graphics.drawString(String.valueOf(this.battle.intelligence[this.listGeneralIds[row]]), 118, 22 + rowStep * row, 17);
                graphics.drawString(String.valueOf(this.battle.healBonus[this.listGeneralIds[row]]), 147, 22 + rowStep * row, 17);
                graphics.drawString(String.valueOf(this.battle.agilities[this.listGeneralIds[row]]), 176, 22 + rowStep * row, 17);
                graphics.drawString(String.valueOf(this.battle.charisma[this.listGeneralIds[row]]), 205, 22 + rowStep * row, 17);
                // Values above 99 are shown as "--", which keeps the column two characters wide.
                if (this.battle.loyalty[this.listGeneralIds[row]] > 99) {
                    graphics.drawString("--", 229, 22 + rowStep * row, 17);
                } else {
                    graphics.drawString(String.valueOf(this.battle.loyalty[this.listGeneralIds[row]]), 229, 22 + rowStep * row, 17);
                }
            }
            graphics.setColor(0xffffff);
            // After the loop, row equals itemCount, so this entry follows the last unit row.
            graphics.drawString("决定", 8, rowStep * (row + 1), 20);
        } else {
            // Paged list, ten rows per page
            if (this.listPage < this.pageCount - 1) {
                // row indexes listGeneralIds across the whole list, while rowOnPage places it on
                // screen. On page 1 (listPage 1), rows 10 to 19 land in screen slots 0 to 9.
                for (byte row = (byte)(this.listPage * 10); row < (this.listPage + 1) * 10; row++) {
                    if (this.battle.generalMarked[this.listGeneralIds[row]]) {
                        graphics.setColor(0xF85952);
                    } else {
                        graphics.setColor(0xffffff);
                    }
                    int rowOnPage = row % 10;
                    graphics.drawString(this.battle.names[this.listGeneralIds[row]], 8, 22 + rowStep * rowOnPage, 20);
                    graphics.drawString(String.valueOf(this.battle.energy[this.listGeneralIds[row]]), 64, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.force[this.listGeneralIds[row]]), 91, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.intelligence[this.listGeneralIds[row]]), 118, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.healBonus[this.listGeneralIds[row]]), 147, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.agilities[this.listGeneralIds[row]]), 176, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.charisma[this.listGeneralIds[row]]), 205, 22 + rowStep * rowOnPage, 17);
                    if (this.battle.loyalty[this.listGeneralIds[row]] > 99) {
                        graphics.drawString("--", 229, 22 + rowStep * rowOnPage, 17);
                    } else {
                        graphics.drawString(String.valueOf(this.battle.loyalty[this.listGeneralIds[row]]), 229, 22 + rowStep * rowOnPage, 17);
                    }
                }
            } else if (this.listPage == this.pageCount - 1) {
                // The last page runs only up to itemCount, so it may hold fewer than ten rows. The
                // "决定" entry follows it.
                for (byte row = (byte)(this.listPage * 10); row < this.itemCount; row++) {
                    if (this.battle.generalMarked[this.listGeneralIds[row]]) {
                        graphics.setColor(0xF85952);
                    } else {
                        graphics.setColor(0xffffff);
                    }
                    int rowOnPage = row % 10;
                    graphics.drawString(this.battle.names[this.listGeneralIds[row]], 8, 22 + rowStep * rowOnPage, 20);
                    graphics.drawString(String.valueOf(this.battle.energy[this.listGeneralIds[row]]), 64, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.force[this.listGeneralIds[row]]), 91, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.intelligence[this.listGeneralIds[row]]), 118, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.healBonus[this.listGeneralIds[row]]), 147, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.agilities[this.listGeneralIds[row]]), 176, 22 + rowStep * rowOnPage, 17);
                    graphics.drawString(String.valueOf(this.battle.charisma[this.listGeneralIds[row]]), 205, 22 + rowStep * rowOnPage, 17);
                    if (this.battle.loyalty[this.listGeneralIds[row]] > 99) {
                        graphics.drawString("--", 229, 22 + rowStep * rowOnPage, 17);
                    } else {
                        graphics.drawString(String.valueOf(this.battle.loyalty[this.listGeneralIds[row]]), 229, 22 + rowStep * rowOnPage, 17);
                    }
                }
                graphics.setColor(0xffffff);
                // itemCount % 10 is the slot after the last unit on this page. With 23 units, the
                // entry sits in slot 3 of page 2.
                graphics.drawString("决定", 8, 22 + rowStep * (this.itemCount % 10), 20);
            }
            graphics.setColor(0xffffff);
            // The page indicator reads like "2/3", centred on the screen.
            graphics.drawString(new StringBuffer().append(this.listPage + 1).append("/").append(this.pageCount).toString(), this.screenWidth >> 1, 176, 17);
            graphics.drawImage(this.cursorImage, 104, 177, 20);
            // Transform 2 is Sprite.TRANS_MIRROR. The same 6x8 cursor cell, flipped and anchored
            // TOP|RIGHT at x 76, becomes the left page arrow opposite the right arrow at 104.
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 2, 76, 177, 24);
        }
        // Anchor 0 is treated as TOP|LEFT. The cursor follows selectedIndex as an on-screen row,
        // not as a list index.
        graphics.drawImage(this.cursorImage, 12, 27 + rowStep * this.selectedIndex, 0);
        // Order matters here. Commander mode wins over any pendingCommand value. Since && binds tighter
        // than ||, pendingCommand 3 counts only with scriptStep 3, and pendingCommand 1 only with scriptStep 2.
        if (isCommanderMode) {
            this.statusText = "请任命军队主将";
        } else if (this.battle.pendingCommand == 3 && this.battle.scriptStep == 3 || this.battle.pendingCommand == 9 || this.battle.pendingCommand == 100 || this.battle.pendingCommand == 1 && this.battle.scriptStep == 2) {
            this.statusText = "请任命新太守";
        } else if (this.battle.pendingCommand == 7) {
            this.statusText = GameText.selectRecruitMessage;
        } else if (this.battle.pendingCommand == 20) {
            this.statusText = "请选择离间的武将";
        } else if (this.battle.pendingCommand == 21) {
            this.statusText = "请选择要招揽武将";
        } else if (this.battle.pendingCommand == 22) {
            this.statusText = GameText.selectHeirMessage;
        } else if (this.battle.pendingCommand == 112) {
            this.statusText = GameText.createGeneralMessage;
        } else if (this.battle.pendingCommand == 111) {
            this.statusText = GameText.appointRulerMessage;
        } else if (this.battle.pendingCommand == 113) {
            this.statusText = GameText.deleteGeneralMessage;
        } else {
            this.statusText = "选择执行武将";
        }
        this.drawStatus(graphics);
        // The button and message overlays are drawn last so they sit on top of the list.
        if (confirming) {
            drawConfirmButtons(graphics, choice);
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
    private final void drawConfirmButtons(Graphics graphics, byte page) {
        if (buttonsImage == null) {
            buttonsImage = loadImage(14);
        }
        if (cursorImage == null) {
            cursorImage = loadImage(109);
        }
        graphics.drawImage(cursorImage, 72 + page * 45, 264, 0);
        graphics.drawRegion(buttonsImage, 0, 0, 29, 17, 0, 80, 260, 20);
        graphics.drawRegion(buttonsImage, 29, 0, 29, 17, 0, 125, 260, 20);
    }

    private final void drawCommandResultScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(headerImage, screenWidth >> 1, 35, 17);
        graphics.drawImage(images[0], screenWidth >> 1, 60, 17);
        graphics.setColor(0x0);
        graphics.drawRect(93, 60, images[0].getWidth(), images[0].getHeight());
        graphics.setColor(0xffffff);
        drawWrappedText(graphics, battle.resultText, 35, 188, 185, 100);
        drawStatus(graphics);
        drawTitle(graphics, "执行指令");
    }

    private final void drawTransportScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
        graphics.setColor(0xffff00);
        // selectedIndex 0 to 2 picks the row being edited, so only the other two rows show their
        // transportAmounts values. Any other index shows all three.
        if (selectedIndex == 0) {
            graphics.drawRegion(this.images[2], 0, 0, 27, 15, 0, 80, 96, 17);
            graphics.drawRegion(this.images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            graphics.drawRegion(this.images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            graphics.drawString(String.valueOf(this.transportAmounts[1]), 140, 121, 17);
            graphics.drawString(String.valueOf(this.transportAmounts[2]), 140, 146, 17);
        } else if (this.selectedIndex == 1) {
            graphics.drawRegion(this.images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            graphics.drawRegion(this.images[2], 0, 30, 27, 15, 0, 80, 121, 17);
            graphics.drawRegion(this.images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            graphics.drawString(String.valueOf(this.transportAmounts[0]), 140, 96, 17);
            graphics.drawString(String.valueOf(this.transportAmounts[2]), 140, 146, 17);
        } else if (this.selectedIndex == 2) {
            graphics.drawRegion(this.images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            graphics.drawRegion(this.images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            graphics.drawRegion(this.images[2], 0, 60, 27, 15, 0, 80, 146, 17);
            graphics.drawString(String.valueOf(this.transportAmounts[0]), 140, 96, 17);
            graphics.drawString(String.valueOf(this.transportAmounts[1]), 140, 121, 17);
        } else {
            graphics.drawRegion(this.images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            graphics.drawRegion(this.images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            graphics.drawRegion(this.images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            graphics.drawString(String.valueOf(this.transportAmounts[0]), 140, 96, 17);
            graphics.drawString(String.valueOf(this.transportAmounts[1]), 140, 121, 17);
            graphics.drawString(String.valueOf(this.transportAmounts[2]), 140, 146, 17);
        }
        // Amount digits are drawn right to left. Slot 0 sits at x 145, and each further slot sits
        // digitSpacing pixels to its left. The edit cursor sits 2 px right of its digit.
        if (!confirming) {
            for (byte slot = 0; slot < 4; slot++) {
                if (amountIndex == slot && amountEditing) {
                    graphics.setColor(0xF85952);
                } else {
                    graphics.setColor(0xffffff);
                }
                // The edited row follows selectedIndex at 25 px per row (96, 121 or 146), matching
                // the three panel rows drawn above.
                graphics.drawString(String.valueOf(amountBuf[slot]), 145 - digitSpacing * slot, 96 + selectedIndex * 25, 20);
            }
            if (amountEditing) {
                graphics.drawImage(images[1], 147 - digitSpacing * amountIndex, 92 + selectedIndex * 25, 20);
            }
        }
        drawTitle(graphics, GameText.actionNames[0][3]);
        drawStatus(graphics);
        // The warning shows over the form when every amount is empty.
        if (awaitingConfirm) {
            drawMessage(graphics, "输送数量不能全为空!");
        }
        if (confirming) {
            drawConfirmButtons(graphics, choice);
        }
    }

    private final void drawIntelScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(headerImage, screenWidth >> 1, 35, 17);
        // The general-info screen has three modes. With selectedGeneral set, it shows the unit
        // summary without group and leader names. With memberListOpen set, it shows one general per
        // page. Otherwise it shows the full summary with a button row.
        if (selectedGeneral) {
            graphics.drawImage(images[3], screenWidth >> 1, 45, 17);
            graphics.drawImage(images[1], 138, 82, 20);
            graphics.setColor(0x0);
            graphics.drawRect(138, 82, images[1].getWidth(), images[1].getHeight());
            drawTitle(graphics, GameText.actionNames[3][3]);
            graphics.setColor(0xffffff);
            graphics.drawString(battle.cityLabels[battle.targetCity], 100, 47, 17);
            graphics.drawString(String.valueOf(battle.publicOrder[battle.targetCity]), 99, 135, 17);
            // Both values are shown truncated: 12345 population shows 12, and a score of 250 shows
            // 2.
            int thousands = battle.population[battle.targetCity] / 1000;
            int hundreds = battle.cityTroops[battle.targetCity] / 100;
            graphics.drawString(String.valueOf(thousands), 80, 165, 17);
            graphics.drawString(String.valueOf(battle.generalCount[battle.targetCity]), 128, 165, 17);
            graphics.drawString(String.valueOf(hundreds), 180, 165, 17);
            graphics.drawString(String.valueOf(battle.agriculture[battle.targetCity]), 80, 192, 17);
            graphics.drawString(String.valueOf(battle.commerce[battle.targetCity]), 128, 192, 17);
            graphics.drawString(String.valueOf(battle.disasterPrevention[battle.targetCity]), 180, 192, 17);
            graphics.drawString(String.valueOf(battle.gold[battle.targetCity]), 100, 220, 17);
            graphics.drawString(String.valueOf(battle.food[battle.targetCity]), 170, 220, 17);
        } else if (memberListOpen) {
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
            short general = battle.cityGenerals[battle.targetCity][selectedIndex];
            graphics.setColor(0xffffff);
            graphics.drawString(battle.names[general], 115, 54, 20);
            graphics.setColor(0xF85952);
            graphics.drawString(new StringBuffer().append("LV. ").append(battle.generalLevels[general]).toString(), 140, 75, 20);
            graphics.drawString(new StringBuffer().append("EXP：").append(battle.experience[general]).toString(), 120, 100, 20);
            graphics.drawString(String.valueOf(battle.force[general]), 85, 150, 20);
            graphics.drawString(String.valueOf(battle.intelligence[general]), 160, 150, 20);
            graphics.drawString(String.valueOf(battle.energy[general]), 85, 175, 20);
            graphics.drawString(String.valueOf(battle.healBonus[general]), 85, 125, 20);
            graphics.drawString(String.valueOf(battle.agilities[general]), 160, 125, 20);
            graphics.drawString(String.valueOf(battle.charisma[general]), 160, 175, 20);
            graphics.drawString(String.valueOf(battle.soldiers[general]), 85, 200, 20);
            graphics.drawString(String.valueOf(battle.loyalty[general]), 160, 200, 20);
            graphics.drawString(battle.weaponNames[battle.weapons[general]], 85, 228, 20);
            graphics.drawString(battle.weaponNames[battle.mounts[general]], 160, 228, 20);
            // This mode cuts its left button from x 87 of the panel strip, where the plain summary
            // uses x 58. The right button is shared.
            graphics.drawRegion(buttonsImage, 87, 0, 29, 17, 0, 72, 267, 0);
            graphics.drawRegion(buttonsImage, 29, 0, 29, 17, 0, 135, 267, 0);
            // choice 0 or 1 puts the cursor at x 60 or 123, left of the buttons at 72 and 135.
            graphics.drawImage(cursorImage, 60 + choice * 63, 271, 0);
        } else {
            graphics.drawImage(images[3], screenWidth >> 1, 45, 17);
            graphics.drawImage(images[1], 138, 82, 20);
            graphics.setColor(0x0);
            graphics.drawRect(138, 82, images[1].getWidth(), images[1].getHeight());
            drawTitle(graphics, GameText.actionNames[3][3]);
            graphics.setColor(0xffffff);
            graphics.drawString(battle.cityLabels[battle.targetCity], 100, 47, 17);
            graphics.drawString(battle.names[battle.cityOwners[battle.targetCity]], 100, 82, 17);
            graphics.drawString(battle.names[battle.governors[battle.targetCity]], 100, 109, 17);
            graphics.drawString(String.valueOf(battle.publicOrder[battle.targetCity]), 100, 135, 17);
            int thousands = battle.population[battle.targetCity] / 1000;
            int hundreds = battle.cityTroops[battle.targetCity] / 100;
            graphics.drawString(String.valueOf(thousands), 80, 165, 17);
            graphics.drawString(String.valueOf(battle.generalCount[battle.targetCity]), 128, 165, 17);
            graphics.drawString(String.valueOf(hundreds), 180, 165, 17);
            graphics.drawString(String.valueOf(battle.agriculture[battle.targetCity]), 80, 192, 17);
            graphics.drawString(String.valueOf(battle.commerce[battle.targetCity]), 128, 192, 17);
            graphics.drawString(String.valueOf(battle.disasterPrevention[battle.targetCity]), 180, 192, 17);
            graphics.drawString(String.valueOf(battle.gold[battle.targetCity]), 100, 220, 17);
            graphics.drawString(String.valueOf(battle.food[battle.targetCity]), 170, 220, 17);
            graphics.drawRegion(buttonsImage, 58, 0, 29, 17, 0, 72, 267, 0);
            graphics.drawRegion(buttonsImage, 29, 0, 29, 17, 0, 135, 267, 0);
            graphics.drawImage(cursorImage, 60 + choice * 63, 271, 0);
        }
        drawStatus(graphics);
    }

    private final void drawExchangeScreen(Graphics graphics) {
        // With choosingExchangeKind set, only the food/gold choice is shown. Otherwise, the amount entry
        // for the chosen side is shown.
        if (choosingExchangeKind) {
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
                exchangeYield = (amount << 2) / 3;
            } else {
                // Selling food for gold: 3/4 of the amount, so 100 gives 75. It truncates too: 10
                // gives 7, and 1 gives 0.
                exchangeYield = amount * 3 / 4;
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
            graphics.drawString(String.valueOf(exchangeYield), 158, 143, 20);
            for (byte digit = 0; digit < 4; digit++) {
                if (amountIndex == digit) {
                    graphics.setColor(0xF85952);
                } else {
                    graphics.setColor(0xffffff);
                }
                // Anchor 24 is TOP|RIGHT, so each digit ends at its x, and digits step left by
                // digitSpacing pixels.
                graphics.drawString(String.valueOf(amountBuf[digit]), 102 - digitSpacing * digit, 143, 24);
            }
            graphics.drawImage(images[1], 95 - digitSpacing * amountIndex, 141, 20);
            if (awaitingConfirm) {
                // Shown while awaitingConfirm is set, over the entry form.
                drawMessage(graphics, "购买数量不能为0!");
            }
            if (confirming) {
                drawConfirmButtons(graphics, choice);
            }
        }
        drawTitle(graphics, GameText.actionNames[4][0]);
        drawStatus(graphics);
    }

    private final void drawWeaponShopScreen(Graphics graphics) {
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
            byte weapon = shopItemAt(category, row);
            // Each row shows the item's name and its price from itemPrices. The highlighted row is
            // selectedIndex, from 0 to 3.
            graphics.drawString(new StringBuffer().append(battle.weaponNames[weapon]).append("  需金: ").append(battle.itemPrices[weapon]).toString(), 60, 100 + row * 20, 0);
        }
        if (confirming) {
            drawConfirmButtons(graphics, choice);
        }
    }

    /**
     * Picks entry index from one of four tables, chosen by kind (0 to 3). The table row comes from
     * the active unit's shopTier off the player's turn, and from battleShopTier[battleCity] on it. Any
     * other kind returns 0, which callers then use as an index.
     */
    private final byte shopItemAt(byte kind, byte index) {
        byte value = 0;
        byte slot;
        if (!shopFromBattle) {
            slot = battle.shopTier[battle.currentCity];
        } else {
            slot = battle.battleShopTier[battle.battleCity];
        }
        switch (kind) {
        case 0:
            value = battle.weaponStock[slot][index];
            break;
        case 1:
            value = battle.armourStock[slot][index];
            break;
        case 2:
            value = battle.horseStock[slot][index];
            break;
        case 3:
            value = battle.skillTable[slot][index];
            break;
        }
        return value;
    }

    private final void drawSaveLoadScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(titleImage, screenWidth >> 1, 60, 17);
        drawStatus(graphics);
        // pendingCommand 22 picks the first title of action group 5, and every other value picks the
        // second.
        if (battle.pendingCommand == 22) {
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
            drawConfirmButtons(graphics, choice);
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

	/**
	 * Also holds the player's formation choice, which is read when the battle armies are set up.
	 */

	/**
	 * Duel command index in a 3-wide grid: 0 to 2 attack, 3 recruit, 4 retreat, 5 surrender.
	 */

	/**
	 * 0 while it is the player's turn in the duel. Any other value hands the turn to the enemy
	 * side.
	 */

	/**
	 * Duel result state: 0 means no result, 1 a fighter died, 2 a recruit or surrender succeeded,
	 * 3 a retreat succeeded, and 100 an attempt failed.
	 */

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
					g.fillRect(53 + loadingBarX, 89, 5, 5);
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
								g.drawImage(messageBannerImage, screenWidth >> 1, 70, 17);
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
								// customMenuRow.
								g.drawImage(
									cursorImage,
									(screenWidth >> 1)
										- 2 * charWidth
										- 10,
									95 + rowHeight * customMenuRow,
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
											.rulers[j]],
										20,
										20 + 25 * j,
										20);
									g.drawString(
										"="
											+ battle.cityCounts[j],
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
									battle.generalIds[battle.rulers[selectedIndex]];
								g.drawString(
									battle.names[artifactIndex],
									172,
									63,
									20);
								g.setColor(0xf85952);
								g.drawString(
									"LV. "
										+ battle.generalLevels[artifactIndex],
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
										battle.charisma[artifactIndex]),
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
										battle.force[artifactIndex]),
									130,
									183,
									20);
								g.drawString(
									String.valueOf(
										battle.intelligence[artifactIndex]),
									180,
									183,
									20);

								g.drawString(
									String.valueOf(
										battle.soldiers[artifactIndex]),
									130,
									210,
									20);
								// The stored bonus is shown divided by 100 using integer division,
								// so 1250 is shown as 12.
								g.drawString(
									String.valueOf(
										battle
											.experience[artifactIndex]
											/ 100),
									180,
									210,
									20);

								g.drawString(
									battle.weaponNames
										[battle.weapons[artifactIndex]],
									130,
									238,
									20);
								g.drawString(
									battle.weaponNames
										[battle.mounts[artifactIndex]],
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
							// Loaded on first use. Screen 13 draws buttonsImage without loading it,
							// so this screen has to have run before it.
							if (buttonsImage == null)
								buttonsImage = loadImage(14);
							g.drawRegion(
								buttonsImage,
								0,
								0,
								29,
								17,
								0,
								118,
								270,
								20);
							g.drawRegion(
								buttonsImage,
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
					drawIntelScreen(g);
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
						String.valueOf(battle.commandsLeft),
						180,
						47,
						17);
					g.setColor(0xffffff);
					g.drawString(
						battle.cityLabels[battle.currentCity],
						100,
						47,
						17);
					g.drawString(
						battle.names[battle.rulers[battle.actingFaction]],
						100,
						82,
						17);
					g.drawString(
						battle.names[battle.governors[battle.currentCity]],
						100,
						109,
						17);
					g.drawString(
						String.valueOf(battle.publicOrder[battle.currentCity]),
						100,
						135,
						17);
					// Shown in thousands and hundreds, truncated. For example, 12345 is shown as
					// 12 and 12 respectively.
					int thousands = battle.population[battle.currentCity] / 1000;
					int hundreds =
						battle.cityTroops[battle.currentCity] / 100;
					g.drawString(String.valueOf(thousands), 80, 165, 17);
					g.drawString(
						String.valueOf(battle.generalCount[battle.currentCity]),
						128,
						165,
						17);
					g.drawString(String.valueOf(hundreds), 180, 165, 17);
					g.drawString(
						String.valueOf(battle.agriculture[battle.currentCity]),
						80,
						192,
						17);
					g.drawString(
						String.valueOf(battle.commerce[battle.currentCity]),
						128,
						192,
						17);
					g.drawString(
						String.valueOf(battle.disasterPrevention[battle.currentCity]),
						180,
						192,
						17);
					g.drawString(
						String.valueOf(battle.gold[battle.currentCity]),
						100,
						220,
						17);
					g.drawString(
						String.valueOf(battle.food[battle.currentCity]),
						170,
						220,
						17);
					if (commandSubmenuOpen) {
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
					drawGeneralListScreen(g);
					break;
				case 8 :
					drawConscriptScreen(g);
					break;
				case 9 :
					drawTransportScreen(g);
					break;
				case 10 :
					drawCommandResultScreen(g);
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
					g.drawRegion(buttonsImage, 58, 0, 29, 17, 0, 70, 100, 17);
					g.drawString(battle.names[battle.actingGeneral], 105 + 8, 100, 17);
					switch (battle.actionType) {
						case 0 :
							g.drawString("粮食: " + battle.food[battle.currentCity], 60, 120, 20);
							g.drawString("农业: " + battle.agriculture[battle.currentCity], 60, 140, 20);
							break;
						case 1 :
							g.drawString("金子: " + battle.gold[battle.currentCity], 60, 120, 20);
							g.drawString("工业: " + battle.commerce[battle.currentCity], 60, 140, 20);
							break;
						case 2 :
							g.drawString("统治: " + battle.publicOrder[battle.currentCity], 60, 120, 20);
							g.drawString("防灾: " + battle.disasterPrevention[battle.currentCity], 60, 140, 20);
							break;
						case 3 :
							g.drawString("统治: " + battle.publicOrder[battle.currentCity], 50, 120, 20);
							g.drawString("人口: " + battle.population[battle.currentCity], 50, 140, 20);
							break;
					}
					drawTitle(g, GameText.actionNames[2][battle.actionType]);
					drawStatus(g);
					drawConfirmButtons(g, choice);
					break;
				case 14 :
					drawWarSuppliesScreen(g);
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
						"势力: " + battle.names[battle.rulers[battle.allianceChoices[selectedIndex]]],
						50,
						110,
						20);
					g.drawString(
						"城池数: " + battle.cityCounts[battle.allianceChoices[selectedIndex]],
						50,
						140,
						20);
					drawTitle(g, GameText.actionNames[3][0]);
					drawStatus(g);
					if (confirming)
						drawConfirmButtons(g, choice);
					break;
				case 16 :
					drawExchangeScreen(g);
					break;
				case 17 :
					drawWeaponShopScreen(g);
					break;
				case 18 :
					drawSaveLoadScreen(g);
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
							// The cursor steps 43 px per formation. formationChoice is the value later
							// used as the player's formation.
							g.drawRegion(
								cursorImage,
								0,
								0,
								6,
								8,
								7,
								50 + 43 * formationChoice,
								193,
								0);
							g.drawImage(images[5], 35, 78, 20);
							g.drawImage(images[6], 147, 78, 20);
							g.setColor(0xffffff);
							g.drawString(battle.names[actorId], 115, 82, 17);
							g.drawString(battle.names[defender], 128, 132, 17);
							g.setColor(0);
							statusText = "阵型选择";
							drawStatus(g);
							break;
						case 2 :
							if (battle.battleEventCode > 0) {
								// Energy loss is appended only for event codes above 4 that have a
								// positive damage roll.
								if (battle.battleEventCode > 4 && battle.eventEnergyLoss > 0)
									messageText = GameText.battleEvents[battle.battleEventCode] + " 体力减少"
											+ String.valueOf(battle.eventEnergyLoss);
								else
									messageText = GameText.battleEvents[battle.battleEventCode];
								// If an animation is already running, the message is shown through
								// confirmPending, which is drawn as an overlay at the end of
								// paint.
								if (battleEventShown)
									confirmPending = true;
								battleEventShown = true;
								// The attack total is recomputed for whichever side still has
								// energy: the defender's when the actor's energy is 0, otherwise
								// the actor's.
								if (battle.energy[actorId] == 0)
									battle.soldiers[defender] = battle.sumPower(false);
								else
									battle.soldiers[actorId] = battle.sumPower(true);
								break;
							}
							switch (battle.fieldPanelState) {
								// This block runs only once per battle: fieldPanelState is set to 1
								// first, so every later paint goes to drawFieldBattle instead of
								// rebuilding the armies.
								case 0 :
									{
										battle.fieldPanelState = 1;
										// 初始化双方部队数据
										// The formation picked on the formation screen (formationChoice)
										// is read here, so formationChoice must still hold that choice
										// when this setup runs.
										byte formation = formationChoice;
										// Each per-unit table has two rows: row 0 is the player
										// side and row 1 the enemy side, sized by homeUnits
										// and awayUnits.
										battle.unitKind = new byte[2][];
										battle.unitCol = new byte[2][];
										battle.unitRow = new byte[2][];
										battle.unitFacing = new byte[2][];
										battle.unitStrength = new byte[2][];
										battle.unitHitFlash = new boolean[2][];
										battle.alive = new boolean[2][];
										battle.unitAttack = new short[2][];
										battle.unitDefense = new short[2][];
										battle.unitOrders = new byte[2][];
										battle.unitKind[0] = new byte[battle.homeUnits];
										battle.unitCol[0] = new byte[battle.homeUnits];
										battle.unitRow[0] = new byte[battle.homeUnits];
										battle.unitFacing[0] = new byte[battle.homeUnits];
										battle.unitStrength[0] = new byte[battle.homeUnits];
										battle.unitHitFlash[0] = new boolean[battle.homeUnits];
										battle.alive[0] = new boolean[battle.homeUnits];
										battle.unitAttack[0] = new short[battle.homeUnits];
										battle.unitDefense[0] = new short[battle.homeUnits];
										battle.unitOrders[0] = new byte[battle.homeUnits];
										battle.unitKind[1] = new byte[battle.awayUnits];
										battle.unitCol[1] = new byte[battle.awayUnits];
										battle.unitRow[1] = new byte[battle.awayUnits];
										battle.unitFacing[1] = new byte[battle.awayUnits];
										battle.unitStrength[1] = new byte[battle.awayUnits];
										battle.unitHitFlash[1] = new boolean[battle.awayUnits];
										battle.alive[1] = new boolean[battle.awayUnits];
										battle.unitAttack[1] = new short[battle.awayUnits];
										battle.unitDefense[1] = new short[battle.awayUnits];
										battle.unitOrders[1] = new byte[battle.awayUnits];
										// Unit 0 of each side is its commander. It always starts
										// at row 3 with strength 100, in column 1 for the player
										// and in column boardColumns - 2 for the enemy, with
										// facing 3 and 2 respectively.
										battle.unitKind[0][0] = 0;
										battle.unitCol[0][0] = 1;
										battle.unitRow[0][0] = 3;
										battle.unitFacing[0][0] = 3;
										battle.unitStrength[0][0] = 100;
										battle.refreshStats(true, (byte) 0);
										battle.markOccupied(battle.unitCol[0][0], battle.unitRow[0][0], false);
										battle.assignTroopTypes(true);
										// In a siege, the defending side is placed at a gate.
										// Every other case uses a formation, so exactly one branch
										// runs.
										if (!battle.playerInitiated && battle.siegeBattle) {
											battle.edgeTroopCount = battle.countDrawn(true);
											battle.placeAlongSide(true, battle.edgeTroopCount);
										} else if (battle.playerInitiated || !battle.siegeBattle) {
											battle.layoutPlayerFormation(battle.homeUnits, formation);
										}
										battle.unitKind[1][0] = 0;
										battle.unitCol[1][0] = (byte) (battle.boardColumns - 2);
										battle.unitRow[1][0] = 3;
										battle.unitFacing[1][0] = 2;
										battle.unitStrength[1][0] = 100;
										battle.refreshStats(false, (byte) 0);
										battle.markOccupied(battle.unitCol[1][0], battle.unitRow[1][0], true);
										battle.assignTroopTypes(false);
										if (battle.playerInitiated && battle.siegeBattle) {
											battle.edgeTroopCount = battle.countDrawn(false);
											battle.placeAlongSide(false, battle.edgeTroopCount);
										} else {
											// The enemy formation is not chosen by anyone; it
											// comes from nextRandom() % 4, which is 0..3 when the
											// random value is non-negative.
											battle.layoutEnemyFormation(battle.awayUnits, (byte) (battle.nextRandom() % 4));
										}
										battle.phase = 1;
									}
									break;
								case 1 :
									drawFieldBattle(g);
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
						switch (duelPhase) {
							case 0 :
							 {
									if (duelOutcome > 0) {
										drawDuelHealthBars(g);
										// State 1 means a fighter has died. playerSideResult decides
										// whose death is announced: the defender's when it is
										// false, the actor's when it is true.
										if (duelOutcome == 1) {
											if (!playerSideResult) {
												battleMessage = battle.names[defender] + "战亡沙场.";

												if (knockoutFrameCount < 3) {
													g.drawRegion(
														images[2],
														660,
														0,
														60,
														60,
														0,
														5 + knockoutDrawSlot * 124,
														battleY,
														20);
													g.drawRegion(
														images[2],
														660 + 120,
														0,
														60,
														60,
														2,
														knockoutDrawSlot * 128 + 50 + 1,
														battleY + 10,
														20);
													// The first branch jumps straight to 3. The other
													// counts up to 3 one frame at a time, so only that
													// side plays the extra frames.
													knockoutFrameCount = 3;
												} else {
													g.drawRegion(
														images[2],
														660,
														0,
														60,
														60,
														0,
														knockoutDrawSlot * 124 + 5,
														battleY,
														20);
													g.drawRegion(
														images[2],
														660 + 120,
														0,
														60,
														60,
														2,
														knockoutDrawSlot * 128 + 50 + 1,
														battleY + 10,
														20);
												}
											} else {
												battleMessage = battle.names[actorId] + "战亡沙场.";

												if (knockoutFrameCount < 3) {
													g.drawRegion(
														images[2],
														660 + 120,
														0,
														60,
														60,
														0,
														knockoutDrawSlot * 124 + 5,
														battleY + 10,
														20);
													g.drawRegion(
														images[2],
														660,
														0,
														60,
														60,
														2,
														knockoutDrawSlot * 128 + 50 + 1,
														battleY,
														20);
													knockoutFrameCount++;
												} else {
													g.drawRegion(
														images[2],
														660 + 120,
														0,
														60,
														60,
														0,
														knockoutDrawSlot * 124 + 5,
														battleY + 10,
														20);
													g.drawRegion(
														images[2],
														660,
														0,
														60,
														60,
														2,
														knockoutDrawSlot * 128 + 50 + 1,
														battleY,
														20);
												}
											}
										} else if (duelOutcome == 2) {
											if (recruitOffered) {
												g.drawRegion(
													images[2],
													300,
													0,
													60,
													60,
													2,
													screenWidth - 5,
													battleY,
													24);
												g.drawRegion(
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
												recruitOffered = false;
												duelOutcome = 0;
												duelCommand = 3;
												choosingDuelCommand = false;
											} else if (!playerSideResult) {
												g.drawRegion(
													images[2],
													660,
													0,
													60,
													60,
													0,
													5,
													battleY,
													20);
												g.drawRegion(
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
												g.drawRegion(
													images[2],
													720,
													0,
													60,
													60,
													0,
													5,
													battleY,
													20);
												g.drawRegion(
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
										} else if (duelOutcome == 3) {
											if (!playerSideResult) {
												g.drawRegion(
													images[2],
													300,
													0,
													60,
													60,
													0,
													5,
													battleY,
													20);
												g.drawRegion(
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
												g.drawRegion(
													images[2],
													300,
													0,
													60,
													60,
													2,
													5,
													battleY,
													20);
												g.drawRegion(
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
											g.drawRegion(
												images[2],
												300,
												0,
												60,
												60,
												0,
												5,
												battleY,
												20);
											g.drawRegion(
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
										drawDuelHealthBars(g);
										if (choosingDuelCommand) {
											g.drawRegion(
												images[2],
												300,
												0,
												60,
												60,
												0,
												5,
												battleY,
												20);
											g.drawRegion(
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
											// The six duel commands form a grid 3 wide. duelCommand 4
											// gives column 1, row 1, so the cursor is at (137,
											// 103).
											int x = duelCommand % 3;
											int y = duelCommand / 3;
											if (cursorImage == null)
												cursorImage = loadImage(109);
											g.drawImage(cursorImage, 95 + x * 42, 68 + y * 35, 0);
										} else {
											// enemyTurnCount 0 is the player's turn, driven by
											// duelCommand. Otherwise it is the enemy's turn, driven by
											// enemyDuelCommand.
											if (enemyTurnCount == 0) {
												switch (duelCommand) {
													case 0 :
													case 1 :
													case 2 :
														{
															battleMessage = "攻击敌方中...";
															drawDuelAnimation(g, animStep, duelCommand, false);
															break;
														}
													case 3 :
														{
															// A failed recruit passes the turn to the enemy
															// through enemyTurnCount++, then pauses half a second
															// so the message stays readable.
															boolean success = battle.canRetreat(actorId, defender);
															if (success) {
																duelOutcome = 2;
																playerSideResult = false;
																battleMessage = "成功招降!";
															} else {
																// 100 is the failure state. It matches none of
																// states 1 to 3, so it draws both fighters in their
																// idle frames.
																duelOutcome = 100;
																battleMessage = "招降失败!";
																enemyTurnCount++;
																pause(500);
															}
															break;
														}
													case 4 :
														{
															boolean success =
																battle.rollHit(actorId, defender);
															if (success) {
																duelOutcome = 3;
																playerSideResult = true;
																battleMessage = "自军成功撤离!";
															} else {
																duelOutcome = 100;
																battleMessage = "撤退失败...";
															}
															// A retreat attempt uses the turn whether it
															// succeeds or fails.
															enemyTurnCount++;
															break;
														}
													case 5 :
														{
															// Surrender does not touch enemyTurnCount. It goes
															// straight to state 2 with the command locked.
															duelOutcome = 2;
															playerSideResult = true;
															battleMessage = "我方投降!";
															break;
														}
												}
											} else {
												switch (enemyDuelCommand) {
													case 0 :
													case 1 :
													case 2 :
														battleMessage = "敌方武将攻击中....";
														drawDuelAnimation(g, animStep, enemyDuelCommand, true);
														break;
													case 3 :
														{
															boolean success =
																battle.canRetreat(defender, actorId);
															if (success) {
																duelOutcome = 2;
																playerSideResult = true;
																battleMessage = "成功招降!";
															} else {
																// When the enemy's attempt fails, control returns to
																// the player's command grid: duelCommand 0, choosingDuelCommand on,
																// enemyTurnCount 0.
																duelOutcome = 100;
																battleMessage = "招降失败!";
																duelCommand = 0;
																choosingDuelCommand = true;
																enemyTurnCount = 0;
																pause(500);
															}
															break;
														}
													case 4 :
														{
															boolean success =
																battle.rollHit(defender, actorId);
															if (success) {
																duelOutcome = 3;
																playerSideResult = false;
																battleMessage = "敌方武将逃窜!";
															} else {
																duelOutcome = 100;
																battleMessage = "敌方遁逃失败!";
															}
															duelCommand = 0;
															choosingDuelCommand = true;
															enemyTurnCount = 0;
															break;
														}
													case 5 :
														duelOutcome = 2;
														playerSideResult = false;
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
									// A locked command marks the player's loss (battleEventCode 2).
									// Otherwise the player won (battleEventCode 1) and may earn an
									// item.
									if (playerSideResult) {
										battle.battleEventCode = 2;
									} else {
										battle.battleEventCode = 1;
										// -1 means no item was awarded. Any value from 0 to 4
										// indexes GameText.itemNames and keeps the item message on
										// screen instead of advancing phase.
										awardedItem = -1;
										if (battle.duelRewardEligible) {
											if (battle.targetGeneral == 61)
											{
												battle.weapons[battle.actingGeneral] = 6;
												awardedItem = 0;
											} else if (battle.targetGeneral == 4)
											{
												battle.mounts[battle.actingGeneral] = 31;
												awardedItem = (byte) (battle.targetGeneral - 4 + 1);
											} else if (battle.targetGeneral == 1)
											{
												if (battle.energy[battle.actingGeneral] == battle.maxEnergy[battle
													.actingGeneral]) {
													battle.weapons[battle.actingGeneral] = 7;
													awardedItem = (byte) (battle.targetGeneral - 1 + 2);
												}
											} else if (battle.targetGeneral == 24)
											{
												// Triggers when energy is at most a fifth of max.
												// For example, energy 20 of 100 qualifies because 20
												// * 5 = 100 <= 100.
												if (battle.energy[battle.actingGeneral] * 5 <= battle.maxEnergy[battle
													.actingGeneral]) {
													battle.weapons[battle.actingGeneral] = 5;
													awardedItem = (byte) (battle.targetGeneral - 24 + 3);
												}
											} else if (battle.pendingCommand == 1)
											{
												battle.weapons[battle.actingGeneral] = 14;
												awardedItem = 4;
											}
										}
									}

									// phase moves on only when no item message has to be shown
									// first.
									if (awardedItem < 0) {
										battle.phase = 1;
									}
									break;
								}

							case 2 :
				 {
									if (playerSideResult) {
										battle.battleEventCode = 4;
									} else {
										battle.battleEventCode = 3;
									}
									battle.phase = 1;
									break;
								}

							case 3 :
				 {
									if (playerSideResult) {
										battle.orderRetreat(false);
										battle.phase = 1;
										break;
									} else {
										battle.orderRetreat(true);
										battle.phase = 1;
									}
									break;
								}

						}
						// awardedItem is a field, so a value set in phase 1 keeps the item
						// message drawn on later paints of this screen.
						if (awardedItem >= 0) {
							final byte op = awardedItem;
							drawMessage(g, GameText.itemNames[op]);
						}
					} catch (Exception e) {
						String error = "Duel Paint() error!" + e.toString();
					}
					break;
				case 23 :
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// When exiting, the summary text is built here from unificationScore and score.
					// Otherwise statusText keeps whatever was set before.
					if (scoreShown) {
						g.drawImage(images[0], screenWidth >> 1, 50, 17);
						g.setColor(0x996600);
						g.drawRect(38, 50, images[0].getWidth(), images[0].getHeight());
						g.drawImage(images[1], screenWidth >> 1, 40, 17);
						statusText =
							"统一度:"
								+ battle.unificationScore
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
					drawSettingsScreen(g);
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
			if (networkBusy) {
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

		// When fullScreenText is set, it covers the whole screen, including the overlays above.
		if (fullScreenText != "") {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			drawWrappedText(g, fullScreenText, 0, 0, screenWidth, screenHeight);
		}

	}

    // —— 画面 & 图片 ——

    // —— 菜单 / 数据编辑 ——

    // 切换/等级 子菜单选项索引

    // 光标位置

    // AI 与战斗节奏

    // —— 菜单/提示 ——

    // ==================== 指令菜单 ====================
    private final void drawSettingsScreen(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(titleImage, screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
        drawTitle(g, GameText.actionNames[5][2]);

        g.setColor(0xffffff);
        // 声音设置
        byte i;
        // Three rows are drawn at y 90, 120 and 150, and the row equal to settingsRow is yellow.
        for (i = 0; i < 3; i++) {
            if (settingsRow == i) g.setColor(0xffff00);
            else g.setColor(0xffffff);
            g.drawString(GameText.soundOptions[i], 50, 90 + i * 30, Graphics.TOP | Graphics.LEFT);
        }

        // 切换指令
        for (i = 0; i < 2; i++) {
            byte k;
            for (k = 0; k < 2; k++) {
                if (settingValues[k] == i) g.setColor(0xffff00);
                else g.setColor(0xffffff);
                g.drawString(GameText.switchOptions[i], 90 + i * 50, 90 + k * 30, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 等级菜单
        for (i = 0; i < 5; i++) {
            if (settingValues[2] == i) g.setColor(0xffff00);
            else g.setColor(0xffffff);
            g.drawString(GameText.levels[i], 90 + i * 20, 150, Graphics.TOP | Graphics.LEFT);
        }

        // Page buttons are drawn over the menu only while a confirmation is in progress.
        if (confirming) drawConfirmButtons(g, choice);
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
                    // then picks the enemy's next action into enemyDuelCommand.
                    animStep = 1;
                    frame = 0;
                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                    // This counts completed enemy runs. The player-side defence run resets it to
                    // 0.
                    enemyTurnCount++;
                    // 按双方血量与随机数选出敌方下一步行动
                    byte nc;
                    // Each nextRandom() call sits behind && or ?: so it runs only when the tests
                    // before it pass. Reordering these conditions changes how many random values a
                    // turn consumes, and so every later roll. In mode 1, if defender energy is
                    // under 20 and the roll is even, the choice is 4. Otherwise, if the defender
                    // is under half its max, trails by more than 10 and rolls a remainder under 3,
                    // the choice is 2. Otherwise it is a remainder-of-6-or-more roll between 0 and
                    // 1, biased by which side has more energy.
                    if (battle.mode == 1) {
                        nc = battle.energy[defender] < 20 && battle.nextRandom() % 2 == 0 ? (byte) 4
                                : battle.energy[defender] < battle.maxEnergy[defender] / 2
                                        && battle.energy[actorId] - battle.energy[defender] > 10
                                        && battle.nextRandom() % 10 < 3 ? (byte) 2
                                : battle.energy[defender] < battle.energy[actorId]
                                        ? (byte) (battle.nextRandom() % 10 >= 6 ? 0 : 1)
                                        : (byte) (battle.nextRandom() % 10 >= 6 ? 1 : 0);
                    } else if (battle.mode == 2) {
                        // Mode 2 rolls only for the low-energy choice 4. After that the choice is
                        // decided by energy: 0 when actorId is under half its max and trails the
                        // defender by more than 10, otherwise 1.
                        nc = battle.energy[defender] < 20 && battle.nextRandom() % 2 == 0 ? (byte) 4
                                : (byte) (battle.energy[actorId] < battle.maxEnergy[actorId] / 2
                                        && battle.energy[defender] - battle.energy[actorId] > 10 ? 0 : 1);
                    } else {
                        // Any mode other than 1 or 2 always yields choice 0.
                        nc = 0;
                    }
                    enemyDuelCommand = nc;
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
                    enemyTurnCount = 0;
                    duelCommand = 0;
                    choosingDuelCommand = true;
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
    private final void recordKnockout(boolean isPlayerSide, int code) {
        // duelOutcome 1 marks a pending result. playerSideResult records which side it belongs to,
        // and knockoutDrawSlot holds the code.
        duelOutcome = 1;
        playerSideResult = isPlayerSide;
        knockoutDrawSlot = (byte) code;
    }

    // ==================== 帧分发 ====================
    private final void drawDuelAnimation(Graphics g, int kind, byte subState, boolean attacker) {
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
                                byte damage = battle.damagePoints(defender, battle.awayDuelAttack, battle.homeDuelDefense);
                                // The value is computed for the defender but charged to actorId.
                                // Energy is clamped at 0 instead of going negative. On a knockout,
                                // animStep and frame stay as they are, so only recordKnockout
                                // records the outcome.
                                if (battle.energy[actorId] - damage <= 0) {
                                    battle.energy[actorId] = 0;
                                    recordKnockout(true, 0);
                                } else {
                                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                    g.drawRegion(images[2], 300, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                                    battle.energy[actorId] -= damage;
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
                                byte damage = battle.damagePoints(actorId, battle.homeDuelAttack, battle.awayDuelDefense);
                                if (battle.energy[defender] - damage <= 0) {
                                    battle.energy[defender] = 0;
                                    recordKnockout(false, 1);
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
                                byte damage = battle.rollStrike(defender, battle.awayDuelAttack, battle.homeDuelDefense);
                                if (battle.energy[actorId] - damage <= 0) {
                                    battle.energy[actorId] = 0;
                                    recordKnockout(true, 0);
                                } else {
                                    g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                    g.drawRegion(images[2], 300, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                                    battle.energy[actorId] -= damage;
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
                                byte damage = battle.rollStrike(actorId, battle.homeDuelAttack, battle.awayDuelDefense);
                                if (battle.energy[defender] - damage <= 0) {
                                    battle.energy[defender] = 0;
                                    recordKnockout(false, 1);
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
                                // takes 7 from actorId, while ps = -7 with defender energy 30
                                // leaves the defender at 23. With ps = 0 the defender branch runs
                                // and adds nothing, unless its energy is already 0.
                                byte ps = battle.rollCounter(defender, battle.awayDuelAttack, battle.homeDuelDefense);
                                if (ps > 0) {
                                    if (battle.energy[actorId] - ps <= 0) {
                                        battle.energy[actorId] = 0;
                                        recordKnockout(true, 0);
                                    } else {
                                        g.drawRegion(images[2], 300, 0, 60, 60, 0, 5, battleY, Graphics.TOP | Graphics.LEFT);
                                        g.drawRegion(images[2], 300, 0, 60, 60, 2, 51, battleY, Graphics.TOP | Graphics.LEFT);
                                        battle.energy[actorId] -= ps;
                                        animStep++;
                                        frame = 0;
                                    }
                                } else if (battle.energy[defender] + ps <= 0) {
                                    battle.energy[defender] = 0;
                                    // This path passes code 0 for the defender, unlike the other
                                    // defender knockouts in this method, which pass 1.
                                    recordKnockout(false, 0);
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
                                byte ps2 = battle.rollCounter(actorId, battle.homeDuelAttack, battle.awayDuelDefense);
                                // This branch uses the opposite sign rule. Negative ps2 is added
                                // to actorId, and zero or positive ps2 is subtracted from the
                                // defender.
                                if (ps2 < 0) {
                                    if (battle.energy[actorId] + ps2 <= 0) {
                                        battle.energy[actorId] = 0;
                                        recordKnockout(true, 1);
                                    } else {
                                        g.drawRegion(images[2], 300, 0, 60, 60, 0, screenWidth - 51, battleY, Graphics.TOP | Graphics.RIGHT);
                                        g.drawRegion(images[2], 300, 0, 60, 60, 2, screenWidth - 5, battleY, Graphics.TOP | Graphics.RIGHT);
                                        battle.energy[actorId] += ps2;
                                        animStep++;
                                        frame = 0;
                                    }
                                } else if (battle.energy[defender] - ps2 <= 0) {
                                    battle.energy[defender] = 0;
                                    recordKnockout(false, 1);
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
    private final void drawDuelHealthBars(Graphics g) {
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // 名字
        g.setColor(0xffffff);
        // The two names are centred on the quarter and three-quarter widths, above their bars.
        g.drawString(battle.names[actorId], screenWidth >> 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(battle.names[defender], screenWidth * 3 >> 2, 2, Graphics.TOP | Graphics.HCENTER);

        // 状态文字（消息框）
        g.setColor(0x000000);
        // statusText is overwritten with battleMessage on every draw, so drawStatus shows the
        // battle message here.
        statusText = battleMessage;
        drawStatus(g);

        // 血条数字与条
        g.setColor(0xf85952);
        g.drawString(String.valueOf(battle.energy[actorId]), 0, 28, 0);
        g.drawString(String.valueOf(battle.energy[defender]), screenWidth, 28, Graphics.TOP | Graphics.RIGHT);

        // 填充
        byte k;
        // One pixel column stands for each energy point. Energy above 100 still fills only the 100
        // columns, and energy of 0 or less leaves the bar white.
        for (k = 0; k < 100; k++) {
            if (k < battle.energy[actorId]) g.setColor(0xf85952);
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
            attackTotal = (short) (attackTotal + battle.homeKindTotals[i]);
            targetTotal = (short) (targetTotal + battle.awayKindTotals[i]);
        }

        g.setColor(0xf85952);
        g.drawString(String.valueOf(targetTotal), 135, 295, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);

        // 侧面头像
        g.drawImage(images[5], 6, 167, Graphics.TOP | Graphics.LEFT);

        // 人物数据显示
        g.drawString(battle.names[actorId], 36, 240, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(battle.energy[actorId]), 55, 274, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(battle.force[actorId]), 135, 274, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(battle.homeTacticPoints), 208, 274, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(attackTotal), 55, 294, Graphics.TOP | Graphics.LEFT);

        // 4 种动作
        for (i = 0; i < 4; i++) {
            g.drawString(GameText.armyActions[battle.kindOrders[i]], 179, 174 + i * 19, Graphics.TOP | Graphics.LEFT);
        }
        // Action rows are 19 pixels apart from y 174, and the cursor sits 4 pixels lower to line
        // up with the row chosen by orderCursor.
        g.drawImage(cursorImage, 170, 178 + battle.orderCursor * 19, 0);

        if (tacticCardsOpen) {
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
            g.drawString("剩余计策点:" + String.valueOf(battle.homeTacticPoints), screenWidth >> 1, 120, Graphics.TOP | Graphics.HCENTER);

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
	private byte selectedIndex = 0;
	private byte pageIndex = 0;
	private boolean confirmPending = false;
	private boolean confirming = false;
	private boolean commandSubmenuOpen = false;

	private byte choice = 0;
	private byte confirmIndex = 0;

	private byte category = 0;
	private byte cursorX = 0;
	private byte costIndex = 0;
	private int rowHeight = 0;
	private boolean selectedGeneral = false;

	private final void drawFieldBattle(Graphics graphics) {
		for (byte y = 0; y < 7; y++)
			for (byte x = 0; x < 6; x++)
				graphics.drawRegion(images[0], terrainTile << 6, 0, 64, 64, 0, x << 6, y << 6, 0); // 画背景

		if (siegeLayout) {
			for (byte x = 0; x < 15; x++) {
				graphics.drawRegion(images[8], 0, 0, 16, 16, 0, x << 4, 16, 20);
				graphics.drawRegion(images[8], 0, 0, 16, 16, 0, x << 4, 144, 20);
			}
			// 15 visible columns of 16 px span 240 px. boardScrollX scrolls the board, so x + boardScrollX
			// must stay inside the board width.
			for (byte x = 0; x < 15; x++)
				for (byte y = 0; y < 7; y++) {
					int slot = 0;
					// Only bits 0x20, 0x10 and 0x02 are tested. 0x20 picks icon column 0, 0x02
					// column 1 and 0x10 column 2; a cell with none of them draws nothing.
					switch (battle.board[y][x + boardScrollX] & 0x32) {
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

		// The high nibble picks the symbol; homeTactic 0x52 gives index 5.
		int i = battle.homeTactic >> 4;
		int i1 = (int) battle.awayTactic >> 4;
		graphics.drawString(GameText.skillSymbols[i], 53, screenHeight, 36);
		graphics.drawString(GameText.skillSymbols[i1], screenWidth - 53, screenHeight, 40);
		graphics.drawImage(images[5], 0, 230, 20);
		graphics.drawImage(images[6], screenWidth + 0, 230, 24);
		graphics.setColor(16777215);
		graphics.drawString(battle.names[actorId], 24, screenHeight - 2, 33);
		graphics.drawString(battle.names[defender], 216, screenHeight - 2, 33);

		// Totals are rebuilt every frame. Slot 0 is the leader's energy, and slots 1 to 3 sum
		// unitStrength by each unit's type from unitKind. Units start at 1, so unit 0 adds only
		// through slot 0. A type outside 0..3 throws.
		for (byte b = 1; b < 4; b = (byte) (b + 1)) {
			battle.homeKindTotals[b] = 0;
			battle.awayKindTotals[b] = 0;
		}
		battle.homeKindTotals[0] = (short) battle.energy[battle.actingGeneral];
		for (byte j = 1; j < battle.homeUnits; j = (byte) (j + 1))
			battle.homeKindTotals[battle.unitKind[0][j]] += battle.unitStrength[0][j];
		battle.awayKindTotals[0] = (short) battle.energy[battle.targetGeneral];
		for (byte j = 1; j < battle.awayUnits; j = (byte) (j + 1))
			battle.awayKindTotals[battle.unitKind[1][j]] += battle.unitStrength[1][j];

		for (byte j = 0; j < 4; j = (byte) (j + 1)) {
			graphics.drawString(String.valueOf(battle.homeKindTotals[j]), 110, 235 + 21 * j, 24);
			graphics.drawString(String.valueOf(battle.awayKindTotals[j]), 138, 235 + 21 * j, 20);
		}
		graphics.setColor(0);
		boardOriginX = 81;
		boardOriginY = 171;
		// The minimap uses 5 px per cell. boardOriginX/Y must be set before drawUnit reads them,
		// one pixel inside this border.
		graphics.drawRect(80, 170, 5 * battle.boardColumns + 2, 5 * battle.boardHeight + 2);
		for (byte b = 0; b < battle.homeUnits; b = (byte) (b + 1))
			drawUnit(graphics, (byte) 0, b);
		for (byte j = 0; j < battle.awayUnits; j = (byte) (j + 1))
			drawUnit(graphics, (byte) 1, j);

		// Each frame moves the arrow 8 px toward its target. setMoveRoute sets both ends in 16 px
		// steps, so the gap is a multiple of 8 and the equality test is met exactly.
		if (moveArrowActive) {
			switch (moveArrowDirection) {
				case 2: //上移
					if (moveArrowY != moveArrowTargetY)
						moveArrowY = (short) (moveArrowY - 8);
					else
						moveArrowActive = false;
					break;
				case 4: //左移
					if (moveArrowX != moveArrowTargetX)
						moveArrowX = (short) (moveArrowX - 8);
					else
						moveArrowActive = false;
					break;
				case 6: //右移
					if (moveArrowX != moveArrowTargetX)
						moveArrowX = (short) (moveArrowX + 8);
					else
						moveArrowActive = false;
					break;
				case 8: //下移
					if (moveArrowY != moveArrowTargetY)
						moveArrowY = (short) (moveArrowY + 8);
					else
						moveArrowActive = false;
			}
			if (moveArrowActive) //绘制移动图像
				graphics.drawImage(images[3], moveArrowX - (boardScrollX << 4), moveArrowY + 32, 20);
		}
		if (blastCharging) {
			// The marker sits one column right of and one row above side 0's leader, with the row
			// clamped to 0. It is skipped at column 13 or beyond.
			if (battle.unitCol[0][0] < 13) {
				int col = battle.unitCol[0][0] + 1;
				int row;
				if ((row = battle.unitRow[0][0] - 1) < 0)
					row = 0;
				if (images[7] == null)
					images[7] = loadImage(105);
				graphics.drawImage(images[7], 16 * (col - boardScrollX), 20 + row * 16, 20);
			}
		}
	}

	/**
	 * Arguments are board cells, stored as pixels at 16 per cell; column 3 becomes 48.
	 */
	public final void setMoveRoute(byte fromX, byte fromY, byte toX, byte toY, boolean z) {
		moveArrowX = (short) (fromX * 16);
		moveArrowY = (short) (fromY * 16);
		moveArrowTargetX = (short) (toX * 16);
		moveArrowTargetY = (short) (toY * 16);
		int side = 1;
		// z chooses which high nibble is tested: homeTactic when z is true, awayTactic otherwise. A value
		// of 5 there switches to the side 0 arrow.
		if ((battle.homeTactic >> 4 == 5 && z) || ((int) battle.awayTactic >> 4 == 5 && !z))
			side = 0;
		// Only straight moves pick an arrow. The base arrow in images[4] points right, and the
		// Sprite transform codes turn it: 5 points it down, 6 up, and 2 mirrors it left. Side 0
		// uses the left 16 px frame, side 1 the right one.
		if (moveArrowX == moveArrowTargetX && moveArrowY < moveArrowTargetY) {
			moveArrowDirection = 8;
			if (side == 0)
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 5); //下移箭
			else
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 5); //下移箭
		} else if (moveArrowX == moveArrowTargetX && moveArrowY > moveArrowTargetY) {
			moveArrowDirection = 2;
			if (side == 0)
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 6); //上移箭
			else
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 6); //上移箭
		} else if (moveArrowX < moveArrowTargetX && moveArrowY == moveArrowTargetY) {
			moveArrowDirection = 6;
			if (side == 0)
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 0); //右移箭
			else
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 0); //右移箭

		} else if (moveArrowX > moveArrowTargetX && moveArrowY == moveArrowTargetY) {
			moveArrowDirection = 4;
			if (side == 0)
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 2); //左移箭
			else
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 2); //左移箭
		}
		moveArrowActive = true;
	}

	private final void drawUnit(Graphics graphics, byte side, byte index) {
		if (battle.alive[side][index]) {
			int px;
			if ((px = battle.unitCol[side][index] - boardScrollX) >= 0 && px < 15) {
				switch (battle.unitFacing[side][index]) {
					case 0:
						// Precedence makes this (type + 4) << 4. State 0 uses frames 4 to 7, state
						// 1 frames 8 to 11, and states 2 and 3 frames 0 to 3, with state 2
						// mirrored. The row is the side.
						graphics.drawRegion(images[9], battle.unitKind[side][index] + 4 << 4, side << 4, 16, 16, 0,
								px << 4, (32 + (battle.unitRow[side][index] << 4)), 0);
						break;
					case 1:
						graphics.drawRegion(images[9], battle.unitKind[side][index] + 8 << 4, side << 4, 16, 16, 0,
								px << 4, (32 + (battle.unitRow[side][index] << 4)), 0);
						break;
					case 2:
						graphics.drawRegion(images[9], battle.unitKind[side][index] << 4, side << 4, 16, 16, 2,
								px << 4, (32 + (battle.unitRow[side][index] << 4)), 0);
						break;
					case 3:
						graphics.drawRegion(images[9], battle.unitKind[side][index] << 4, side << 4, 16, 16, 0,
								px << 4, (32 + (battle.unitRow[side][index] << 4)), 0);
						break;
					default:
						break;
				}
				// The hit marker is cleared as it is drawn, so it shows for one frame only.
				if (battle.unitHitFlash[side][index]) {
					battle.unitHitFlash[side][index] = false;
					graphics.drawImage(images[2], px << 4, 32 + (battle.unitRow[side][index] << 4), 20);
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
				graphics.fillRect(boardOriginX + battle.unitCol[side][index] * 5,
						boardOriginY + battle.unitRow[side][index] * 5, 5, 5);
			else
				graphics.drawRect(boardOriginX + battle.unitCol[side][index] * 5,
						boardOriginY + battle.unitRow[side][index] * 5, 4, 4);
		}
	}

	private final void drawWarSuppliesScreen(Graphics graphics) {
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
				graphics.drawString(String.valueOf(warFood), 170, 158, 17);
			else
				graphics.drawString(String.valueOf(warGold), 96, 158, 17);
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
			graphics.drawString(String.valueOf(warFood), 170, 158, 17);
			graphics.drawString(String.valueOf(warGold), 96, 158, 17);
		}
		drawStatus(graphics);

		if (confirming) {
			drawConfirmButtons(graphics, choice);
		}

		drawTitle(graphics, GameText.actionNames[0][1]);

		if (selectedGeneral) {
			drawMessage(graphics, "该城已经无人把守!");
		}
	}

	private final void drawTerrain(Graphics graphics) {
		// 19 rows by 15 columns of 16 px. mapScrollY and mapScrollX are the row and column scroll.
		for (byte row = 0; row < 19; row = (byte) (row + 1))
			for (byte col = 0; col < 15; col = (byte) (col + 1)) {
				int tile;
				// The low nibble is a terrain code mapped to a tile column: 0 to 6, 1/3/4 to 16, 2
				// to 17, 6 to 13, and 7 to 12 to 9. Codes 13 to 15 keep their own value.
				switch (tile = battle.occupancy[row + mapScrollY][col + mapScrollX] & 0xf) {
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
		// True when x lies in mapScrollX .. mapScrollX + 14.
		if (x < mapScrollX || x - mapScrollX >= 15)
			return false;
		return true;
	}

	private final boolean isNotCityCell(int x, int y) {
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
		graphics.drawString(battle.names[defender], 130, 54, 20);

		graphics.drawString("LV. " + battle.generalLevels[defender], 130, 75, 20);
		graphics.drawString("Exp：" + battle.experience[defender], 130, 100, 20);

		graphics.drawString(String.valueOf(battle.force[defender]), 75, 146, 20);
		graphics.drawString(String.valueOf(battle.intelligence[defender]), 150, 146, 20);
		graphics.drawString(String.valueOf(battle.energy[defender]), 75, 171, 20);
		graphics.drawString(String.valueOf(battle.healBonus[defender]), 150, 171, 20);
		graphics.drawString(String.valueOf(battle.agilities[defender]), 75, 196, 20);
		graphics.drawString(String.valueOf(battle.charisma[defender]), 150, 196, 20);
		graphics.drawString(String.valueOf(battle.soldiers[defender]), 75, 221, 20);
		graphics.drawString(String.valueOf(battle.loyalty[defender]), 150, 221, 20);
		graphics.drawString(battle.weaponNames[battle.weapons[defender]], 75, 246, 20);
		graphics.drawString(battle.weaponNames[battle.mounts[defender]], 150, 246, 20);
	}

	private final void drawTacticCard(Graphics graphics) {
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

	private void drawRetreatCityMenu(Graphics graphics) {
		if (images[8] == null) {
			images[8] = loadImage(11);
		}
		graphics.setColor(10656072);
		graphics.fillRect(38, 57, 164, 120);
		graphics.setColor(10053120);
		graphics.drawRect(38, 57, 164, 120);
		graphics.drawImage(images[8], screenWidth >> 1, 50, 17);
		// The loop runs one step past candidateCount. The last cell is the extra entry, drawn only
		// when the current target's loyalty value is not 100.
		for (byte b = 0; b <= battle.candidateCount; b = (byte) (b + 1)) {
			int col = b % 3;
			int row = b / 3;
			if (b == battle.candidateCount) {
				if (battle.loyalty[battle.actingGeneral] != 100) {
					graphics.setColor(16275794);
					graphics.drawString("下野", 50 + col * 50, 63 + row * 40, 20);
				}
			} else {
				graphics.setColor(0);
				graphics.drawString(battle.cityLabels[battle.candidates[b]], 50 + col * 50, 63 + row * 40, 20);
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
			for (byte k = 0; k < battle.playerArmySize; k++) {
				if (battle.playerArmyStates[k] == 0 || battle.playerArmyStates[k] > 3)
					if (isColumnVisible(battle.playerArmyX[k]) && isNotCityCell(battle.playerArmyX[k], battle.playerArmyY[k])) {
						// soldiers / 100 picks the column, e.g. 250 gives column 2. Enemies use
						// rows troopTypes - 1 and attackers use troopTypes + 2, so troopTypes 1..3 keeps the
						// two sets apart.
						i = battle.soldiers[battle.playerArmy[k]] / 100;
						graphics.drawRegion(images[5], i * 15, (battle.troopTypes[battle.playerArmy[k]] - 1) * 15, 16, 16, 0,
								battle.playerArmyX[k] - mapScrollX << 4, battle.playerArmyY[k] - mapScrollY << 4, 20);
					}

			}
			for (byte k = 0; k < battle.aiArmySize; k++) {
				if (battle.aiArmyStates[k] == 0 || battle.aiArmyStates[k] > 3)
					if (isColumnVisible(battle.aiArmyX[k]) && isNotCityCell(battle.aiArmyX[k], battle.aiArmyY[k])) {
						i = battle.soldiers[battle.aiArmy[k]] / 100;
						graphics.drawRegion(images[5], i * 15, (battle.troopTypes[battle.aiArmy[k]] + 2) * 15, 16, 16, 0,
								battle.aiArmyX[k] - mapScrollX << 4, battle.aiArmyY[k] - mapScrollY << 4, 20);
					}

			}

			if (battle.showPlayerCounters) {
				if (!movingUnit) {
					graphics.drawImage(images[0], (mapCursorCol << 4) + 8, (mapCursorRow << 4) + 8, 20);
				} else {
					int px = actorCol - mapScrollX << 4;
					int py = actorRow - mapScrollY << 4;
					int px2 = px;
					int py2 = py;
					graphics.setColor(16275794);

					graphics.drawRect(px2, py2, 15, 15);
					graphics.setColor(16777215);
				}
			}

			graphics.drawRegion(images[6], 0, 0, 240, 22, 0, 0, screenHeight, 36);

			if (commandBarOpen) {
				statusText = "";
				graphics.drawRegion(images[6], 0, 22, 240, 22, 0, 0, screenHeight, 36);
				graphics.setColor(16776960);
				// Boxes are 36 px apart; cycleIndex 2 frames x 86.
				graphics.drawRect(14 + 36 * cycleIndex, screenHeight - 18, 31, 16);
			}

			graphics.setColor(16777215);

			// showPlayerCounters picks which set of three counters is shown.
			if (battle.showPlayerCounters) {
				graphics.drawString(
						"\u673a\u52a8\u529b:" + String
								.valueOf(battle.playerMobility),
						screenWidth,
						5,
						24);
				graphics.drawString(
						"\u7cae\u98df: "
								+ String.valueOf(battle.playerFood),
						screenWidth,
						25,
						24);
				graphics.drawString(
						"\u91d1\u5b50: "
								+ String.valueOf(battle.playerGold),
						screenWidth,
						45,
						24);
			} else {
				graphics.drawString(
						"\u673a\u52a8\u529b:" + String
								.valueOf(battle.aiMobility),
						screenWidth,
						5,
						24);
				graphics.drawString(
						"\u7cae\u98df: "
								+ String.valueOf(battle.aiFood),
						screenWidth,
						25,
						24);
				graphics.drawString(
						"\u91d1\u5b50: "
								+ String.valueOf(battle.aiGold),
						screenWidth,
						45,
						24);
			}
			String dayString;
			// The day shown is capped at 30.
			if (battle.battleDay > 30)
				dayString = GameText.formatDay(30);
			else
				dayString = GameText.formatDay(battle.battleDay);

			graphics.drawString(dayString, 3, 3, 20);

			if (generalCardShown) {
				drawUnitInfo(graphics);
			}

			if (choosingPlan) {
				drawTacticCard(graphics);
			}

			if (planResultShown) {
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
				mapCursorCol = (byte) (actorCol - mapScrollX);
				mapCursorRow = (byte) (actorRow - mapScrollY);
				statusText = "使用计策: " + GameText.tactics[cardIndex];
			}

			if (choosingRetreatCity) {
				drawRetreatCityMenu(graphics);
			}

			if ((int) mapResultCode > 0) {
				drawMessage(graphics, getStatusMessage(mapResultCode));
			}

			if (entryPromptOpen || healPromptOpen) {
				drawMessageWithButtons(graphics, promptText);

			} else {
				// images[1] is released whenever neither message flag is set.
				images[1] = null;
			}
			drawStatus(graphics);

		} catch (Exception e) {
			String str = "drawObject():" + e.toString();
		}
	}

	/**
	 * Fills messageText from battle.actionCode and usually sets images[0] too. Types 14 and 16 to
	 * 19 keep the image already there, type 15 changes nothing, and unknown types leave both
	 * fields as they were.
	 */
	private void buildEventMessage() {
		// 调试文本，生成后未使用
		new StringBuffer().append("AI事件类型:").append(this.battle.actionCode)
				.toString();
		switch (this.battle.actionCode) {
		case 1:
			this.images[0] = this.loadImage(120);
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.rulers[this.battle.actingFaction]])
					.append(" 军攻打 ")
					.append(this.battle.cityLabels[this.battle.targetCity]).append("...")
					.toString();
			break;
		case 2:
			this.images[0] = this.loadImage(121);
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.rulers[this.battle.actingFaction]])
					.append(" 占领空城 ")
					.append(this.battle.cityLabels[this.battle.targetCity]).append("!")
					.toString();
			break;
		case 3:
			this.images[0] = this.loadImage(120);
			// This reads entry 0 of names and cityLabels, not actingFaction and targetCity.
			this.messageText = new StringBuffer()
					.append(this.battle.names[0]).append(" 军攻打 ")
					.append(this.battle.cityLabels[0]).append("...").toString();
			break;
		case 4:
			this.images[0] = this.loadImage(122);
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.rulers[this.battle.actingFaction]])
					.append(" 军攻占了 ")
					.append(this.battle.cityLabels[this.battle.targetCity]).append("!")
					.toString();
			break;
		case 5:
			this.images[0] = this.loadImage(123);
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.rulers[this.battle.actingFaction]])
					.append(" 军攻打 ")
					.append(this.battle.cityLabels[this.battle.targetCity]).append("失败了!")
					.toString();
			break;
		case 6:
			this.images[0] = this.loadImage(124);
			this.messageText = " 发生旱灾!波及城市:";

			// The byte index means candidateCount must stay below 128. With a count of zero the
			// text is only the heading. Each town name gets one leading space, and the same rule
			// holds for the other city lists below.
			for (byte index = 0; index < this.battle.candidateCount; ++index) {
				this.messageText = new StringBuffer()
						.append(this.messageText).append(" ")
						.append(this.battle.cityLabels[this.battle.candidates[index]])
						.toString();
			}
			break;
		case 7:
			this.images[0] = this.loadImage(125);
			this.messageText = "发生水灾!波及城市:";

			for (byte index = 0; index < this.battle.candidateCount; ++index) {
				this.messageText = new StringBuffer()
						.append(this.messageText).append(" ")
						.append(this.battle.cityLabels[this.battle.candidates[index]])
						.toString();
			}
			break;
		case 8:
			this.images[0] = this.loadImage(126);
			this.messageText = "发生蝗灾!波及城市:";

			for (byte index = 0; index < this.battle.candidateCount; ++index) {
				this.messageText = new StringBuffer()
						.append(this.messageText).append(" ")
						.append(this.battle.cityLabels[this.battle.candidates[index]])
						.toString();
			}
			break;
		case 9:
			this.images[0] = this.loadImage(127);
			this.messageText = "发生瘟疫!波及城市:";

			for (byte index = 0; index < this.battle.candidateCount; ++index) {
				this.messageText = new StringBuffer()
						.append(this.messageText).append(" ")
						.append(this.battle.cityLabels[this.battle.candidates[index]])
						.toString();
			}
			break;
		case 10:
			this.images[0] = this.loadImage(128);
			this.messageText = "收金的季节到了!";
			break;
		case 11:
			this.images[0] = this.loadImage(129);
			this.messageText = "收粮的季节到了!";
			break;
		case 12:
			this.images[0] = this.loadImage(130);
			String joinMessage = new StringBuffer()
					.append(this.battle.names[this.battle.actingGeneral])
					.append("跟随 ")
					.append(this.battle.names[this.battle.targetGeneral])
					.append(" 加入我军为君主效力!").toString();
			this.messageText = joinMessage;
			break;
		case 13:
			this.images[0] = this.loadImage(136);
			this.messageText = "百姓发生骚乱,波及城市:";

			for (byte index = 0; index < this.battle.candidateCount; ++index) {
				this.messageText = new StringBuffer()
						.append(this.messageText).append(" ")
						.append(this.battle.cityLabels[this.battle.candidates[index]])
						.toString();
			}
			break;
		case 14:
			this.messageText = new StringBuffer()
					.append(
							this.battle.names[this.battle.rulers[this.battle.targetFaction]])
					.append("　同盟解除!").toString();
			break;
		case 15:
			break;
		case 16:
			this.messageText = new StringBuffer().append(
					this.battle.names[this.battle.targetGeneral]).append("正与敌方会谈中...")
					.toString();
			break;
		case 17:
			String defectMessage = "糟了,";
			defectMessage = new StringBuffer().append(defectMessage)
					.append(this.battle.names[this.battle.targetGeneral]).append("投奔了")
					.toString();
			defectMessage = new StringBuffer().append(defectMessage)
					.append(this.battle.names[this.battle.rulers[this.battle.actingFaction]])
					.toString();
			this.messageText = defectMessage;
			break;
		case 18:
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.targetGeneral])
					.append(" 势力灭亡了!").toString();
			break;
		case 19:
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.targetGeneral]).append("死亡,新君主 ")
					.append(this.battle.names[this.battle.rulers[this.battle.targetFaction]])
					.append(" 继位!").toString();
		}
	}

	// 显示事件消息：2 君主死亡，5 势力灭亡，6 君主死亡且新君主继位
	public final void showEventMessage(byte eventType, short param1, short param2) {
		// confirmPending is set even for types other than 2, 5 and 6, which keep the previous
		// message. param2 is read only for type 6.
		this.confirmPending = true;
		switch (eventType) {
		case 6:
			this.messageText = new StringBuffer()
					.append(this.battle.names[param1]).append("死亡,新君主 ")
					.append(this.battle.names[param2]).append(" 继位!")
					.toString();
			break;
		case 5:
			this.messageText = new StringBuffer()
					.append(this.battle.names[param1]).append(" 势力灭亡了!")
					.toString();
			break;
		case 2:
			this.messageText = new StringBuffer()
					.append(this.battle.names[param1]).append("　君主死亡!")
					.toString();
		}
	}

	/**
	 * Only the four directions repeat while a key is held, so fire and the soft key act once per
	 * press. keyRepeating stays true until keyReleased clears it.
	 */
	public final void keyRepeated(int key) {
		this.keyRepeating = true;

		switch (key) {
		case -4:
		// -4 + 58 is 54, the 6 key. The break here ends the method just like the other cases'
		// return.
		case -4 + 58:
			this.keyAction = 8;
			break;
		case -3:
		case 52:
			this.keyAction = 4;
			return;
		case -2:
		case 56:
			this.keyAction = 2;
			return;
		case -1:
		case 50:
			this.keyAction = 1;
			return;
		}

	}

	public final void keyReleased(int key) {
		this.keyRepeating = false;
	}

	public final void keyPressed(int key) {
		// Any key press clears fullScreenText, even one that sets no action.
		if (this.fullScreenText != "") {
			this.fullScreenText = "";
		}
		// Negative codes are the device's own arrow, fire and soft-key codes. The positive ones
		// are the digit keys 2, 4, 5, 6, 8 and 7, which act as a keypad direction pad.
		switch (key) {
		case -7:
		case 55:
			// While networkBusy is set, the right soft key only ends that state and requests closing.
			// keyAction keeps its old value in that case.
			if (this.networkBusy) {
				this.networkBusy = false;
				this.repaint();
				HttpDownloader.cancel();
				this.closeRequested = true;
				return;
			}
			this.keyAction = 32;
			break;
		case -5:
		case 53:
			this.keyAction = 16;
			return;
		case -4:
		case 54:
			this.keyAction = 8;
			return;
		case -3:
		case 52:
			this.keyAction = 4;
			return;
		case -2:
		case 56:
			this.keyAction = 2;
			return;
		case -1:
		case 50:
			this.keyAction = 1;
			return;
		}
	}

    /**
     * Key handling for the strategy-layer screens. The screen byte selects which menu reads keyAction,
     * and most actions are handed to battle.
     */
    /**
     * In single selection, the line value currently marked, or 0 when none is.
     */
    /**
     * Index of the digit being edited in amountBuf.
     */
    /**
     * Digits of the number being edited, converted with encodeValue and decodeValue.
     */
    /**
     * In troop distribution, the reserve left after the rows' current values.
     */
    /**
     * In troop distribution, the value of the edited row as of the last accepted step.
     */

    // Key codes: 1 up, 2 down, 4 left, 8 right, 16 confirm, 32 back.
    public final void handleStrategyKeys()
    {
        // Only screens 11 and 12 leave this switch and reach the gold-entry handling after it.
        // Every other case returns, and breaks inside their inner switches land on a return.
        switch (screenId)
        {
            case 4:
                handleMapKey();
                return;
            case 5:
            {
                // While general info is shown, any key closes it.
                if (selectedGeneral && keyAction > 0)
                {
                    battle.restartScript();
                    return;
                }
                switch (keyAction)
                {
                    case 1:
                        // Up and down walk the member list only while memberListOpen is set. The avatar
                        // is rebuilt for the new member.
                        if (memberListOpen)
                        {
                            selectedIndex--;
                            // selectedIndex is a byte, so it is moved first and moved back when it
                            // leaves 0..generalCount-1.
                            if (selectedIndex >= 0)
                            {
                                // Dropping the old image before building the new one avoids
                                // holding both at once.
                                images[2] = null;
                                images[2] = createAvatar(battle.cityGenerals[battle.targetCity][selectedIndex]);
                                return;
                            }
                            selectedIndex++;
                            return;
                        }
                        return;
                    case 2:
                        if (memberListOpen)
                        {
                            selectedIndex++;
                            if (selectedIndex < battle.generalCount[battle.targetCity])
                            {
                                images[2] = null;
                                images[2] = createAvatar(battle.cityGenerals[battle.targetCity][selectedIndex]);
                                return;
                            }
                            selectedIndex--;
                            return;
                        }
                        return;
                    case 4:
                    case 8:
                        choice ^= 1;
                        return;
                    case 16:
                        // Outside the list, choice 0 opens it and choice 1 closes the info.
                        // Inside, confirm leaves the list and closes the info only when choice is
                        // 1.
                        if (!memberListOpen)
                        {
                            if (choice == 0)
                            {
                                memberListOpen = true;
                                return;
                            }
                            battle.restartScript();
                            return;
                        }
                        memberListOpen = false;
                        if (choice == 1)
                        {
                            break;
                        }
                        return;
                    case 32:
                        break;
                    default:
                        return;
                }
                battle.restartScript();
                return;
            }
            case 6:
            {
                // While confirmPending is set, any key only clears it.
                if (confirmPending)
                {
                    confirmPending = false;
                    return;
                }
                switch (keyAction)
                {
                    // Outside column mode, left and right cycle pageIndex through 0..5. Inside
                    // column mode they cycle columnIndex through 0..3, giving 24 commands as page
                    // and column pairs.
                    case 4:
                        if (!commandSubmenuOpen)
                        {
                            if (pageIndex > 0)
                            {
                                pageIndex--;
                                return;
                            }
                            pageIndex = 5;
                            return;
                        }
                        if (columnIndex > 0)
                        {
                            columnIndex--;
                            return;
                        }
                        columnIndex = 3;
                        return;
                    case 8:
                        if (!commandSubmenuOpen)
                        {
                            if (pageIndex < 5)
                            {
                                pageIndex++;
                                return;
                            }
                            pageIndex = 0;
                            return;
                        }
                        if (columnIndex < 3)
                        {
                            columnIndex++;
                            return;
                        }
                        columnIndex = 0;
                        return;
                    // First confirm enters column mode at column 0. The next confirm runs the
                    // command at the current page and column.
                    case 16:
                        if (!commandSubmenuOpen)
                        {
                            commandSubmenuOpen = true;
                            columnIndex = 0;
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 0 && columnIndex == 0)
                        {
                            battle.pendingCommand = 1;
                            // Needs at least one adjacent unit in the same group as the active
                            // unit. Otherwise a message is shown instead of the selection.
                            for (byte k = 0; k < battle.adjacencyCounts[battle.currentCity]; k++)
                            {
                                if (battle.cityOwners[battle.adjacency[battle.currentCity][k]] == battle.cityOwners[battle.currentCity])
                                {
                                    battle.singleSelect = false;
                                    battle.runCommandScript();
                                    return;
                                }
                            }
                            battle.scriptStep = 6;
                            battle.showResultMessage(battle.governors[battle.currentCity], "\u5f53\u524d\u65e0\u53ef\u79fb\u52a8\u7684\u57ce!");
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 0 && columnIndex == 1)
                        {
                            battle.pendingCommand = 3;
                            byte k;
                            // Looks for an adjacent unit whose group is neither the player's ruler
                            // nor ruled by any entry of allyFactions. The loop breaks with k below
                            // the count as soon as one is found.
                            for (k = 0; k < battle.adjacencyCounts[battle.currentCity]; k++)
                            {
                                byte neighbor = battle.adjacency[battle.currentCity][k];
                                if (battle.cityOwners[neighbor] != battle.rulers[battle.playerIndex])
                                {
                                    // A neighbour ruled by no ally can be attacked.
                                    byte ally;
                                    for (ally = 0; ally < battle.allyCount
                                            && battle.rulers[battle.allyFactions[ally]] != battle.cityOwners[neighbor]; ally++)
                                    {
                                    }
                                    if (ally >= battle.allyCount)
                                    {
                                        break;
                                    }
                                }
                            }
                            // k reaching the adjacency count means no neighbour qualified.
                            if (k < battle.adjacencyCounts[battle.currentCity])
                            {
                                battle.singleSelect = false;
                                battle.runCommandScript();
                                return;
                            }
                            battle.showResultMessage(battle.governors[battle.currentCity], "\u5f53\u524d\u65e0\u53ef\u6218\u4e89\u57ce\u5e02!");
                            battle.scriptStep = 8;
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 0 && columnIndex == 2)
                        {
                            battle.startCommand((byte) 2);
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 0 && columnIndex == 3)
                        {
                            battle.pendingCommand = 12;
                            for (byte k = 0; k < battle.adjacencyCounts[battle.currentCity]; k++)
                            {
                                if (battle.cityOwners[battle.adjacency[battle.currentCity][k]] == battle.cityOwners[battle.currentCity])
                                {
                                    battle.runCommandScript();
                                    return;
                                }
                            }
                            battle.scriptStep = 3;
                            battle.showResultMessage(battle.governors[battle.currentCity], "\u5f53\u524d\u65e0\u53ef\u8f93\u9001\u7684\u57ce!");
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 1 && columnIndex == 0)
                        {
                            battle.startCommand((byte) 6);
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 1 && columnIndex == 1)
                        {
                            battle.pendingCommand = 7;
                            // A unit with 10 members is refused here.
                            if (battle.generalCount[battle.currentCity] == 10)
                            {
                                battle.showResultMessage(battle.governors[battle.currentCity], "\u672c\u57ce\u7f6e\u540f\u5df2\u8db3!");
                                battle.scriptStep = 4;
                                return;
                            }
                            // No hidden generals means nothing to offer. Otherwise they are copied
                            // into pickList for selection.
                            if (battle.foundCount[battle.currentCity] == 0)
                            {
                                battle.showResultMessage(battle.governors[battle.currentCity], "\u91ce\u65e0\u9057\u8d24!");
                                battle.scriptStep = 4;
                                return;
                            }
                            battle.listCityGenerals = false;
                            battle.pickListCount = battle.foundCount[battle.currentCity];
                            for (byte k = 0; k < battle.pickListCount; k++)
                            {
                                battle.pickList[k] = battle.foundGenerals[battle.currentCity][k];
                            }
                            battle.runCommandScript();
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 1 && columnIndex == 2)
                        {
                            battle.pendingCommand = 8;
                            battle.pickListCount = 0;
                            for (byte k = 0; k < battle.generalCount[battle.currentCity]; k++)
                            {
                                // Only members with loyalty under 90 are offered.
                                if (battle.loyalty[battle.cityGenerals[battle.currentCity][k]] < 90)
                                {
                                    battle.pickList[battle.pickListCount++] = battle.cityGenerals[battle.currentCity][k];
                                }
                            }
                            if (battle.pickListCount > 0)
                            {
                                battle.listCityGenerals = false;
                                battle.runCommandScript();
                                return;
                            }
                            battle.scriptStep = 3;
                            battle.showResultMessage(battle.governors[battle.currentCity], "\u540f\u58eb\u7686\u5fe0\u5fc3\u4e0d\u8d30!");
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 1 && columnIndex == 3)
                        {
                            battle.pendingCommand = 9;
                            // Refused when the active unit's group equals its governors entry.
                            if (battle.cityOwners[battle.currentCity] == battle.governors[battle.currentCity])
                            {
                                battle.showResultMessage(battle.cityOwners[battle.currentCity], GameText.eventMessages[2][4]);
                                battle.scriptStep = 2;
                                return;
                            }
                            battle.runCommandScript();
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 2 && columnIndex == 0)
                        {
                            battle.pendingCommand = 10;
                            // The checks and the selection run only when refuseIfNoGold() is false.
                            // Otherwise only pendingCommand is set.
                            if (!battle.refuseIfNoGold())
                            {
                                // Refused when the value already equals 999. The three commands
                                // after this use 999 commerce, 99 defense and 990000 population in
                                // the same way.
                                if (battle.agriculture[battle.currentCity] == 999)
                                {
                                    battle.showResultMessage(battle.governors[battle.currentCity], GameText.eventMessages[3][2]);
                                    battle.scriptStep = 4;
                                    return;
                                }
                                battle.actionType = 0;
                                battle.scriptStep = 0;
                                battle.runCommandScript();
                            }
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 2 && columnIndex == 1)
                        {
                            battle.pendingCommand = 11;
                            if (!battle.refuseIfNoGold())
                            {
                                if (battle.commerce[battle.currentCity] == 999)
                                {
                                    battle.showResultMessage(battle.governors[battle.currentCity], GameText.eventMessages[3][5]);
                                    battle.scriptStep = 4;
                                    return;
                                }
                                battle.actionType = 1;
                                battle.scriptStep = 0;
                                battle.runCommandScript();
                            }
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 2 && columnIndex == 2)
                        {
                            battle.pendingCommand = 13;
                            if (!battle.refuseIfNoGold())
                            {
                                if (battle.disasterPrevention[battle.currentCity] == 99)
                                {
                                    battle.showResultMessage(battle.governors[battle.currentCity], GameText.eventMessages[3][6]);
                                    battle.scriptStep = 4;
                                    return;
                                }
                                battle.actionType = 2;
                                battle.scriptStep = 0;
                                battle.runCommandScript();
                            }
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 2 && columnIndex == 3)
                        {
                            battle.pendingCommand = 14;
                            if (!battle.refuseIfNoGold())
                            {
                                if (battle.population[battle.currentCity] == 990000)
                                {
                                    battle.showResultMessage(battle.governors[battle.currentCity], GameText.eventMessages[3][7]);
                                    battle.scriptStep = 4;
                                    return;
                                }
                                battle.actionType = 3;
                                battle.scriptStep = 0;
                                battle.runCommandScript();
                            }
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 3 && columnIndex == 0)
                        {
                            battle.pendingCommand = 5;
                            battle.allianceCount = 0;
                            // Collects flags 1 to 7 that are set, are not the player, and are not
                            // already in allyFactions. These become allianceChoices.
                            for (byte k = 1; k <= 7; k++)
                            {
                                if (battle.factionIds[k] > 0 && battle.factionIds[k] != battle.playerIndex)
                                {
                                    byte ally;
                                    for (ally = 0; ally < battle.allyCount && battle.allyFactions[ally] != battle.factionIds[k]; ally++)
                                    {
                                    }
                                    if (ally >= battle.allyCount)
                                    {
                                        battle.allianceChoices[battle.allianceCount++] = battle.factionIds[k];
                                    }
                                }
                            }
                            // With no targets, runCommandScript shows this message through step 4 of the
                            // script.
                            if (battle.allianceCount == 0)
                            {
                                battle.showResultMessage(battle.governors[battle.currentCity], "\u5df2\u4e0e\u6240\u6709\u52bf\u529b\u540c\u76df");
                                battle.scriptStep = 4;
                            }
                            battle.runCommandScript();
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 3 && columnIndex == 1)
                        {
                            battle.startCommand((byte) 20);
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 3 && columnIndex == 2)
                        {
                            battle.pendingCommand = 21;
                            if (battle.generalCount[battle.currentCity] == 10)
                            {
                                battle.showResultMessage(battle.governors[battle.currentCity], "\u672c\u57ce\u7f6e\u540f\u5df2\u8db3!");
                                battle.scriptStep = 5;
                                return;
                            }
                            battle.runCommandScript();
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 3 && columnIndex == 3)
                        {
                            battle.startCommand((byte) 4);
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 4 && columnIndex == 0)
                        {
                            battle.pendingCommand = 15;
                            // Each shop command needs one bit of facilities: 8 here, then 1, 2 and
                            // 4 for the next three.
                            if ((battle.facilities[battle.currentCity] & 8) != 8)
                            {
                                battle.scriptStep = 2;
                                battle.showResultMessage(battle.governors[battle.currentCity],
                                        "\u672c\u57ce\u65e0\u7cae\u5e97,\u65e0\u6cd5\u4e70\u5356\u7cae\u8349");
                                return;
                            }
                            battle.runCommandScript();
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 4 && columnIndex == 1)
                        {
                            battle.pendingCommand = 16;
                            if ((battle.facilities[battle.currentCity] & 1) != 1)
                            {
                                battle.scriptStep = 3;
                                battle.showResultMessage(battle.governors[battle.currentCity],
                                        "\u672c\u57ce\u65e0\u6b66\u5668\u5e97,\u65e0\u6cd5\u8d2d\u5165\u6b66\u5668");
                                return;
                            }
                            battle.runCommandScript();
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 4 && columnIndex == 2)
                        {
                            battle.pendingCommand = 18;
                            if ((battle.facilities[battle.currentCity] & 2) == 2)
                            {
                                battle.pickListCount = 0;
                                for (byte k = 0; k < battle.generalCount[battle.currentCity]; k++)
                                {
                                    // Only members with intelligence under 80 are offered.
                                    if (battle.intelligence[battle.cityGenerals[battle.currentCity][k]] < 80)
                                    {
                                        battle.pickList[battle.pickListCount++] = battle.cityGenerals[battle.currentCity][k];
                                    }
                                }
                                if (battle.pickListCount > 0)
                                {
                                    battle.listCityGenerals = false;
                                    battle.runCommandScript();
                                    return;
                                }
                                battle.showResultMessage(battle.governors[battle.currentCity],
                                        "\u672c\u57ce\u6b66\u5c06\u7686\u624d\u534e\u6a2a\u6ea2, \u65e0\u9700\u5b66\u4e60");
                                battle.scriptStep = 3;
                                return;
                            }
                            battle.showResultMessage(battle.governors[battle.currentCity], "\u672c\u57ce\u65e0\u5b66\u5802,\u65e0\u6cd5\u4fee\u4e60\u667a\u529b");
                            battle.scriptStep = 3;
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 4 && columnIndex == 3)
                        {
                            battle.pendingCommand = 19;
                            if ((battle.facilities[battle.currentCity] & 4) != 4)
                            {
                                battle.showResultMessage(battle.governors[battle.currentCity],
                                        "\u672c\u57ce\u65e0\u533b\u9662,\u65e0\u6cd5\u6cbb\u7597\u6b66\u5c06");
                                battle.scriptStep = 3;
                                return;
                            }
                            battle.pickListCount = 0;
                            for (byte k = 0; k < battle.generalCount[battle.currentCity]; k++)
                            {
                                // Only members below their maxEnergy are offered, and the city
                                // needs at least 50 gold.
                                if (battle.energy[battle.cityGenerals[battle.currentCity][k]] < battle.maxEnergy[battle.cityGenerals[battle.currentCity][k]])
                                {
                                    battle.pickList[battle.pickListCount++] = battle.cityGenerals[battle.currentCity][k];
                                }
                            }
                            if (battle.pickListCount > 0)
                            {
                                if (battle.gold[battle.currentCity] >= 50)
                                {
                                    battle.listCityGenerals = false;
                                    battle.runCommandScript();
                                    return;
                                }
                                battle.showResultMessage(battle.governors[battle.currentCity], "\u8d44\u8d22\u4e0d\u8db3");
                                battle.scriptStep = 3;
                                return;
                            }
                            battle.showResultMessage(battle.governors[battle.currentCity], "\u5c06\u58eb\u5747\u9f99\u7cbe\u864e\u731b!");
                            battle.scriptStep = 3;
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 5 && columnIndex == 0)
                        {
                            battle.startCommand((byte) 22);
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 5 && columnIndex == 1)
                        {
                            battle.startCommand((byte) 23);
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 5 && columnIndex == 2)
                        {
                            setScreen((byte) 24);
                            return;
                        }
                        if (commandSubmenuOpen && pageIndex == 5 && columnIndex == 3)
                        {
                            app.exit();
                            return;
                        }
                        break;
                    case 32:
                        // Back leaves column mode first. Outside it, back passes pendingCommand,
                        // the code of the last command chosen, to startCommand.
                        if (commandSubmenuOpen)
                        {
                            commandSubmenuOpen = false;
                            return;
                        }
                        battle.startCommand(battle.pendingCommand);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 7:
            {
                switch (keyAction)
                {
                    case 1:
                        if (!confirming && !selectedGeneral && selectedIndex > 0)
                        {
                            selectedIndex--;
                            return;
                        }
                        break;
                    case 2:
                    {
                        byte lastRow;
                        // Last reachable row on this page. With 23 items on 3 pages, pages 0 and 1
                        // stop at row 9 and page 2 stops at row 3, which is index 23, the confirm
                        // row. A single page reaches row itemCount for the same reason.
                        if (pageCount == 1)
                        {
                            lastRow = itemCount;
                        }
                        else if (listPage < pageCount - 1)
                        {
                            lastRow = 9;
                        }
                        else
                        {
                            lastRow = (byte) (itemCount % 10);
                        }
                        if (!confirming && !selectedGeneral && selectedIndex < lastRow)
                        {
                            selectedIndex++;
                            return;
                        }
                        break;
                    }
                    case 4:
                        if (selectedGeneral)
                        {
                            confirmIndex ^= 1;
                            return;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        if (listPage > 0)
                        {
                            listPage--;
                            selectedIndex = 0;
                            return;
                        }
                        break;
                    case 8:
                        if (selectedGeneral)
                        {
                            confirmIndex ^= 1;
                            return;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        if (listPage < pageCount - 1)
                        {
                            listPage++;
                            selectedIndex = 0;
                            return;
                        }
                        break;
                    case 16:
                    {
                        // While the general prompt is open, left and right flip confirmIndex, and
                        // confirm answers with it: 0 or 1.
                        if (selectedGeneral)
                        {
                            if (confirmIndex == 0)
                            {
                                battle.moveOption(0);
                                return;
                            }
                            battle.moveOption(1);
                            return;
                        }
                        // Lists are paged ten rows at a time, so row 3 on page 2 is index 23.
                        // Index itemCount is the extra row after the last item and acts as the
                        // confirm row.
                        int index = selectedIndex + listPage * 10;
                        if (battle.singleSelect)
                        {
                            if (!confirming && index < itemCount)
                            {
                                // Single selection keeps the chosen line value in actionType, with
                                // 0 meaning nothing is chosen. Picking the chosen line again
                                // unmarks it, and picking another line moves the mark. Line values
                                // must therefore be above 0 to be selectable.
                                if (actionType > 0)
                                {
                                    battle.generalMarked[actionType] = false;
                                    if (listGeneralIds[index] != actionType)
                                    {
                                        battle.generalMarked[listGeneralIds[index]] = true;
                                        actionType = listGeneralIds[index];
                                        break;
                                    }
                                    actionType = 0;
                                    break;
                                }
                                actionType = listGeneralIds[index];
                                battle.generalMarked[actionType] = true;
                                break;
                            }
                            if (confirming)
                            {
                                battle.confirmGeneralPick(choice);
                                break;
                            }
                            // The confirm row works only once something is chosen. A prompt that
                            // cannot be cancelled finishes at once with the current choice and
                            // skips the yes/no step.
                            if (index == itemCount && actionType > 0)
                            {
                                if (!battle.pickCancelable)
                                {
                                    battle.confirmGeneralPick(choice);
                                    break;
                                }
                                confirming = true;
                            }
                            return;
                        }
                        // Multi selection toggles the mark, and selectedCount tracks how many
                        // lines are marked. The confirm row needs at least one.
                        if (!confirming && index < itemCount)
                        {
                            if (!battle.generalMarked[listGeneralIds[index]])
                            {
                                battle.generalMarked[listGeneralIds[index]] = true;
                                selectedCount++;
                                break;
                            }
                            battle.generalMarked[listGeneralIds[index]] = false;
                            selectedCount--;
                            break;
                        }
                        if (confirming)
                        {
                            battle.adjustMenuDepth(choice);
                            break;
                        }
                        if (index == itemCount && selectedCount > 0)
                        {
                            confirming = true;
                        }
                        return;
                    }
                    case 32:
                        // Back does nothing unless the prompt is cancelable. It then answers 1 to
                        // whichever prompt is open.
                        if (battle.pickCancelable)
                        {
                            if (selectedGeneral)
                            {
                                battle.moveOption(1);
                                return;
                            }
                            if (battle.singleSelect)
                            {
                                battle.confirmGeneralPick(1);
                                return;
                            }
                            battle.adjustMenuDepth(1);
                        }
                        break;
                    default:
                        return;
                }
                return;
            }
            case 8:
            {
                switch (keyAction)
                {
                    case 1:
                        if (active && !confirming)
                        {
                            if (choosingAllocRow)
                            {
                                if (allocRow > 0)
                                {
                                    allocRow--;
                                    return;
                                }
                                break;
                            }
                            incrementDigit(allocDigits[allocRow + listPage * 10], amountIndex);
                            // A general may hold at most the free reserve plus what he already had
                            // before this edit, and never more than 1000. For example, a reserve
                            // of 300 and a row that held 200 give a limit of 500.
                            int limit = amount + allocRowPrevValue;
                            if (limit > 1000)
                            {
                                limit = 1000;
                            }
                            if (exceedsValue(limit, allocDigits[allocRow + listPage * 10]))
                            {
                                decrementDigit(allocDigits[allocRow + listPage * 10], amountIndex);
                            }
                            // Moves the change in this row out of the reserve. If the row went
                            // from 200 to 210, a reserve of 300 drops to 290. If the digit was
                            // rolled back, the difference is 0 and nothing moves.
                            amount -= (short) (decodeValue(allocDigits[allocRow + listPage * 10]) - allocRowPrevValue);
                            // From here on, allocRowPrevValue holds the row's current value, so the next
                            // digit step measures its change from this value.
                            allocRowPrevValue = decodeValue(allocDigits[allocRow + listPage * 10]);
                            return;
                        }
                        // Recruiting is offered only while the reserve is under 9900.
                        if (!confirming && battle.reserveTroops[battle.currentCity] < 9900)
                        {
                            incrementDigit(amountBuf, amountIndex);
                            // Limited by free space, five soldiers per gold, and population.
                            int limit = 9900 - battle.reserveTroops[battle.currentCity];
                            if (limit > battle.gold[battle.currentCity] * 5)
                            {
                                limit = battle.gold[battle.currentCity] * 5;
                            }
                            if (limit > battle.population[battle.currentCity])
                            {
                                limit = battle.population[battle.currentCity];
                            }
                            // The digit step is undone whenever the typed number would pass the
                            // limit, so amountBuf never holds more than the city can pay for,
                            // house or draw from its population.
                            if (exceedsValue(limit, amountBuf))
                            {
                                decrementDigit(amountBuf, amountIndex);
                                return;
                            }
                        }
                        break;
                    case 2:
                        if (active && !confirming)
                        {
                            if (choosingAllocRow)
                            {
                                int lastRow;
                                if (pageCount == 1)
                                {
                                    lastRow = battle.generalCount[battle.currentCity];
                                }
                                else if (listPage < pageCount - 1)
                                {
                                    lastRow = 9;
                                }
                                else
                                {
                                    // Same paging rule as the selection screen. The last page may
                                    // reach row generalCount % 10, which is the confirm row.
                                    lastRow = battle.generalCount[battle.currentCity] % 10;
                                }
                                if (allocRow < lastRow)
                                {
                                    allocRow++;
                                    return;
                                }
                                break;
                            }
                            decrementDigit(allocDigits[allocRow + listPage * 10], amountIndex);
                            // Reserve after the decrement, for example 300 - 190 + 200 = 310. The
                            // step is kept only when the reserve stays within 0..9900 and the row
                            // stays at or below 1000. Otherwise the digit is restored and nothing
                            // else changes.
                            short remaining = (short) (amount - decodeValue(allocDigits[allocRow + listPage * 10]) + allocRowPrevValue);
                            if (remaining <= 9900
                                    && decodeValue(allocDigits[allocRow + listPage * 10]) <= 1000 && remaining >= 0)
                            {
                                amount = remaining;
                                allocRowPrevValue = decodeValue(allocDigits[allocRow + listPage * 10]);
                                return;
                            }
                            incrementDigit(allocDigits[allocRow + listPage * 10], amountIndex);
                            return;
                        }
                        if (!confirming && battle.reserveTroops[battle.currentCity] < 9900)
                        {
                            decrementDigit(amountBuf, amountIndex);
                            // Same three limits as when raising a digit. The step is undone if the
                            // result does not fit.
                            int limit = 9900 - battle.reserveTroops[battle.currentCity];
                            if (limit > battle.gold[battle.currentCity] * 5)
                            {
                                limit = battle.gold[battle.currentCity] * 5;
                            }
                            if (limit > battle.population[battle.currentCity])
                            {
                                limit = battle.population[battle.currentCity];
                            }
                            if (exceedsValue(limit, amountBuf))
                            {
                                incrementDigit(amountBuf, amountIndex);
                                return;
                            }
                        }
                        break;
                    case 4:
                        if (active)
                        {
                            if (amountEditing)
                            {
                                amountIndex = incrementLevel(amountIndex);
                            }
                            else if (listPage > 0)
                            {
                                listPage--;
                                allocRow = 0;
                            }
                            if (confirming)
                            {
                                choice ^= 1;
                                return;
                            }
                            break;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        amountIndex = incrementLevel(amountIndex);
                        return;
                    case 8:
                        if (active)
                        {
                            if (amountEditing)
                            {
                                amountIndex = decrementLevel(amountIndex);
                            }
                            else if (listPage < pageCount - 1)
                            {
                                listPage++;
                                allocRow = 0;
                            }
                            if (confirming)
                            {
                                choice ^= 1;
                                return;
                            }
                            break;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        amountIndex = decrementLevel(amountIndex);
                        return;
                    case 16:
                        if (active)
                        {
                            // The row just past the last general is the confirm row, reached when
                            // slot plus page offset equals generalCount.
                            if (!confirming && allocRow + listPage * 10 == battle.generalCount[battle.currentCity])
                            {
                                confirming = true;
                                return;
                            }
                            if (confirming)
                            {
                                if (choice == 0)
                                {
                                    // Choice 0 writes every row back to its general and rebuilds
                                    // cityTroops as their sum, so the total always matches the
                                    // rows. Any other choice writes nothing, and the screen is
                                    // finished with 0 either way.
                                    battle.cityTroops[battle.currentCity] = 0;
                                    for (byte k = 0; k < battle.generalCount[battle.currentCity]; k++)
                                    {
                                        battle.soldiers[battle.cityGenerals[battle.currentCity][k]] = decodeValue(allocDigits[k]);
                                        battle.cityTroops[battle.currentCity] += battle.soldiers[battle.cityGenerals[battle.currentCity][k]];
                                    }
                                    battle.reserveTroops[battle.currentCity] = amount;
                                }
                                battle.confirmOrCancel(0);
                                return;
                            }
                            // First confirm on a general's row starts digit editing and records
                            // the row's value in allocRowPrevValue. Up and down then measure their change
                            // against that value.
                            if (!amountEditing)
                            {
                                amountEditing = true;
                                choosingAllocRow = false;
                                allocRowPrevValue = decodeValue(allocDigits[allocRow + listPage * 10]);
                                return;
                            }
                            // Second confirm ends editing and goes back to moving between rows,
                            // with the digit cursor reset to 0.
                            amountIndex = 0;
                            amountEditing = false;
                            choosingAllocRow = true;
                            return;
                        }
                        if (!confirming)
                        {
                            confirming = true;
                            return;
                        }
                        if (choice == 0)
                        {
                            // Recruitment is applied here, before the distribution step. Both keys
                            // in distribution mode later finish with 0.
                            short recruited = decodeValue(amountBuf);
                            byte city = battle.currentCity;
                            battle.reserveTroops[city] += recruited;
                            // Costs one gold per five soldiers, rounded up, so 12 recruits cost 3
                            // gold. This matches the gold * 5 limit used while typing.
                            battle.gold[city] -= (recruited + 4) / 5;
                            battle.population[city] -= recruited;
                            amountIndex = 0;
                            // Switches the same screen into distribution mode. Every general's row
                            // is loaded from his current troops, and amount starts from the
                            // reserve, which already includes the new recruits.
                            active = true;
                            confirming = false;
                            for (byte k = 0; k < battle.generalCount[battle.currentCity]; k++)
                            {
                                allocDigits[k] = encodeValue(battle.soldiers[battle.cityGenerals[battle.currentCity][k]]);
                            }
                            amount = battle.reserveTroops[battle.currentCity];
                            return;
                        }
                        battle.confirmOrCancel(1);
                        return;
                    case 32:
                        // In distribution mode the recruits are already applied, so back passes 0.
                        // Before recruiting, back passes 1.
                        if (active)
                        {
                            battle.confirmOrCancel(0);
                            return;
                        }
                        battle.confirmOrCancel(1);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 9:
            {
                // Any key after the all-zero notice only dismisses it and returns to row 0 without
                // confirming.
                if (awaitingConfirm && keyAction > 0)
                {
                    awaitingConfirm = false;
                    confirming = false;
                    selectedIndex = 0;
                    return;
                }
                switch (keyAction)
                {
                    case 1:
                        // Rows 0 to 2 hold the three amounts in transportAmounts, and row 3 is the
                        // confirm row. Moving up from row 3 leaves confirm mode.
                        if (selectedIndex == 3)
                        {
                            confirming = false;
                        }
                        if (!amountEditing && !confirming)
                        {
                            if (selectedIndex > 0)
                            {
                                selectedIndex--;
                            }
                            // amountBuf always mirrors the row under the cursor, so editing starts
                            // from that row's stored value.
                            amountBuf = encodeValue(transportAmounts[selectedIndex]);
                            return;
                        }
                        if (amountEditing)
                        {
                            incrementDigit(amountBuf, amountIndex);
                            // Each row's amount is limited by the matching entry of amountLimits.
                            // A step that would pass it is undone.
                            if (exceedsValue(amountLimits[selectedIndex], amountBuf))
                            {
                                decrementDigit(amountBuf, amountIndex);
                                return;
                            }
                        }
                        break;
                    case 2:
                        if (!amountEditing && !confirming)
                        {
                            if (selectedIndex < 3)
                            {
                                selectedIndex++;
                            }
                            if (selectedIndex == 3)
                            {
                                confirming = true;
                                return;
                            }
                            amountBuf = encodeValue(transportAmounts[selectedIndex]);
                            return;
                        }
                        if (amountEditing)
                        {
                            decrementDigit(amountBuf, amountIndex);
                            if (exceedsValue(amountLimits[selectedIndex], amountBuf))
                            {
                                incrementDigit(amountBuf, amountIndex);
                                return;
                            }
                        }
                        break;
                    case 4:
                        // Here amountIndex runs from 0 to 3, and left raises it.
                        if (!confirming && amountIndex < 3)
                        {
                            amountIndex++;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 8:
                        if (!confirming && amountIndex > 0)
                        {
                            amountIndex--;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 16:
                        if (!confirming)
                        {
                            // Confirm alternates between loading the row's value into amountBuf
                            // and storing the edited buffer back into transportAmounts.
                            if (amountEditing)
                            {
                                transportAmounts[selectedIndex] = decodeValue(amountBuf);
                            }
                            else
                            {
                                amountBuf = encodeValue(transportAmounts[selectedIndex]);
                            }
                            amountEditing = !amountEditing;
                            return;
                        }
                        // Choice 0 with all three amounts at 0 does not finish. It sets
                        // awaitingConfirm, and the next key clears it and returns to row 0.
                        if (choice == 0)
                        {
                            boolean hasValue = false;
                            for (byte k = 0; k < 3; k++)
                            {
                                if (transportAmounts[k] > 0)
                                {
                                    hasValue = true;
                                    break;
                                }
                            }
                            if (hasValue)
                            {
                                battle.applyCost(0, transportAmounts);
                                return;
                            }
                            awaitingConfirm = true;
                            return;
                        }
                        battle.applyCost(1, transportAmounts);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 10:
                // Any key closes the message. Screen 11 does the same, then goes on to the gold
                // entry below.
                if (keyAction > 0)
                {
                    battle.continueScript();
                    return;
                }
                return;
            case 11:
                if (keyAction > 0)
                {
                    battle.continueScript();
                }
                break;
            case 12:
                break;
            case 13:
            {
                // Yes/no prompt: left and right flip the choice, confirm sends it, and back
                // answers 1.
                switch (keyAction)
                {
                    case 4:
                    case 8:
                        choice ^= 1;
                        return;
                    case 16:
                        battle.moveCursor(choice);
                        return;
                    case 32:
                        battle.moveCursor(1);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14:
            {
                switch (keyAction)
                {
                    case 1:
                        // Two amounts are edited here. selectedIndex 0 is warGold and 1 is
                        // warFood, each limited by its amountLimits entry.
                        if (amountEditing)
                        {
                            incrementDigit(amountBuf, amountIndex);
                            if (exceedsValue(amountLimits[selectedIndex], amountBuf))
                            {
                                decrementDigit(amountBuf, amountIndex);
                                return;
                            }
                            break;
                        }
                        // Outside editing, up selects the first amount or, when confirming, leaves
                        // confirm mode with choice reset to 0.
                        if (!confirming)
                        {
                            selectedIndex = 0;
                            return;
                        }
                        if (confirming)
                        {
                            confirming = false;
                            choice = 0;
                            return;
                        }
                        break;
                    case 2:
                        if (amountEditing)
                        {
                            decrementDigit(amountBuf, amountIndex);
                            if (exceedsValue(amountLimits[selectedIndex], amountBuf))
                            {
                                incrementDigit(amountBuf, amountIndex);
                                return;
                            }
                            break;
                        }
                        // Down from the amounts enters confirm mode.
                        if (!confirming)
                        {
                            confirming = true;
                            return;
                        }
                        break;
                    case 4:
                        if (amountEditing)
                        {
                            amountIndex = incrementLevel(amountIndex);
                            return;
                        }
                        if (!confirming && !selectedGeneral)
                        {
                            selectedIndex = 0;
                            return;
                        }
                        choice ^= 1;
                        return;
                    case 8:
                        if (amountEditing)
                        {
                            amountIndex = decrementLevel(amountIndex);
                            return;
                        }
                        if (!confirming && !selectedGeneral)
                        {
                            selectedIndex = 1;
                            return;
                        }
                        choice ^= 1;
                        return;
                    case 16:
                        if (confirming)
                        {
                            // A non-zero choice finishes the trade with 1. Choice 0 falls through
                            // to finish with 0.
                            if (choice != 0)
                            {
                                battle.applyMove(warGold, warFood, 1);
                                return;
                            }
                        }
                        else
                        {
                            if (!confirming)
                            {
                                // Confirm alternates between loading the selected amount into
                                // amountBuf, with the cursor on digit 0, and storing the buffer
                                // back.
                                if (amountEditing)
                                {
                                    if (selectedIndex == 0)
                                    {
                                        warGold = decodeValue(amountBuf);
                                    }
                                    else
                                    {
                                        warFood = decodeValue(amountBuf);
                                    }
                                }
                                else
                                {
                                    if (selectedIndex == 0)
                                    {
                                        amountBuf = encodeValue(warGold);
                                    }
                                    else
                                    {
                                        amountBuf = encodeValue(warFood);
                                    }
                                    amountIndex = 0;
                                }
                                amountEditing = !amountEditing;
                                return;
                            }
                            if (!confirming)
                            {
                                break;
                            }
                            confirming = false;
                            if (choice == 0)
                            {
                                if (selectedIndex == 0)
                                {
                                    warGold = decodeValue(amountBuf);
                                }
                                else
                                {
                                    warFood = decodeValue(amountBuf);
                                }
                                battle.applyMove(warGold, warFood, 0);
                                return;
                            }
                        }
                        // Reached when confirming with choice 0.
                        battle.applyMove(warGold, warFood, 0);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 15:
            {
                switch (keyAction)
                {
                    case 1:
                        if (!confirming && selectedIndex > 0)
                        {
                            // Shows the portrait of the ruler of the alliance target under the
                            // cursor. The old image is dropped first.
                            images[0] = null;
                            selectedIndex--;
                            short portrait = battle.generalIds[battle.rulers[battle.allianceChoices[selectedIndex]]];
                            images[0] = createAvatar(portrait);
                            return;
                        }
                        break;
                    case 2:
                        // selectedIndex stays within 0..allianceCount-1.
                        if (!confirming && selectedIndex < battle.allianceCount - 1)
                        {
                            images[0] = null;
                            selectedIndex++;
                            short portrait = battle.generalIds[battle.rulers[battle.allianceChoices[selectedIndex]]];
                            images[0] = createAvatar(portrait);
                            return;
                        }
                        break;
                    case 4:
                    case 8:
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 16:
                        if (confirming)
                        {
                            // Confirm first asks yes or no, then passes the chosen target and
                            // choice. Back declines with 1.
                            battle.confirmIndex(battle.allianceChoices[selectedIndex], choice);
                            return;
                        }
                        confirming = true;
                        return;
                    case 32:
                        battle.confirmIndex(battle.allianceChoices[selectedIndex], 1);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 16:
                handleStatKey();
                return;
            case 17:
            {
                switch (keyAction)
                {
                    case 1:
                        if (!confirming && selectedIndex > 0)
                        {
                            selectedIndex--;
                            return;
                        }
                        break;
                    case 2:
                        // Options grid: four categories by left and right, rows 0..3 by up and
                        // down. Changing category resets the row.
                        if (!confirming && selectedIndex < 3)
                        {
                            selectedIndex++;
                            return;
                        }
                        break;
                    case 4:
                        if (!confirming && category > 0)
                        {
                            category--;
                            selectedIndex = 0;
                            return;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 8:
                        if (!confirming && category < 3)
                        {
                            category++;
                            selectedIndex = 0;
                            return;
                        }
                        if (confirming)
                        {
                            choice ^= 1;
                            return;
                        }
                        break;
                    case 16:
                        if (!confirming)
                        {
                            confirming = true;
                            return;
                        }
                        // Choice 0 applies the option. Otherwise the screen goes back to the game
                        // when shopFromBattle is set, or leaves through reportWeaponPurchase(1).
                        if (choice == 0)
                        {
                            executeOrder();
                            return;
                        }
                        if (shopFromBattle)
                        {
                            battle.phase = 2;
                            return;
                        }
                        battle.reportWeaponPurchase(1);
                        return;
                    case 32:
                        if (shopFromBattle)
                        {
                            battle.phase = 2;
                            return;
                        }
                        battle.reportWeaponPurchase(1);
                        break;
                    default:
                        return;
                }
                return;
            }
            case 18:
                handleSaveMenu();
                return;
            case 23:
            {
                // Once all texts are shown, or a skip was requested, the next key ends the game.
                if (scoreShown || skipEpilogue)
                {
                    scoreShown = false;
                    battle.phase = 1;
                    app.exit();
                }
                // Shows the seven closing texts one per key press.
                if (epilogueIndex < 7)
                {
                    hintText = battle.narrativeTexts[epilogueIndex][battle.narrativeTiers[epilogueIndex]];
                    statusText = hintText;
                    epilogueIndex++;
                    return;
                }
                scoreShown = true;
                return;
            }
            case 24:
                handleKeyPress();
                return;
            case 26:
                // As on the title path (handleTitleKeys), the first key after a message only clears it.
                if (confirmPending)
                {
                    confirmPending = false;
                    return;
                }
                handleLoginKey();
                return;
            default:
                return;
        }
        // Screens 11 and 12: entering a gold amount.
        if (awaitingConfirm)
        {
            awaitingConfirm = false;
            confirming = false;
            amountEditing = true;
            return;
        }
        switch (keyAction)
        {
            case 1:
                if (amountEditing)
                {
                    incrementDigit(amountBuf, amountIndex);
                    // The typed gold is limited to the smaller of the city's gold and 100.
                    short limit = battle.gold[battle.currentCity];
                    if (limit > 100)
                    {
                        limit = 100;
                    }
                    if (exceedsValue(limit, amountBuf))
                    {
                        decrementDigit(amountBuf, amountIndex);
                        return;
                    }
                    return;
                }
                confirming = false;
                return;
            case 2:
                if (amountEditing)
                {
                    decrementDigit(amountBuf, amountIndex);
                    short limit = battle.gold[battle.currentCity];
                    if (limit > 100)
                    {
                        limit = 100;
                    }
                    if (exceedsValue(limit, amountBuf))
                    {
                        incrementDigit(amountBuf, amountIndex);
                        return;
                    }
                    return;
                }
                confirming = true;
                return;
            case 4:
                if (amountEditing)
                {
                    amountIndex = incrementLevel(amountIndex);
                    return;
                }
                if (!confirming)
                {
                    selectedIndex = 0;
                    return;
                }
                if (confirming)
                {
                    choice ^= 1;
                    return;
                }
                break;
            case 8:
                if (amountEditing)
                {
                    amountIndex = decrementLevel(amountIndex);
                    return;
                }
                // The second option is reachable only when the city has treasures. Moving to it
                // zeroes goldReward.
                if (!confirming)
                {
                    if (battle.treasures[battle.currentCity] > 0)
                    {
                        selectedIndex = 1;
                        goldReward = 0;
                        amountBuf = encodeValue(goldReward);
                        return;
                    }
                    break;
                }
                if (confirming)
                {
                    choice ^= 1;
                    return;
                }
                break;
            case 16:
                // On the gold row, confirm toggles editing and reads the buffer into goldReward on
                // both edges, so the hint always shows the current amount.
                if (selectedIndex == 0)
                {
                    amountEditing = !amountEditing;
                    amountIndex = 0;
                    goldReward = decodeValue(amountBuf);
                    setHint(new StringBuffer().append("gold:").append(goldReward).toString());
                }
                if (confirming)
                {
                    if (awaitingConfirm)
                    {
                        awaitingConfirm = false;
                        confirming = false;
                        return;
                    }
                    if (choice == 0)
                    {
                        if (selectedIndex == 0)
                        {
                            // Zero gold is not applied. A notice is raised, and the next key
                            // reopens editing.
                            if (goldReward == 0)
                            {
                                awaitingConfirm = true;
                                return;
                            }
                            awaitingConfirm = false;
                            battle.applyResourceChange(goldReward, 0);
                            setHint("go here");
                            return;
                        }
                        // The second option applies a fixed 200.
                        battle.applyResourceChange((short) 200, 0);
                        return;
                    }
                    // Choice 1 and back both apply nothing and pass 1.
                    battle.applyResourceChange((short) 0, 1);
                    return;
                }
                break;
            case 32:
                battle.applyResourceChange((short) 0, 1);
                break;
            default:
                return;
        }
    }

    /**
     * Buys the item picked in the menu. Stats 15, 23 and 22 need force of the target above
     * 95, 95 and 90; stat 30 needs charisma above 90; any other stat has no requirement. Player
     * outcomes set phase: 1 bought, 3 could not pay, 4 requirement not met. The other side
     * reports the same outcomes through reportWeaponPurchase(0), (2) and (3).
     */
    private final void executeOrder() {
        byte k;
        if ((k = shopItemAt(category, selectedIndex)) == 15 || k == 23) {
            if (this.battle.force[this.battle.actingGeneral] > 95) {
                if (this.shopFromBattle) {
                    if (buyItem(k)) {
                        // Only the requirement-gated items mark the buyer's cell weight; the plain
                        // branch below leaves it alone.
                        this.battle.battleShopTier[this.battle.battleCity] = 1;
                        this.battle.phase = 1;
                    } else {
                        this.battle.phase = 3;
                    }
                } else if (buyItem(k)) {
                    this.battle.shopTier[this.battle.currentCity] = 1;
                    this.battle.reportWeaponPurchase(0);
                } else {
                    this.battle.reportWeaponPurchase(2);
                }
            } else if (this.shopFromBattle) {
                this.battle.phase = 4;
            } else {
                this.battle.reportWeaponPurchase(3);
            }
        } else if (k == 22) {
            if (this.battle.force[this.battle.actingGeneral] > 90) {
                if (buyItem(k)) {
                    if (this.shopFromBattle) {
                        this.battle.battleShopTier[this.battle.battleCity] = 1;
                        this.battle.phase = 1;
                    } else {
                        this.battle.shopTier[this.battle.currentCity] = 1;
                        this.battle.reportWeaponPurchase(0);
                    }
                } else if (this.shopFromBattle) {
                    this.battle.phase = 3;
                } else {
                    this.battle.reportWeaponPurchase(2);
                }
            } else if (this.shopFromBattle) {
                this.battle.phase = 4;
            } else {
                this.battle.reportWeaponPurchase(3);
            }
        } else if (k == 30) {
            if (this.battle.charisma[this.battle.actingGeneral] > 90) {
                if (buyItem(k)) {
                    if (this.shopFromBattle) {
                        this.battle.battleShopTier[this.battle.battleCity] = 1;
                        this.battle.phase = 1;
                    } else {
                        this.battle.shopTier[this.battle.currentCity] = 1;
                        this.battle.reportWeaponPurchase(0);
                    }
                } else if (this.shopFromBattle) {
                    this.battle.phase = 3;
                } else {
                    this.battle.reportWeaponPurchase(2);
                }
            } else if (this.shopFromBattle) {
                this.battle.phase = 4;
            } else {
                this.battle.reportWeaponPurchase(3);
            }
        } else if (buyItem(k)) {
            if (this.shopFromBattle) {
                this.battle.phase = 1;
            } else {
                this.battle.reportWeaponPurchase(0);
            }
        } else if (this.shopFromBattle) {
            this.battle.phase = 3;
        } else {
            this.battle.reportWeaponPurchase(2);
        }
    }

    /**
     * Charges the cost of the item at weaponIndex and equips it. The player pays from
     * battle.playerGold and equips the unit at actorId; the other side pays from gold of
     * its active unit and equips actingGeneral. A cost equal to the balance is allowed and leaves
     * zero. On false nothing has been changed.
     */
    private final boolean buyItem(byte weaponIndex /* index into weapon list */) {
        short cost = this.battle.itemPrices[weaponIndex];
        if (this.shopFromBattle) {
            if (this.battle.playerGold < cost) {
                return false;
            }
            this.battle.playerGold -= cost;
            // Category 3 writes to mounts, every other category to weapons.
            if (this.category == 3) {
                this.battle.mounts[this.actorId] = weaponIndex;
            } else {
                this.battle.weapons[this.actorId] = weaponIndex;
            }
        } else {
            if (this.battle.gold[this.battle.currentCity] < cost) {
                return false;
            }
            this.battle.gold[this.battle.currentCity] -= cost;
            if (this.category == 3) {
                this.battle.mounts[this.battle.actingGeneral] = weaponIndex;
            } else {
                this.battle.weapons[this.battle.actingGeneral] = weaponIndex;
            }
        }
        return true;
    }

    /**
     * Rows 0 and 1 of settingValues take 0..1 and row 2 takes 0..4. While confirming, left and
     * right pick choice 1 or 0 instead of editing.
     */
    private final void handleKeyPress() {
        switch (this.keyAction) {
            case 1:
                if (this.settingsRow > 0) {
                    this.settingsRow = (byte) (this.settingsRow - 1);
                }
                break;
            case 8:
                if (this.confirming) {
                    this.choice = 1;
                    break;
                }
                // The increment cannot overflow the byte because every row is clamped to 4 or less
                // right after.
                this.settingValues[this.settingsRow] = (byte) (this.settingValues[this.settingsRow] + 1);
                if ((this.settingsRow < 2) && (this.settingValues[this.settingsRow] > 1)) {
                    this.settingValues[this.settingsRow] = 1;
                }
                if ((this.settingsRow == 2) && (this.settingValues[this.settingsRow] > 4)) {
                    this.settingValues[this.settingsRow] = 4;
                }
                break;
            case 4:
                if (this.confirming) {
                    this.choice = 0;
                    break;
                }
                this.settingValues[this.settingsRow] = (byte) (this.settingValues[this.settingsRow] - 1);
                if (this.settingValues[this.settingsRow] < 0) {
                    this.settingValues[this.settingsRow] = 0;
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
                    this.volumeLevel = this.settingValues[2];
                    if (this.settingValues[0] == 0) {
                        // Row 0 at 0 turns musicEnabled on. Row 2 becomes the volume level passed to
                        // setVolume.
                        this.musicEnabled = true;
                    } else {
                        this.musicEnabled = false;
                    }
                    if (this.musicEnabled) {
                        // With currentTrack 0, starting plays track 1 and the volume row is not
                        // applied.
                        if (this.currentTrack == 0) {
                            playMusic(1);
                        } else {
                            setVolume(this.volumeLevel);
                        }
                    } else if (this.currentTrack > 0) {
                        setVolume(this.volumeLevel);
                        stopMusic();
                    }
                }
                setScreen((byte) 6);
                break;
            case 2:
                if (this.settingsRow < 2) {
                    this.settingsRow = (byte) (this.settingsRow + 1);
                }
                break;
            case 32:
                setScreen((byte) 6);
                break;
        }
    }

    /**
     * The checks run in priority order and each returns early. While duelOutcome stays above 0 and
     * not 100, every call copies it into duelPhase and goes no further.
     */
    public final void handleDuelKeys() {
        if (this.confirmPending) {
            this.confirmPending = false;
            return;
        }
        // awardedItem at -1 means none pending. Any pending result is consumed once and sends
        // phase to 1.
        if (this.awardedItem >= 0) {
            this.awardedItem = -1;
            this.battle.phase = 1;
            return;
        }
        if (this.duelOutcome == 100) {
            this.duelOutcome = 0;
            return;
        }
        if (this.duelOutcome > 0) {
            this.duelPhase = this.duelOutcome;
            return;
        }
        if (this.choosingDuelCommand) {
            switch (this.keyAction) {
                case 4:
                    // duelCommand is kept within 0..5.
                    if (this.duelCommand > 0) {
                        this.duelCommand = ((byte) (this.duelCommand - 1));
                    }
                    break;
                case 8:
                    if (this.duelCommand < 5) {
                        this.duelCommand = ((byte) (this.duelCommand + 1));
                    }
                    break;
                case 16:
                    // Row 5 only shows the surrender message when loyalty of the actor is 100;
                    // otherwise fire falls through.
                    if ((this.duelCommand == 5) && (this.battle.loyalty[this.actorId] == 100)) {
                        this.messageText = GameText.surrenderMessage;
                        this.confirmPending = true;
                        break;
                    }
                    // Row 3 offers the defection prompt once. recruitOffered is not cleared in this
                    // method, so a second fire on row 3 ends combat instead.
                    if ((!this.recruitOffered) && (this.choosingDuelCommand) && (this.duelCommand == 3)) {
                        this.duelOutcome = 2;
                        this.recruitOffered = true;
                        this.battleMessage = "良禽择木,何不趁此另投明主...";
                        break;
                    }
                    this.choosingDuelCommand = false;
                    break;
            }
        }
    }

    /**
     * Row orderCursor stays within 0..3. The value on row 0 ranges 0..4 and on other rows 0..3. The
     * limit i comes from the row before the move, which is the one being changed.
     */
    private final void moveOption(int direction) {
        int i = 4;
        if (this.battle.orderCursor == 0) {
            i = 5;
        }
        switch (direction) {
            case 8:
                if (this.battle.orderCursor < 3) {
                    this.battle.orderCursor = ((byte) (this.battle.orderCursor + 1));
                }
                break;
            case 2:
                if (this.battle.orderCursor > 0) {
                    this.battle.orderCursor = ((byte) (this.battle.orderCursor - 1));
                }
                break;
            case 4:
                if (this.battle.kindOrders[this.battle.orderCursor] > 0) {
                    this.battle.kindOrders[this.battle.orderCursor] = ((byte) (this.battle.kindOrders[this.battle.orderCursor] - 1));
                }
                break;
            case 6:
                if (this.battle.kindOrders[this.battle.orderCursor] < i - 1) {
                    this.battle.kindOrders[this.battle.orderCursor] = ((byte) (this.battle.kindOrders[this.battle.orderCursor] + 1));
                }
                break;
        }
    }

    /**
     * formationChoice is kept within 0..3.
     */
    private final void adjustMenuDepth(int direction) {
        switch (direction) {
            case 6:
                if (this.formationChoice < 3) {
                    this.formationChoice = ((byte) (this.formationChoice + 1));
                }
                break;
            case 4:
                if (this.formationChoice > 0) {
                    this.formationChoice = ((byte) (this.formationChoice - 1));
                }
                break;
        }
    }

    public final void handleFieldBattleKeys() {
        // The first key after a message only dismisses it. battleEventShown decides whether the dismissal
        // moves phase to 2 or returns to option selection with row 0 reset to 1.
        if (this.confirmPending) {
            this.confirmPending = false;
            if (this.battleEventShown) {
                this.battleEventShown = false;
                this.battle.phase = 2;
            } else {
                this.battle.fieldPanelState = 1;
                if (this.duelOnDismiss) {
                    this.duelOnDismiss = false;
                    this.battle.phase = 1;
                }
                this.battle.kindOrders[0] = 1;
            }
            return;
        }
        if (this.blastCharging) {
            return;
        }
        switch (this.keyAction) {
            case 4:
                if (this.actionState == 1) {
                    adjustMenuDepth(4);
                } else if (this.battle.fieldPanelState == 1) {
                    if (this.boardScrollX > 0) {
                        this.boardScrollX = ((byte) (this.boardScrollX - 1));
                    }
                } else if ((this.tacticCardsOpen) && (this.cardIndex > 0)) {
                    this.cardIndex = ((byte) (this.cardIndex - 1));
                } else if (!this.tacticCardsOpen) {
                    moveOption(4);
                }
                break;
            case 8:
                if (this.actionState == 1) {
                    adjustMenuDepth(6);
                } else if (this.battle.fieldPanelState == 1) {
                    // The <= 0 test caps boardScrollX at 1, so left and right toggle it between 0 and
                    // 1.
                    if (this.boardScrollX <= 0) {
                        this.boardScrollX = ((byte) (this.boardScrollX + 1));
                    }
                } else if ((this.tacticCardsOpen) && (this.cardIndex < 5)) {
                    this.cardIndex = ((byte) (this.cardIndex + 1));
                } else if (!this.choosingPlan) {
                    moveOption(6);
                }
                break;
            case 1:
                if ((this.actionState == 2) && (!this.tacticCardsOpen)) {
                    moveOption(2);
                }
                break;
            case 2:
                if ((this.actionState == 2) && (!this.tacticCardsOpen)) {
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
                        if (this.tacticCardsOpen) {
                            this.tacticCardsOpen = false;
                            boolean success = false;
                            this.confirmPending = true;
                            // The tactic cost is taken before any roll, so a tactic that then
                            // fails is still paid for.
                            if (this.battle.homeTacticPoints < BattleThread.skillCardCost(this.cardIndex)) {
                                this.messageText = "战术能力不够";
                                break;
                            }
                            byte card = this.cardIndex;
                            this.battle.homeTacticPoints -= BattleThread.skillCardCost(card);
                            int diff;
                            int chance;
                            switch (card) {
                                case 0:
                                    // A negative diff always fails. Otherwise diff is narrowed to
                                    // a byte for cappedSqrt, and success needs roll % 100 <=
                                    // chance * 10. For example chance 3 accepts 31 of the 100
                                    // remainders 0..99.
                                    diff = this.battle.intelligence[this.battle.actingGeneral] + 20 - this.battle.intelligence[this.battle.targetGeneral];
                                    if (diff >= 0) {
                                        chance = BattleThread.cappedSqrt((short) ((byte) diff));
                                        int roll = this.battle.nextRandom();
                                        if (roll % 100 <= chance * 10) {
                                            success = true;
                                        }
                                    } else {
                                        success = false;
                                    }
                                    if (success) {
                                        this.battle.homeTactic = 20;
                                        break;
                                    }
                                    success = false;
                                    break;
                                // Cards 2 to 5 never fail once paid. Cards 0, 2, 3 and 4 leave
                                // homeTactic non-zero, which blocks opening the card list again.
                                case 5:
                                    success = true;
                                    break;
                                case 1:
                                    diff = this.battle.force[this.battle.targetGeneral] + this.battle.energy[this.battle.targetGeneral] - this.battle.force[this.battle.actingGeneral] - this.battle.energy[this.battle.actingGeneral] + 30;
                                    chance = BattleThread.cappedSqrt((short) diff);
                                    // The roll is taken modulo 51. For a non-negative roll, chance
                                    // 5 or more always succeeds.
                                    if (this.battle.nextRandom() % 51 <= chance * 10) {
                                        success = true;
                                    }
                                    break;
                                case 2:
                                    this.battle.homeTactic = 51;
                                    success = true;
                                    break;
                                case 3:
                                    this.battle.homeTactic = 68;
                                    success = true;
                                    break;
                                case 4:
                                    this.battle.homeTactic = 83;
                                    success = true;
                            }
                            if (success) {
                                // skillNames entries must be at least two characters long, or
                                // substring throws.
                                this.messageText = new StringBuffer().append("计策[").append(GameText.skillNames[this.cardIndex].substring(0, 2)).append("] 施用成功！").toString();
                                if (this.cardIndex == 1) {
                                    // When this message is dismissed, duelOnDismiss makes the confirm
                                    // branch at the top of this method set phase to 1.
                                    this.duelOnDismiss = true;
                                    break;
                                }
                                if (this.cardIndex == 5) {
                                    // Card 5 ends tactic input at once. blastCharging makes later calls
                                    // return early, and confirmPending is cleared again, so this
                                    // message is not waited on.
                                    this.blastCharging = true;
                                    this.battle.homeBlastTimer = 40;
                                    this.confirmPending = false;
                                    this.battle.orderCursor = 0;
                                    this.battle.kindOrders[0] = 0;
                                    this.battle.fieldPanelState = 1;
                                }
                                break;
                            }
                            this.messageText = new StringBuffer().append("计策[").append(GameText.skillNames[this.cardIndex].substring(0, 2)).append("] 施用失败！").toString();
                            break;
                        }
                        if (this.battle.fieldPanelState == 1) {
                            this.battle.fieldPanelState = 2;
                            break;
                        }
                        // Option value 4 on row 0 opens the card list, and only when no tactic is
                        // already active.
                        if (this.battle.kindOrders[0] == 4) {
                            if (this.battle.homeTactic != 0) {
                                this.confirmPending = true;
                                this.messageText = "计策使用中!";
                                this.battle.kindOrders[0] = 0;
                                return;
                            }
                            this.tacticCardsOpen = true;
                            this.cardIndex = 0;
                        } else {
                            this.battle.fieldPanelState = 1;
                        }
                        // Every confirm that falls through to here sends the option cursor back to
                        // row 0.
                        this.battle.orderCursor = 0;
                }
                break;
            case 32:
                // Back returns from state 2 to 1 and closes the card list. Nothing is refunded
                // here, because the cost is only charged on confirm.
                if (this.battle.fieldPanelState == 2) {
                    this.battle.fieldPanelState = 1;
                }
                if (this.tacticCardsOpen) {
                    this.tacticCardsOpen = false;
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
                // Asking for code 8 also moves phase to 1, so calling this only to read the text
                // still changes the battle state.
                this.battle.phase = 1;
                break;
            case 19:
                str = "武将中计,无法动弹!";
                break;
            case 20:
            case 22:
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
  private byte subState;
  private short[] affectedCity;
  private boolean attackResolved;
  private boolean paused;
  private int tickCount;
  private boolean needsRepaint;
  public byte sideIndex;
  public byte turnIndex;
  public boolean ready;

  /**
   * Runs once per tick. It first consumes a one-shot skip, then a pending return to the command
   * cycle, then any queued result code in mapResultCode, and only then the key in keyAction. Cases
   * that return early leave the key unprocessed for this call.
   */
  public final void handleBattleMapKeys() {
    if (confirmPending) {
      confirmPending = false;
      return;
    }
    if (planResultShown) {
      planResultShown = false;
      commandBarOpen = true;
      choosingUnit = false;
      return;
    }
    // A nonzero mapResultCode is a queued result code. Every handled code is reset to 0 so it is acted
    // on once. Codes 4 and 10 to 19 fall through to the key handling below.
    switch (mapResultCode) {
      case 2:
      case 3:
        battle.phase = 1;
        mapResultCode = 0;
        return;
      case 4:
        mapResultCode = 0;
        break;
      case 5:
      case 6:
      case 22: {
        mapResultCode = 0;
        short[] retreated = new short[10];
        short[] captured = new short[10];
        short[] kept = new short[10];
        byte keptCount = 0;
        byte retreatedCount = 0;
        byte capturedCount = 0;
        boolean havePlayerCaptain = false;
        // Partitions the listed units by playerArmyStates. Values 1 to 3 drop out, and only 2 is
        // remembered for re-placement. Values 0 or above 3 stay. All lists here hold 10 entries,
        // so each side has at most 10 units.
        for (byte idx = 0; idx < battle.playerArmySize; ++idx) {
          if (battle.playerArmyStates[idx] != 0 && battle.playerArmyStates[idx] <= 3) {
            if (battle.playerArmyStates[idx] == 2)
              retreated[retreatedCount++] = battle.playerArmy[idx];
          } else
            kept[keptCount++] = battle.playerArmy[idx];
        }
        for (int i = 0; i < keptCount; ++i)
          battle.playerArmy[i] = kept[i];
        battle.playerArmySize = keptCount;
        short[] survivors = new short[10];
        byte survivorCount = 0;
        // A captain counts as present when attack slot 0 has state 2 or 3, or when pickComputerRetreatCity()
        // yields no free slot.
        if (battle.aiArmyStates[0] == 2 || battle.aiArmyStates[0] == 3 || battle.pickComputerRetreatCity() < 0) {
          havePlayerCaptain = true;
          // Forcing state 3 makes slot 0 drop out in the next loop without being added to the
          // captured list, because only state 2 is captured.
          if (battle.loyalty[battle.aiArmy[0]] == 100) {
            battle.targetFaction = battle.findGroupIndex(battle.aiLord);
            battle.chapter = 1;
            battle.aiArmyStates[0] = 3;
          }
        }
        // Same partition for the attacking side: state 2 is captured, states 1 and 3 vanish, and 0
        // or above 3 survive.
        for (byte idx = 0; idx < battle.aiArmySize; ++idx) {
          if (battle.aiArmyStates[idx] != 0 && battle.aiArmyStates[idx] <= 3) {
            if (battle.aiArmyStates[idx] == 2)
              captured[capturedCount++] = battle.aiArmy[idx];
          } else
            survivors[survivorCount++] = battle.aiArmy[idx];
        }
        battle.aiArmySize = survivorCount;
        for (byte idx = 0; idx < battle.aiArmySize; ++idx)
          battle.aiArmy[idx] = survivors[idx];
        byte unitIdx = 0;
        // Each survivor takes a slot from pickComputerRetreatCity(). Once no slot is left, that survivor and
        // all after it are treated as captured.
        while (unitIdx < battle.aiArmySize) {
          byte slot;
          if ((slot = battle.pickComputerRetreatCity()) >= 0) {
            // Without a captain, the first survivor placed receives the base attack and defense
            // bonus.
            if (!havePlayerCaptain && unitIdx == 0) {
              battle.gold[slot] += battle.aiGold;
              battle.food[slot] += battle.aiFood;
              // Both stats are capped at 9999. For example, 9800 plus a bonus of 500 stores 9999,
              // not 10300.
              if (battle.gold[slot] > 9999)
                battle.gold[slot] = 9999;
              if (battle.food[slot] > 9999)
                battle.food[slot] = 9999;
            }
            battle.retreatComputerGeneral(battle.aiArmy[unitIdx], slot);
            unitIdx++;
            continue;
          }
          for (byte rest = unitIdx; rest < battle.aiArmySize; ++rest)
            captured[capturedCount++] = battle.aiArmy[rest];
          break;
        }
        byte retreatIdx = 0;
        // Retreated units get a new mood and a slot. If slots run out, the rest go back onto the
        // unit list.
        while (retreatIdx < retreatedCount) {
          byte slot;
          if ((slot = battle.pickComputerRetreatCity()) >= 0) {
            battle.randomizeMood(retreated[retreatIdx]);
            battle.retreatComputerGeneral(retreated[retreatIdx], slot);
            retreatIdx++;
            continue;
          }
          for (byte rest = retreatIdx; rest < retreatedCount; ++rest)
            battle.playerArmy[battle.playerArmySize++] = retreated[rest];
          break;
        }
        // Captured units join the unit list up to 10 entries. Any beyond that are appended to the
        // overflow list of the battleCity unit, and its counter is kept in step.
        for (byte capIdx = 0; capIdx < capturedCount; ++capIdx) {
          if (battle.playerArmySize >= 10) {
            battle.hiddenGenerals[battle.battleCity] = BattleThread.appendShort(battle.hiddenGenerals[battle.battleCity],
                battle.hiddenCount[battle.battleCity], captured[capIdx]);
            battle.hiddenCount[battle.battleCity]++;
          } else {
            battle.randomizeMood(captured[capIdx]);
            battle.playerArmy[battle.playerArmySize++] = captured[capIdx];
          }
        }
        battle.setCityGenerals(battle.playerArmy, battle.playerArmySize);
        // The battleCity unit's stats are reset from playerFood and playerGold before the
        // optional captain bonus, so the bonus is never added twice.
        battle.food[battle.battleCity] = battle.playerFood;
        battle.gold[battle.battleCity] = battle.playerGold;
        if (havePlayerCaptain) {
          battle.gold[battle.battleCity] += battle.aiGold;
          battle.food[battle.battleCity] += battle.aiFood;
          if (battle.gold[battle.battleCity] > 9999)
            battle.gold[battle.battleCity] = 9999;
          if (battle.food[battle.battleCity] > 9999)
            battle.food[battle.battleCity] = 9999;
        }
        battle.phase = 4;
        byte gtDes = battle.findGroupIndex(battle.playerLord);
        byte gtSrc = battle.findGroupIndex(battle.cityOwners[battle.battleCity]);
        // The count is lowered before the search, so the loop only scans the entries that remain.
        // If the unit is not found among them, it was the last entry and is dropped by the smaller
        // count. Example: [4,7,9] removing 7 gives pos 1 and shifts to [4,9]. Removing 9 gives pos
        // 2, no shift, and the count becomes 2.
        battle.cityCounts[gtSrc]--;
        byte pos = battle.cityCounts[gtSrc];
        for (byte j = 0; j < battle.cityCounts[gtSrc]; ++j) {
          if (battle.factionCities[gtSrc][j] == battle.battleCity) {
            pos = j;
            break;
          }
        }
        // Reading j + 1 stays within the old count, so the shift never reads past the original
        // members.
        for (byte j = pos; j < battle.cityCounts[gtSrc]; ++j)
          battle.factionCities[gtSrc][j] = battle.factionCities[gtSrc][j + 1];
        battle.factionCities[gtDes][battle.cityCounts[gtDes]] = battle.battleCity;
        battle.cityCounts[gtDes]++;
        battle.cityOwners[battle.battleCity] = battle.rulers[gtDes];
        battle.governors[battle.battleCity] = battle.playerArmy[0];
        // An emptied source group sets chapter 4 and clears the target slot's flag.
        if (battle.cityCounts[gtSrc] == 0) {
          battle.chapter = 4;
          battle.factionIds[battle.targetFaction] = 0;
        }
        battle.phase = 4;
        break;
      }
      case 7:
      case 9:
      case 20:
      case 21: {
        mapResultCode = 0;
        this.choosingUnit = false;
        this.inSubmenu = true;
        battle.actingGeneral = battle.playerArmy[0];
        battle.listRetreatCities(battle.battleCity);
        boolean retreating;
        // With no candidates and the first target in front, withdrawal depends on removeDefeatedGeneral.
        // When it returns false, no status text is set.
        if (battle.candidateCount == 0 && battle.actingGeneral == battle.playerLord) {
          if (!battle.removeDefeatedGeneral(battle.actingGeneral, true)) {
            retreating = false;
          } else {
            battle.actingGeneral = battle.playerArmy[battle.cursor];
            battle.phase = 0;
            retreating = true;
          }
        } else {
          battle.cursor = 0;
          battle.view.choosingRetreatCity = true;
          retreating = true;
        }
        if (retreating) {
          statusText = "\u64a4\u9000\u6b66\u5c06 " + battle.names[battle.actingGeneral];
        }
        return;
      }
      case 8:
        mapResultCode = 0;
        battle.phase = 1;
        return;
      // Codes 10 to 14 also set phase to 1, then share the reset with 15 to 19.
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
        battle.phase = 1;
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        mapResultCode = 0;
        break;
      case 100:
        mapResultCode = 0;
        battle.phase = 1;
        return;
      default:
        break;
    }

    if (generalCardShown) {
      generalCardShown = false;
      statusText = "\u8bf7\u9009\u62e9\u8981\u4fa6\u5bdf\u7684\u6b66\u5c06";
      return;
    }
    // 1/2/4/8 move up/down/left/right, 16 confirms, 32 cancels
    switch (keyAction) {
      case 1:
        // Moving during a move order needs a cell where occupantSide is 0 and a moveCost no higher
        // than playerMobility. The cursor row never goes below 0.
        if (movingUnit && actorRow > 0) {
          if (BattleThread.occupantSide(this.battle.occupancy[actorRow - 1][actorCol]) == 0) {
            int aStep = BattleThread.moveCost(this.battle.occupancy[actorRow - 1][actorCol],
                this.battle.troopTypes[this.actorId]);
            new StringBuffer().append("aStep:").append(aStep).append("-").append(this.battle.playerMobility).toString();
            if (aStep <= this.battle.playerMobility) {
              // During command turns the step cost is paid from playerMobility. During deployment,
              // playerMobility is left alone and each step uses one of the 3 deploySteps instead.
              if (this.deploymentDone) {
                this.battle.playerMobility -= aStep;
              } else {
                if (this.deploySteps <= 0)
                  return;
                this.deploySteps--;
              }
              // mapCursorRow and mapCursorCol are the cursor position on screen. Adding mapScrollY or
              // mapScrollX gives the absolute row or column, as used by selectUnitAtCursor.
              if (mapCursorRow > 0)
                mapCursorRow--;
              moveStepTaken = true;
              actorRow--;
              this.battle.playerArmyY[activeSlot] = actorRow;
            }
          }
          new StringBuffer().append("curP:").append(this.battle.playerArmyX[activeSlot]).append("-")
              .append(this.battle.playerArmyY[activeSlot]).toString();
          return;
        }
        if (this.choosingPlan) {
          moveChoice(2);
          return;
        }
        if (this.choosingUnit || (this.scoutOrderActive && !generalCardShown)
            || (this.planOrderActive && !this.choosingPlan) || this.awaitingAttack) {
          moveCursor(2);
        }
        return;
      case 2:
        if (movingUnit && actorRow < this.battle.mapHeight - 2) {
          int aStep;
          if (BattleThread.occupantSide(this.battle.occupancy[actorRow + 1][actorCol]) == 0
              && (aStep = BattleThread.moveCost(this.battle.occupancy[actorRow + 1][actorCol],
                  this.battle.troopTypes[this.actorId])) <= this.battle.playerMobility) {
            if (this.deploymentDone) {
              this.battle.playerMobility -= aStep;
            } else {
              if (this.deploySteps <= 0)
                return;
              this.deploySteps--;
            }
            if (mapCursorRow < 18)
              mapCursorRow++;
            actorRow++;
            this.battle.playerArmyY[activeSlot] = actorRow;
            this.moveStepTaken = true;
          }
          return;
        }
        if (this.choosingPlan) {
          moveChoice(8);
          return;
        }
        if (this.choosingUnit || (this.scoutOrderActive && !generalCardShown)
            || (this.planOrderActive && !this.choosingPlan) || this.awaitingAttack) {
          moveCursor(8);
        }
        return;
      case 4:
        // While a yes/no prompt is open, left picks 0 (yes) and right picks 1 (no) through
        // confirmIndex.
        if (!entryPromptOpen && !healPromptOpen) {
          if (movingUnit && actorCol > 0) {
            int aStep;
            if (BattleThread.occupantSide(this.battle.occupancy[actorRow][actorCol - 1]) == 0
                && (aStep = BattleThread.moveCost(this.battle.occupancy[actorRow][actorCol - 1],
                    this.battle.troopTypes[this.actorId])) <= this.battle.playerMobility) {
              if (this.deploymentDone) {
                this.battle.playerMobility -= aStep;
              } else {
                if (this.deploySteps <= 0)
                  return;
                this.deploySteps--;
              }
              if (mapCursorCol > 0)
                mapCursorCol--;
              else if (mapScrollX > 0)
                mapScrollX--;
              actorCol--;
              this.battle.playerArmyX[activeSlot] = actorCol;
              this.moveStepTaken = true;
            }
            return;
          }
          if (this.commandBarOpen) {
            moveActionBarCursor(4);
            return;
          }
          if (this.choosingUnit || (this.scoutOrderActive && !generalCardShown)
              || (this.planOrderActive && !this.choosingPlan) || this.awaitingAttack) {
            moveCursor(4);
            return;
          }
          if (this.choosingPlan) {
            moveChoice(4);
            return;
          }
          if (this.choosingRetreatCity) {
            moveMenuCursor(4);
          }
          return;
        }
        confirmIndex = 0;
        return;
      case 8:
        if (!entryPromptOpen && !healPromptOpen) {
          if (movingUnit && actorCol < this.battle.mapWidth - 2) {
            int aStep;
            if (BattleThread.occupantSide(this.battle.occupancy[actorRow][actorCol + 1]) == 0
                && (aStep = BattleThread.moveCost(this.battle.occupancy[actorRow][actorCol + 1],
                    this.battle.troopTypes[this.actorId])) <= this.battle.playerMobility) {
              if (this.deploymentDone) {
                this.battle.playerMobility -= aStep;
              } else {
                if (this.deploySteps <= 0)
                  return;
                this.deploySteps--;
              }
              // The screen column runs from 0 to 14. Past that, the view scrolls through
              // mapScrollX, which is capped at mapWidth - 15.
              if (mapCursorCol < 14) {
                mapCursorCol++;
              } else if (mapScrollX < this.battle.mapWidth - 15) {
                mapScrollX++;
              }
              actorCol++;
              this.battle.playerArmyX[activeSlot] = actorCol;
              this.moveStepTaken = true;
            }
            return;
          }
          if (this.commandBarOpen) {
            moveActionBarCursor(6);
            return;
          }
          if (this.choosingUnit || (this.scoutOrderActive && !generalCardShown)
              || (this.planOrderActive && !this.choosingPlan) || this.awaitingAttack) {
            moveCursor(6);
            return;
          }
          if (this.choosingPlan) {
            moveChoice(6);
            return;
          }
          if (this.choosingRetreatCity) {
            moveMenuCursor(6);
          }
          return;
        }
        confirmIndex = 1;
        return;
      case 16:
        // Choosing yes costs 50 from playerGold and adds the healed amount to energy.
        if (healPromptOpen) {
          if (confirmIndex == 0) {
            battle.playerGold -= 50;
            battle.energy[actorId] += battle.rollEnergyRestore();
            // A value above the maximum or below zero is set to the maximum.
            if (battle.energy[actorId] > battle.maxEnergy[actorId] || battle.energy[actorId] < 0)
              battle.energy[actorId] = battle.maxEnergy[actorId];
            mapResultCode = 17;
          } else {
            confirmIndex = 0;
          }
          choosingUnit = true;
          healPromptOpen = false;
          return;
        }
        if (entryPromptOpen) {
          if (confirmIndex == 0) {
            // The low 4 bits of an occupancy cell give its type. Type 4 heals, and types 1 and 3
            // move to phases 5 and 6.
            byte cellType = (byte) (battle.occupancy[actorRow][actorCol] & 0xF);
            if (cellType == 4) {
              if (battle.energy[actorId] == battle.maxEnergy[actorId]) {
                choosingUnit = true;
                mapResultCode = 15;
              } else if (battle.playerGold < 50) {
                choosingUnit = true;
                mapResultCode = 16;
              } else {
                promptText = "\u662f\u5426\u5bf9\u6b66\u5c06\u8fdb\u884c\u6cbb\u7597?";
                healPromptOpen = true;
              }
            } else if (cellType == 1) {
              battle.phase = 5;
            } else if (cellType == 3)
              battle.phase = 6;
          } else {
            confirmIndex = 0;
            choosingUnit = true;
          }
          entryPromptOpen = false;
          return;
        }
        if (choosingUnit) {
          selectUnitAtCursor();
          return;
        }
        if (commandBarOpen) {
          commandBarOpen = false;
          if (cycleIndex == 0 && battle.playerArmyStates[activeSlot] > 3) {
            mapResultCode = 19;
            choosingUnit = true;
            return;
          }
          beginAction(cycleIndex);
          cycleIndex = 0;
          this.inSubmenu = true;
          return;
        }
        if (inSubmenu) {
          if (movingUnit) {
            this.battle.playerArmyX[activeSlot] = actorCol;
            this.battle.playerArmyY[activeSlot] = actorRow;
            this.battle.occupancy[actorRow][actorCol] |= 0x40;
            this.inSubmenu = false;
            this.movingUnit = false;
            this.moveStepTaken = false;
            // During deployment, each slot is placed in turn. After slot playerArmySize - 1, command
            // mode begins with 3 action points and phase 1.
            if (!this.deploymentDone) {
              if (this.activeSlot == this.battle.playerArmySize - 1) {
                this.deploymentDone = true;
                this.activeSlot = 0;
                this.choosingUnit = true;
                this.deploySteps = 3;
                battle.phase = 1;
                this.statusText = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
              } else {
                this.inSubmenu = true;
                this.movingUnit = true;
                this.activeSlot++;
                this.deploySlotReady = false;
                startDeployment();
              }
            } else {
              // In command mode, stopping on a type 1, 3 or 4 cell opens an entry prompt. Any
              // other type returns to unit selection.
              byte cellType = (byte) (this.battle.occupancy[actorRow][actorCol] & 0xF);
              boolean auto = (cellType == 3 || cellType == 4 || cellType == 1);
              if (!auto) {
                this.choosingUnit = true;
                this.statusText = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
                return;
              }
              promptText = "\u662f\u5426\u8fdb\u5165\u6751\u5e84?";
              entryPromptOpen = true;
            }
          } else if (scoutOrderActive) {
            selectGeneralAtCursor();
          } else if (awaitingAttack) {
            attack();
          } else if (planOrderActive) {
            executePlan();
          } else if (choosingRetreatCity) {
            if (selectedIndex == battle.candidateCount) {
              battle.retreatGeneralTo((byte) 0);
            } else
              battle.retreatGeneralTo(battle.candidates[selectedIndex]);
            selectedIndex = 0;
            if (!retreatingAll) {
              inSubmenu = false;
              promptText = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
              choosingUnit = true;
              return;
            }
            statusText = "\u64a4\u9000\u6b66\u5c06 " + battle.names[battle.actingGeneral];
          }
        }
        return;
      case 32:
        if (inSubmenu) {
          if (scoutOrderActive) {
            commandBarOpen = true;
            choosingUnit = false;
            scoutOrderActive = false;
            inSubmenu = false;
            // Cancel restores the screen position and scroll offsets saved by beginAction.
            mapCursorCol = (short) selectedFromX;
            mapCursorRow = (short) selectedFromY;
            mapScrollX = savedScrollCol;
            mapScrollY = savedScrollRow;
            return;
          }
          if (movingUnit) {
            if (!deploymentDone) {
              battle.playerArmyX[activeSlot] = selectedFromX;
              battle.playerArmyY[activeSlot] = selectedFromY;
              deploySteps = 3;
              actorCol = selectedFromX;
              actorRow = selectedFromY;
              // Screen position is the absolute position minus the scroll offset. For example,
              // column 20 with mapScrollX 6 gives mapCursorCol 14.
              mapCursorCol = (byte) (actorCol - mapScrollX);
              mapCursorRow = (byte) (actorRow - mapScrollY);
              return;
            }
            if (moveStepTaken) {
              moveStepTaken = false;
              actorCol = selectedFromX;
              actorRow = selectedFromY;
              // The first cancel undoes the move and refunds playerMobility from the value saved when
              // the move began. A second cancel ends the move order.
              battle.playerMobility = comboCountBeforeMove;
              battle.playerArmyX[activeSlot] = actorCol;
              battle.playerArmyY[activeSlot] = actorRow;
              mapCursorCol = (byte) (actorCol - mapScrollX);
              mapCursorRow = (byte) (actorRow - mapScrollY);
              return;
            }
            inSubmenu = false;
            movingUnit = false;
            commandBarOpen = true;
            choosingUnit = false;
            // Bit 0x40 marks a cell as held by a unit. It is set again here because beginAction
            // cleared it when the unit was lifted.
            battle.occupancy[selectedFromY][selectedFromX] |= 0x40;
            return;
          }
          if (planOrderActive) {
            this.choosingPlan = false;
            cardIndex = 0;
            commandBarOpen = true;
            choosingUnit = false;
            planOrderActive = false;
            inSubmenu = false;
            mapScrollX = savedScrollCol;
            mapScrollY = savedScrollRow;
            mapCursorCol = (short) selectedFromX;
            mapCursorRow = (short) selectedFromY;
            return;
          }
          if (awaitingAttack) {
            awaitingAttack = false;
            commandBarOpen = true;
            choosingUnit = false;
            return;
          }
          if (choosingRetreatCity && !this.retreatingAll) {
            this.choosingRetreatCity = false;
            this.inSubmenu = false;
            commandBarOpen = true;
            choosingUnit = false;
          }
          return;
        }
        if (commandBarOpen) {
          cycleIndex = 0;
          commandBarOpen = false;
          choosingUnit = true;
          statusText = "\u9009\u62e9\u6b66\u5c06\u4e0b\u547d\u4ee4";
        }
        break;
      default:
        break;
    }
  }

  /**
   * Selects the unit at the absolute cursor cell, but only when occupantSide reports 1. Units with
   * playerArmyStates 1 to 3 are skipped. If several match, the last one wins.
   */
  private final void selectUnitAtCursor() {
    if (BattleThread.occupantSide(this.battle.occupancy[mapCursorRow + mapScrollY][mapCursorCol + mapScrollX]) == 1) {
      for (byte slot = 0; slot < this.battle.playerArmySize; ++slot) {
        if (this.battle.playerArmyX[slot] == (byte) (mapCursorCol + mapScrollX)
            && this.battle.playerArmyY[slot] == (byte) (mapCursorRow + mapScrollY)
            && (this.battle.playerArmyStates[slot] == 0 || this.battle.playerArmyStates[slot] > 3)) {
          choosingUnit = false;
          commandBarOpen = true;
          actorId = battle.playerArmy[slot];
          actorCol = this.battle.playerArmyX[slot];
          actorRow = this.battle.playerArmyY[slot];
          activeSlot = slot;
        }
      }
    }
  }

  /**
   * Starts the order chosen in the command cycle: 0 move, 1 plan, 2 attack, 3 scout, 4 withdraw, 5
   * wait.
   */
  private final void beginAction(byte mode) {
    switch (mode) {
      case 0:
        movingUnit = true;
        statusText = "\u6b66\u5c06\u79fb\u52a8";
        for (byte slot = 0; slot < this.battle.playerArmySize; ++slot) {
          if (this.battle.playerArmyX[slot] == mapCursorCol + mapScrollX
              && this.battle.playerArmyY[slot] == mapCursorRow + mapScrollY) {
            movingUnit = true;
            actorId = this.battle.playerArmy[slot];
            actorCol = (byte) (mapCursorCol + mapScrollX);
            actorRow = (byte) (mapCursorRow + mapScrollY);
            activeSlot = slot;
            selectedFromX = actorCol;
            selectedFromY = actorRow;
            comboCountBeforeMove = this.battle.playerMobility;
            // Masking with 0x3f clears bits 0x40 and 0x80, so the unit's cell is free while it
            // moves. Position and playerMobility are saved first so a cancel can restore them.
            battle.occupancy[actorRow][actorCol] &= 0x3f;
            return;
          }
        }
        return;

      case 1:
        planOrderActive = true;
        choosingPlan = true;
        selectedFromX = (byte) mapCursorCol;
        selectedFromY = (byte) mapCursorRow;
        savedScrollCol = mapScrollX;
        savedScrollRow = mapScrollY;
        planCount = battle.tacticCount(actorId);
        return;

      case 2:
        // Attack is offered only when bit 0x10 of the neighbour flags is set.
        if ((this.battle.neighbourFlags(actorCol, actorRow) & 0x10) == 16) {
          awaitingAttack = true;
          statusText = "\u9009\u62e9\u6b32\u653b\u51fb\u654c\u5c06";
          return;
        }
        statusText = "\u90bb\u8fd1\u65e0\u654c\u5c06!";
        choosingUnit = true;
        inSubmenu = false;
        return;

      case 3:
        scoutOrderActive = true;
        selectedFromX = (byte) mapCursorCol;
        selectedFromY = (byte) mapCursorRow;
        savedScrollCol = mapScrollX;
        savedScrollRow = mapScrollY;
        statusText = "\u8bf7\u9009\u62e9\u8981\u4fa6\u5bdf\u7684\u6b66\u5c06";
        return;

      case 4: {
        battle.actingGeneral = actorId;
        // position of the acting general in the unit list, 0 if absent
        byte py = 0;
        for (byte idx = 0; idx < battle.playerArmySize; ++idx) {
          if (battle.playerArmy[idx] == actorId) {
            py = idx;
            break;
          }
        }
        battle.listRetreatCities(battle.battleCity);
        // Only the unit at list position 0 can end the battle round through code 18. For any other
        // unit, cursor holds its position negated.
        if (py == 0) {
          if (battle.candidateCount == 0 && battle.actingGeneral == battle.playerLord) {
            battle.view.mapResultCode = 18;
          } else
            battle.cursor = 0;
        } else
          battle.cursor = (byte) -py;
        battle.view.choosingRetreatCity = true;
        if (mapResultCode == 18) {
          this.choosingRetreatCity = false;
          this.inSubmenu = false;
          choosingUnit = true;
          return;
        }
        statusText = "\u64a4\u9000\u6b66\u5c06 " + battle.names[this.actorId];
        return;
      }

      case 5:
        choosingUnit = true;
        inSubmenu = false;
        statusText = "\u6211\u519b\u5f85\u673a\u4e2d...";
        battle.phase = 1;
        break;

      default:
        break;
    }
  }
   private boolean screenChanged;

   // 地图卷动偏移
   
   // 光标在屏幕上的格子坐标
   
   private short actionCode;
   private byte firstByte;
   
   /** 进入部署: 光标定位到当前武将 */
   public final void startDeployment() {
      String trace = "call doSelPos()";
      // deploySlotReady makes the placement setup run only once; later calls only refresh the status text.
      if (!deploySlotReady) {
         this.actorId = battle.playerArmy[activeSlot];
         this.actorCol = (byte) battle.playerArmyX[activeSlot];
         this.actorRow = (byte) battle.playerArmyY[activeSlot];
         this.selectedFromX = (byte) battle.playerArmyX[activeSlot];
         this.selectedFromY = (byte) battle.playerArmyY[activeSlot];
         // Cursor positions are screen cells. The map cell is always the screen position plus the
         // scroll offset, and occupancy is indexed [row][column] with that sum.
         this.mapCursorCol = (byte) (actorCol - mapScrollX);
         this.mapCursorRow = (byte) (actorRow - mapScrollY);
         this.inSubmenu = true;
         this.movingUnit = true;
         // Masking with 0x3f keeps the low six bits of the general's cell, so the mark 32 set by
         // strategy 11 survives.
         battle.occupancy[actorRow][actorCol] &= 0x3f;
         this.deploySteps = 3;
         this.deploySlotReady = true;
      }
      statusText = "初始位置(敌:" + GameText.directions[battle.enemyStartSideX] + GameText.positions[battle.enemyStartSideY] + ")";
   }

   private final void selectGeneralAtCursor() {
      // occupantSide on the cursor cell gives 2 for an enemy general and 1 for an own general. Any
      // other value shows no card.
      int bit = BattleThread.occupantSide(battle.occupancy[mapCursorRow + mapScrollY][this.mapCursorCol + mapScrollX]);
      byte i;
      // 敌将
      if (bit == 2) {
         for (i = 0; i < battle.aiArmySize; i = (byte) (i + 1)) {
            // Enemies in state 1 to 3 are skipped even when they stand on the cursor cell.
            if ((battle.aiArmyStates[i] > 0) && (battle.aiArmyStates[i] <= 3))
               continue;
            // 不是光标所在的格子
            if ((battle.aiArmyX[i] != (byte) (this.mapCursorCol + this.mapScrollX))
               || (battle.aiArmyY[i] != (byte) (this.mapCursorRow + this.mapScrollY)))
               continue;
            this.defender = battle.aiArmy[i];
            // The old avatar reference is dropped before the new image is created, so the old one
            // can be collected first.
            images[9] = null; // 加载头像
            images[9] = createAvatar(this.defender);
            this.generalCardShown = true;
            statusText = "武将信息";
            return;
         }
      } else if (bit == 1) {
         for (i = 0; i < battle.playerArmySize; i = (byte) (i + 1))
            if ((battle.playerArmyX[i] == (byte) (this.mapCursorCol + this.mapScrollX))
               && (battle.playerArmyY[i] == (byte) (this.mapCursorRow + this.mapScrollY))) {
               this.defender = battle.playerArmy[i];
               images[9] = null;
               images[9] = createAvatar(this.defender);
               this.generalCardShown = true;
               statusText = "武将信息";
               return;
            }
         }
   }

   /**
    * 对光标处目标实施计策
    */
   private final void executePlan() {
      int attackFlag;
      byte cpos;
      // A strategy takes two passes. The first only checks the cost against playerMobility and
      // remembers the origin; the second acts on the chosen cell.
      if (choosingPlan) {
         if (BattleThread.tacticCost(cardIndex) > battle.playerMobility)
         {
            statusText = "机动力不足";
            choosingPlan = false;
            planOrderActive = false;
            cardIndex = 0;
            inSubmenu = false;
            choosingUnit = true;
         } else {
            choosingPlan = false;
            selectedFromX = (byte) mapCursorCol;
            selectedFromY = (byte) mapCursorRow;
            savedScrollCol = mapScrollX;
            savedScrollRow = mapScrollY;
            statusText = "选择计策实施地点";
         }
      } else if (cardIndex != 11) {
         attackFlag = BattleThread.occupantSide(battle.occupancy[mapCursorRow
            + mapScrollY][mapCursorCol + mapScrollX]);
         if (attackFlag == 2) {
            
            for (cpos = 0; cpos < battle.aiArmySize; cpos++) {
               if (battle.aiArmyStates[cpos] > 0 && battle.aiArmyStates[cpos] <= 3)
                  continue;
               if (battle.aiArmyX[cpos] != (byte) (mapCursorCol + mapScrollX))
                  continue;
               if (battle.aiArmyY[cpos] != (byte) (mapScrollY + mapCursorRow))
                  continue;
               if (!battle.canAttack(activeSlot, cpos, cardIndex, true)) {
                  statusText = "此地无法使用该计策";
                  planOrderActive = false;
                  inSubmenu = false;
                  choosingUnit = true;
                  
                  cardIndex = 0;
               } else {
                  planResultShown = true;
                  images[9] = null;
                  images[9] = loadImage(cardIndex + 33);
                  defender = battle.aiArmy[cpos];
                  int dmg = battle.computeStrike(actorId, defender, cardIndex,
                     battle.aiFood);
                  if (dmg > 0) {
                     battle.showEvent(dmg, cardIndex);
                     short oldAtk = battle.soldiers[defender];
                     battle.applyEffect(defender, battle.aiArmyStates, cpos,
                        activeSlot, dmg, true);
                     // The actor is credited with what the strategy took from the defender's
                     // attacks. For example, 80 before and 50 after adds 30 to experience[actorId],
                     // so oldAtk has to be read before applyEffect.
                     battle.experience[actorId] += oldAtk - battle.soldiers[defender];
                     
                     battle.levelUpFromExperience(actorId);
                  } else
                     battle.message = "计策实施失败!";
                  // The cost is paid whether the strike hits or fails, but not when canAttack
                  // refuses the target.
                  battle.playerMobility -= BattleThread.tacticCost(cardIndex);
                  planOrderActive = false;
                  inSubmenu = false;
                  choosingUnit = true;
               }
            }
         }
      } else {
         // 11 号计策: 埋伏
         if (battle.occupancy[mapCursorRow + mapScrollY][mapCursorCol + mapScrollX] == 5
            && battle.soldiers[actorId] >= 100) {
            planResultShown = true;
            battle.playerMobility -= BattleThread.tacticCost(cardIndex);
            battle.message = "埋伏完毕";
            planOrderActive = false;
            cardIndex = 0;
            inSubmenu = false;
            choosingUnit = true;
            battle.soldiers[actorId] -= 100;
            battle.occupancy[mapCursorRow + mapScrollY][mapCursorCol + mapScrollX] |= (byte) 32;
         }
      }
   }

   /**
	    * 攻击光标处相邻的敌将
	    */
   private final void attack() {
      if (BattleThread.occupantSide(battle.occupancy[mapCursorRow + mapScrollY][mapCursorCol + mapScrollX]) != 2) { // 非敌将
         statusText = "攻击无效!";
         awaitingAttack = false;
         inSubmenu = false;
         choosingUnit = true;
      } else {
         boolean distanceFlag = Math.abs(actorCol - mapScrollX - mapCursorCol)
            + Math.abs(actorRow - mapScrollY - mapCursorRow) == 1;// 目标是否相邻
         if (!distanceFlag) {
            statusText = "攻击无效!";
            awaitingAttack = false;
            inSubmenu = false;
            choosingUnit = true;
         } else if (battle.playerMobility >= 2) {
            for (byte cpos = 0; cpos < battle.aiArmySize; cpos = (byte) (cpos + 1))
               if ((battle.aiArmyStates[cpos] > 0) && (battle.aiArmyStates[cpos] <= 3)) {
               } else {
                  if (battle.aiArmyX[cpos] != (byte) (mapCursorCol + mapScrollX))
                     continue;
                  if (battle.aiArmyY[cpos] != (byte) (mapScrollY + mapCursorRow))
                     continue;
                  defender = battle.aiArmy[cpos];
                  battle.playerMobility -= 2;
                  // Only the low four bits of the target cell are passed on as battleTerrain; the flag
                  // bits above them are dropped.
                  battle.battleTerrain = (byte) (battle.occupancy[mapCursorRow + mapScrollY][mapCursorCol
                     + mapScrollX] & 15);
                  battle.actingGeneral = actorId;
                  battle.targetGeneral = defender;
                  // Returning here leaves awaitingAttack and inSubmenu set; phase 2 hands the
                  // fight on to battle.
                  battle.phase = 2;
                  return;
               }
         } else {
            statusText = "机动力不足";
         }
         awaitingAttack = false;
         inSubmenu = false;
         choosingUnit = true;
      }
   }

   /**
    * Wraps through the six entries 0 to 5 in both directions.
    */
   private final void moveActionBarCursor(int key) {
      switch (key) {
      case 4: // 左
         if (cycleIndex > 0) {
            cycleIndex = (byte) (cycleIndex - 1);
         } else {
            cycleIndex = 5;
         }
         break;
 
      case 6: // 右
         if (cycleIndex < 5) {
            cycleIndex = (byte) (cycleIndex + 1);
         } else {
            cycleIndex = 0;
         }
    
      default:
         break;
      }
   }
   /**
    * 方向键移动地图光标
    */
   private final void moveCursor(int key) {
      switch (key) {
      case 4: // 左
         if (mapCursorCol > 0) {
            mapCursorCol = (byte) (mapCursorCol - 1);
         } else {
            // 光标在左边缘时卷动地图
            if (mapScrollX > 0)
               mapScrollX = (byte) (mapScrollX - 1);
         }
         break;
      case 6: // 右
         // Columns 0 to 14 are visible. At the right edge the map scrolls until mapScrollX reaches
         // mapWidth - 15, so the window never runs past column mapWidth - 1.
         if (mapCursorCol < 14)
            mapCursorCol = (byte) (mapCursorCol + 1);
         else {
            if (mapScrollX < battle.mapWidth - 15)
               mapScrollX = (byte) (mapScrollX + 1);
         }
         break;
      case 2: // 上
         if (mapCursorRow > 0)
            mapCursorRow = (byte) (mapCursorRow - 1);
         break;
      case 8: // 下
         // Only rows 0 to 18 are reachable, and vertical moves never scroll, so mapScrollY stays as
         // set.
         if (mapCursorRow < 18) {
            mapCursorRow = (byte) (mapCursorRow + 1);
         }
         break;
      default:
         break;
      }

      // Status text follows a fixed priority: strategy target, then scouting, then attack target,
      // and otherwise a description of the cell.
      if (planOrderActive)
         statusText = "选择计策实施地点";
      else if (scoutOrderActive)
         statusText = "请选择要侦察的武将";
      else if (awaitingAttack) {
         statusText = "选择欲攻击敌将";
      } else {
         int attackFlag = BattleThread.occupantSide(battle.occupancy[mapCursorRow + mapScrollY][mapCursorCol
            + mapScrollX]);
         if (attackFlag == 1) {// 己方武将
            int i = 0;
            for (; i < battle.playerArmySize; i++) {
               if ((battle.playerArmyX[i] != (byte) (this.mapCursorCol + this.mapScrollX))
                  || (battle.playerArmyY[i] != (byte) (this.mapCursorRow + this.mapScrollY)))
                  continue;
               if ((battle.playerArmyStates[i] != 0) && (battle.playerArmyStates[i] <= 3))
                  continue;
               statusText = "武将: " + battle.names[battle.playerArmy[i]];
               return;
            }
         } else if (attackFlag == 2) // 敌将
         {
            statusText = "敌将!";
         } else
            statusText = "选择武将下命令";
      }
   }
   /**
    * 左右键切换计策
    */
   private final void moveChoice(int key) {
      switch (key) {
      case 4: // 左
         cardIndex--;
         if (cardIndex < 0) {
            cardIndex++;
         }
         break;
      case 6: // 右
         cardIndex++;
         // Strategy selection clamps to 0..planCount-1 instead of wrapping.
         if (cardIndex > planCount - 1) {
            cardIndex--;
         }
         break;
      default:
         return;
      }
   }
   /**
    * 左右键切换选项
    */
	private final void moveMenuCursor(int key) {
		String trace = "go to selCity";
		if (key == 4) {
	   	selectedIndex--;
	   	if (selectedIndex < 0) {
	   		selectedIndex = 0;
	   		return;
	   	}
		} else if (key == 6) {
			selectedIndex++;
			// Right may step one past the last candidate, to candidateCount. When the current
			// target's event id is 100, it stays on the last candidate instead.
			if (selectedIndex >= battle.candidateCount) {
				if (battle.loyalty[battle.actingGeneral] != 100) {
					selectedIndex = battle.candidateCount;
					return;
				}
				selectedIndex--;
			}
		} else {
			return;
		}
	}
   /**
    * 存档菜单按键处理
    */
   private final void handleSaveMenu() {

      // While a message is shown, the next key only dismisses it.
      if (confirmPending) {
         confirmPending = false;
         return;
      }

      switch (keyAction) {
      case 1: // 上
         if (!confirming && selectedIndex > 0 && !confirmSyncDialog)
            selectedIndex--;
         break;
      case 2: // 下
         if (!confirming && selectedIndex < 2 && !confirmSyncDialog)
            selectedIndex++;
         break;
      case 4: // 左
      case 8: { // 右
         if (confirmSyncDialog) {
            // XOR with 1 toggles between the two buttons, 0 and 1.
            confirmIndex = (byte) (confirmIndex ^ 1);
            break;
         }
         if (confirming) {
            choice = (byte) (choice ^ 1);
         }
         break;
      }
      case 16: // 确定
         if (confirmSyncDialog) {
            if (confirmIndex == 0) {
               setScreen((byte) 26);
            } else {
               confirmSyncDialog = false;
            }
            break;
         }
         if (confirming) {
            if (choice == 0) {
               savedIndex = selectedIndex;
               // 存档
               if (battle.pendingCommand == 22) {
                  if (selectedIndex == 2) {
                     int len = battle.serialize((byte) 0);
                     // A fresh array of exactly len bytes receives a copy, so later changes to
                     // saveBuffer leave this slot untouched.
                     bonus[selectedIndex] = null;
                     bonus[selectedIndex] = new byte[len];
                     System.arraycopy(battle.saveBuffer, 0, bonus[selectedIndex],
                        0, len);
                     labels[2] = formatSaveTitle(battle.saveTitle);
                     confirmPending = true;
                     messageText = "存储成功";
                     battle.submitActionCode(5);
                  } else if (selectedIndex == 1) {
                     int len;
                     // handleStatKey returns -1 on failure; the slot and its label are then left as
                     // they were.
                     if ((len = battle.saveLocalRecord()) == -1) {
                        confirmPending = true;
                        messageText = "存储失败, 请稍后再试";
                     } else {
                        bonus[selectedIndex] = null;
                        bonus[selectedIndex] = new byte[len];
                        System.arraycopy(battle.saveBuffer, 0, bonus[selectedIndex],
                           0, len);
                        labels[1] = formatSaveTitle(battle.saveTitle);
                        confirmPending = true;
                        messageText = "存储成功";
                        battle.submitActionCode(5);
                     }
                  } else if (selectedIndex == 0) {
                     if (uploadSaveData()) {
                        confirmPending = true;
                        messageText = "存储成功";
                        battle.submitActionCode((int) savedIndex);
                     } else
                        battle.submitActionCode(5);
                  }
                  break;

               }
               // 读档
               else if (battle.pendingCommand == 23) {
                  if (selectedIndex == 1) {
                     if (bonus[0] != null) {
                        battle.loadedSave = bonus[selectedIndex];
                        battle.submitActionCode((int) selectedIndex);
                     } else {
                        battle.readLocalSaveLabel((int) selectedIndex);
                        battle.submitActionCode((int) selectedIndex);
                     }
                  } else if (selectedIndex == 2) {
                     battle.loadedSave = bonus[selectedIndex];
                     battle.submitActionCode((int) selectedIndex);
                  }
                  else if (selectedIndex == 0) {
                     if (hasAutoSave) {
                        if (bonus[0] != null) {
                           battle.loadedSave = bonus[selectedIndex];
                           battle.submitActionCode((int) selectedIndex);
                        }
                        else {
                           if (!downloadSaveData()) {
                              break;
                           }
                           battle.submitActionCode((int) selectedIndex);
                        }
                     }
                     else {
                        setScreen((byte) 26);
                     }
                  }
                  break;
               }
            } else {
               battle.submitActionCode(5);
            }
            return;
         }

         // Slot 0 without an auto save opens the sync dialog instead of the yes/no prompt.
         if (selectedIndex > 0 || hasAutoSave) {
            // 空存档位只能用于存档
            if (labels[selectedIndex].compareTo("尚无存档") != 0
               || battle.pendingCommand == 22) {
               confirming = true;
            }
            break;
         }
         confirmSyncDialog = true;
         confirmIndex = 0;
         break;
      case 32: // 返回
         if (confirmSyncDialog) {
            confirmSyncDialog = false;
            break;
         } else {
            battle.submitActionCode(5);
         }
         return;
      }
   }
   /**
    * 数量输入界面按键处理
    */
   private final void handleStatKey() {
      switch (keyAction) {
      case 1: // 上
         if (!choosingExchangeKind && !confirming) {
            incrementDigit(amountBuf, amountIndex);
            // Digits wrap from 9 to 0 and back. A change that pushes the value above
            // amountLimits[selectedIndex] is undone.
            if (exceedsValue(amountLimits[selectedIndex], amountBuf)) {
               decrementDigit(amountBuf, amountIndex);
               break;
            }
            return;
         }
         break;

      case 2: // 下
         if (!choosingExchangeKind && !confirming) {
            decrementDigit(amountBuf, amountIndex);
            if (exceedsValue(amountLimits[selectedIndex], amountBuf)) {
               incrementDigit(amountBuf, amountIndex);
               break;
            }
            return;
         }
         break;

      case 4: // 左
         if (choosingExchangeKind) {
            selectedIndex = (byte) (selectedIndex ^ 1);
            break;
         }
         if (!confirming) {
            // Left moves the edited digit toward the thousands and right toward the units, staying
            // within 0 to 3.
            amountIndex = incrementLevel(amountIndex);
            return;
         }
         choice = (byte) (choice ^ 1);
         break;

      case 8: // 右
         if (choosingExchangeKind) {
            selectedIndex = (byte) (selectedIndex ^ 1);
            break;
         }
         if (!confirming) {
            amountIndex = decrementLevel(amountIndex);
            return;
         }
         choice = (byte) (choice ^ 1);
         break;

      case 16: // 确定
         if (choosingExchangeKind) {
            choosingExchangeKind = false;
            break;
         }
         if (!confirming) {
            confirming = true;
            break;
         }
         if (confirming) {
            if (awaitingConfirm) {
               awaitingConfirm = confirming = false;
               break;
            }
            short subMode;
            if (choice == 0) {
               subMode = decodeValue(amountBuf);
               // A zero amount sets awaitingConfirm; the next confirm clears both flags and
               // returns to editing.
               if (subMode == 0) {
                  awaitingConfirm = true;
                  break;
               }
               // 两种资源按 4:3 互换
               if (selectedIndex == 0) {
                  // Spending the first resource yields four thirds as much of the second, rounded
                  // down by integer division: 300 gives 400, and 100 gives 133.
                  exchangeYield = (subMode << 2) / 3;
                  if (shopFromBattle) {
                     battle.playerGold -= subMode;
                     battle.playerFood += (short) exchangeYield;
                  } else {
                     battle.gold[battle.currentCity] -= subMode;
                     battle.food[battle.currentCity] += (short) exchangeYield;
                  }
               } else {
                  // The reverse direction yields three quarters, rounded down: 400 gives 300, and
                  // 10 gives 7.
                  exchangeYield = (subMode * 3) / 4;
                  if (shopFromBattle) {
                     battle.playerFood -= subMode;
                     battle.playerGold += (short) exchangeYield;
                  } else {
                     battle.food[battle.currentCity] -= subMode;
                     battle.gold[battle.currentCity] += (short) exchangeYield;
                  }

               }
            }
            // Choice 1 skips the exchange but still ends the dialog, through phase or
            // finishExchange.
            if (shopFromBattle) {
               battle.phase = (byte) (choice + 1);
            } else {
               battle.finishExchange((int) choice);
            }
            return;
         }
         break;
      case 32: // 返回
         // On the player's turn this falls into default and returns.
         if (shopFromBattle) {
            battle.phase = 2;
         } else {
            battle.finishExchange(1);
            return;
         }
      default:
         return;
      }
   }
   /**增加操作位*/
   private static void incrementDigit(byte[] digits, byte index) {
      if (digits[index] < 9) {
         digits[index] = (byte) (digits[index] + 1);
      } else {
         digits[index] = 0;
      }
   }
   // 减小操作位
   private static void decrementDigit(byte[] digits, byte index) {
      if (digits[index] > 0) {
         digits[index] = (byte) (digits[index] - 1);
      } else
         digits[index] = 9;
   }
   /**值判定*/
   private final boolean exceedsValue(int limit, byte[] digits) {
      return decodeValue(digits) > limit;
   }
   private static short decodeValue(byte[] digits) {
      // digits[0] holds the units and digits[3] the thousands, so the value is at most 9999 and
      // fits in a short.
      return (short) (digits[3] * 1000 + digits[2] * 100 + digits[1] * 10 + digits[0]);
   }
   /**操作层级叠加*/
   private static byte incrementLevel(byte level) {
      if (level < 3) {
         level = (byte) (level + 1);
      }
      return level;
   }
   /**操作层级减少*/
   private static byte decrementLevel(byte level) {
      if (level > 0) {
         level = (byte) (level - 1);
      }
      return level;
   }
   /**把数值拆成四位十进制数字*/
   private static byte[] encodeValue(short value) {
      byte[] digits = new byte[4];
      // Units first: 1345 gives {5, 4, 3, 1}.
      digits[3] = (byte)(value/1000);
      digits[2] = (byte)(value/100%10);
      digits[1] = (byte)(value/10%10);
      digits[0] = (byte)(value%10);
      return digits;
   }
	/**
	 * 地图选城界面按键处理
	 */
   private void handleMapKey() {
      // The key that dismisses a message also sets phase to 1.
      if (confirmPending) {
         confirmPending = false;
         battle.phase=1;
         return;
      }
      switch (keyAction) {
      case 1: // 上
         // The map cursor stays on rows 2 to 33 and columns 0 to 28. cityGrid is indexed
         // [row][column], and a positive cell is the id of the city there.
         if (costIndex > 2)
            costIndex = (byte) (costIndex - 1);
         break;

      case 2: // 下
         if (costIndex < 33)
            costIndex = (byte) (costIndex + 1);
         break;

      case 4: // 左
         if (cursorX > 0) {
            cursorX = (byte) (cursorX - 1);
         }
         break;
      case 8: // 右
         if (cursorX < 28) {
            cursorX = (byte) (cursorX + 1);
         }
         break;
      case 16: // 确定
         byte cityId;
         switch (battle.pendingCommand)
         {
         case 0:
            // 只能选己方城池
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               if(battle.rulers[battle.playerIndex] == battle.cityOwners[cityId])
               {
                  battle.confirmTarget(cityId, 0);
                  return;
               }
            }
            break;

         case 1:
         case 12:
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               // The target must be a different city in the active city's group, and areNeighbours
               // must allow it.
               if (battle.currentCity != cityId
                     && battle.cityOwners[battle.currentCity] == battle.cityOwners[cityId]
                     && battle.areNeighbours(battle.currentCity, cityId))
               {
                  battle.confirmTarget(cityId, 0);
               }
               return;
            }
            break;
         case 3:
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               // The target must belong to another group, be allowed by areNeighbours, and not be
               // isAlliedCity.
               if ((battle.cityOwners[battle.currentCity] != battle.cityOwners[cityId])
                     && battle.areNeighbours(battle.currentCity, cityId)
                     && !battle.isAlliedCity(cityId))
               {
                  battle.confirmTarget(cityId, 0);
               }
               return;
            }
            break;
         case 4:
         {
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
                  battle.confirmTarget(cityId, 0);
                  return;
            }
         }
            break;
         case 20:
         case 21:
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               new StringBuffer().append("objCity:").append(cityId).toString();
               // 只能选他国城池
               if( (battle.cityOwners[cityId]>0 )
                     && (battle.cityOwners[battle.currentCity] != battle.cityOwners[cityId]) )
               {
                   battle.confirmTarget(cityId, 0);
               }
               return;
            }
            break;
         case 22:
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               if(battle.cityOwners[cityId] == battle.rulers[battle.playerIndex])
               {
                  // Picks one of the player's own cities as the acting city instead of confirming
                  // a target.
                  battle.currentCity = cityId;
                  battle.phase=1;
                  return;
               }
            }
            break;
         case 111:
            // 只能选空城
            if(cityGrid[costIndex][cursorX] > 0)
            {
               cityId = cityGrid[costIndex][cursorX];
               // Only cities with group 0 may be chosen; the map action is then reset to 0.
               if(battle.cityOwners[cityId] == 0)
               {
                  battle.setupCustomRuler(cityGrid[costIndex][cursorX]);
               battle.pendingCommand=0;
               battle.choosePlayerFaction((byte)8);
               return;
               }
               else
               {
                  confirmPending = true;
                  messageText = "请选择空城!";
               }
            }
            break;
         }
         break;
      case 32: // 返回
         // From the empty-city choice, back returns to screen 1 with menuState reset.
         if(battle.pendingCommand==111)
         {
            menuState=0;
            setScreen((byte) 1);
         }
         else
         {
            battle.confirmTarget((byte)1, 1);
         }
         break;
      }
      // Successful picks return above and skip this refresh; rejected picks and key moves fall
      // through to it.
      updateStatusText();
   }

    /**
     * Game canvas whose key handling branches first on screenId and then, for the menu screens, on
     * menuState. It is also the command listener for the general-name form built in handleTitleKeys.
     */
    private int[] colorPalette = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047,
            9299745, 6513507};
    /**
     * Applies the pending keyAction to the current screen. The key values used are 1, 2, 4, 8, 16
     * and 32, and each screen reads them on its own terms.
     */
    public final void handleTitleKeys() {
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
                    // Scrolling is held between 0 and wrappedLineCount - visibleLineCount. With wrappedLineCount 30 and
                    // visibleLineCount 20, the offset stays in 0..10.
                    if (this.scrollOffset > 0) { this.scrollOffset--; return; }
                    break;

                case 2: // '\002'
                    if (this.scrollOffset < this.wrappedLineCount - this.visibleLineCount) { this.scrollOffset++; return; }
                    break;

                case 32: // ' '
                    this.scrollOffset = 0;
                    setScreen((byte) 1);
                    return;
            }
            return;
        }
        if (this.screenId == 26) {
            handleLoginKey();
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
                    byte maxIndex = this.pageCount == 1 ? this.itemCount : (this.listPage < this.pageCount - 1) ? 9 : (byte)(this.itemCount % 10);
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
                    // listPage is the current page here. Changing page always puts the cursor
                    // back on the first row.
                    if (this.listPage > 0) {
                        this.listPage--;
                        this.selectedIndex = 0;
                        return;
                    }
                    break;

                case 8: // '\b'
                    if (this.confirming) {
                        this.choice = (byte)(this.choice ^ 0x1);
                        return;
                    }
                    if (this.listPage < this.pageCount - 1) {
                        this.listPage++;
                        this.selectedIndex = 0;
                        return;
                    }
                    break;

                case 16: // '\020'
                    if (this.battle.singleSelect) {
                        // Absolute item index: for example, row 4 on page 2 gives 24.
                        int j = this.selectedIndex + this.listPage * 10;
                        if (!this.confirming && j < this.itemCount) {
                            // Single-select mode uses generalMarked as the mark. Only the unit in
                            // actionType stays marked. Picking it again clears both the mark and
                            // actionType, and picking another unit moves the mark to it.
                            if (this.actionType > 0) {
                                this.battle.generalMarked[this.actionType] = false;
                                if (this.listGeneralIds[j] != this.actionType) {
                                    this.battle.generalMarked[this.listGeneralIds[j]] = true;
                                    this.actionType = this.listGeneralIds[j];
                                    break;
                                }
                                this.actionType = 0;
                                break;
                            }
                            this.actionType = this.listGeneralIds[j];
                            this.battle.generalMarked[this.actionType] = true;
                            break;
                        }
                        // This is reached with j at or past itemCount, so it is the confirm row or
                        // the yes/no prompt.
                        if (this.confirming) {
                            if (this.choice == 0) {
                                this.battle.listCityGenerals = true;
                                int k;
                                // If more than one unit were marked, the last marked one in
                                // pickList becomes selectedGenerals[0].
                                for (k = 0; k < this.battle.pickListCount; k++) {
                                    if (this.battle.generalMarked[this.battle.pickList[k]]) {
                                        this.battle.selectedGenerals[0] = this.battle.pickList[k];
                                    }
                                }
                                // All unmarked units follow from index 1, so selectedGeneralCount ends
                                // as their count plus one.
                                this.battle.selectedGeneralCount = 1;
                                for (k = 0; k < this.battle.pickListCount; k++) {
                                    if (!this.battle.generalMarked[this.battle.pickList[k]]) {
                                        this.battle.selectedGenerals[this.battle.selectedGeneralCount++] = this.battle.pickList[k];
                                    }
                                }
                                // The leader's mark is cleared so that generalMarked is left all
                                // false for the collected units.
                                this.battle.generalMarked[this.battle.selectedGenerals[0]] = false;
                                this.cursorX = 16;
                                this.costIndex = 16;
                                this.battle.pendingCommand = 111;
                                setScreen((byte) 4);
                                break;
                            }
                            this.menuState = 0;
                            setScreen((byte) 1);
                            break;
                        }
                        // The confirm row only acts once a unit is chosen. If battle.pickCancelable is set,
                        // a yes/no prompt comes first.
                        if (j == this.itemCount && this.actionType > 0) {
                            if (!this.battle.pickCancelable) {
                                this.battle.confirmGeneralPick((int) this.choice);
                            } else {
                                this.confirming = true;
                            }
                            return;
                        }
                    } else {
                        // Multi-select mode: each row toggles its unit's mark and keeps
                        // selectedCount equal to the number of marked rows.
                        int i = this.selectedIndex + this.listPage * 10;
                        if (!this.confirming && i < this.itemCount) {
                            if (!this.battle.generalMarked[this.listGeneralIds[i]]) {
                                this.battle.generalMarked[this.listGeneralIds[i]] = true;
                                this.selectedCount++;
                                break;
                            }
                            this.battle.generalMarked[this.listGeneralIds[i]] = false;
                            this.selectedCount--;
                            break;
                        }
                        if (this.confirming) {
                            if (this.choice == 0) {
                                // pendingCommand 112 is set when the general at menu index 8 is picked, and
                                // 113 by the delete path of the custom menu.
                                if (this.battle.pendingCommand == 112) {
                                    this.battle.singleSelect = true;
                                    this.battle.listCityGenerals = false;
                                    this.battle.pickListCount = 0;
                                    short slot;
                                    // Custom generals occupy slots 229..231 and are kept packed
                                    // from 229. The loop stops at the first slot whose generalIds is
                                    // not positive.
                                    for (slot = 229; slot < 232 && this.battle.generalIds[slot] > 0; slot++) {
                                        if (this.battle.generalMarked[slot]) {
                                            this.battle.generalMarked[slot] = false;
                                            this.battle.pickList[this.battle.pickListCount++] = slot;
                                        }
                                    }
                                    // singleSelect is now true, so re-entering screen 7 runs the
                                    // single-select branch over the collected slots.
                                    this.battle.pendingCommand = 111;
                                    setScreen((byte) 7);
                                    break;
                                }
                                if (this.battle.pendingCommand == 113) {
                                    // Remove the selected custom general and shift the remaining ones down.
                                    short slot = 229;
                                    // Finds the first marked slot and empties it. Compaction
                                    // starts from there.
                                    for (short next = 229; next < 232 && this.battle.generalIds[next] > 0; next++) {
                                        if (this.battle.generalMarked[next]) {
                                            slot = next;
                                            this.battle.generalIds[next] = 0;
                                            this.battle.generalMarked[next] = false;
                                            break;
                                        }
                                    }
                                    short next;
                                    // Later marked slots are dropped too. Each kept slot is copied
                                    // down into the next free position, so the packed order is
                                    // preserved.
                                    for (next = (short)(slot + 1); next < 232 && this.battle.generalIds[next] > 0; next++) {
                                        if (this.battle.generalMarked[next]) {
                                            this.battle.generalIds[next] = 0;
                                            this.battle.generalMarked[next] = false;
                                            continue;
                                        }
                                        this.battle.generalIds[slot] = this.battle.generalIds[next];
                                        this.battle.names[slot] = this.battle.names[next];
                                        this.battle.generalLevels[slot] = this.battle.generalLevels[next];
                                        this.battle.troopTypes[slot] = this.battle.troopTypes[next];
                                        this.battle.soldiers[slot] = this.battle.soldiers[next];
                                        this.battle.maxEnergy[slot] = this.battle.maxEnergy[next];
                                        this.battle.energy[slot] = this.battle.energy[next];
                                        this.battle.force[slot] = this.battle.force[next];
                                        this.battle.intelligence[slot] = this.battle.intelligence[next];
                                        this.battle.healBonus[slot] = this.battle.healBonus[next];
                                        this.battle.agilities[slot] = this.battle.agilities[next];
                                        this.battle.charisma[slot] = this.battle.charisma[next];
                                        this.battle.loyalty[slot] = this.battle.loyalty[next];
                                        this.battle.experience[slot] = this.battle.experience[next];
                                        this.battle.weapons[slot] = this.battle.weapons[next];
                                        this.battle.mounts[slot] = this.battle.mounts[next];
                                        // customPortraits holds one portrait id per custom slot and is
                                        // indexed from slot 229.
                                        this.battle.customPortraits[slot - 229] = this.battle.customPortraits[next - 229];
                                        slot++;
                                    }
                                    // Every slot past the last kept one is cleared, so the
                                    // packed-from-229 rule still holds.
                                    for (next = slot; next < 232; next++)
                                        this.battle.generalIds[next] = 0;
                                    // Runs only after the custom slots are fully compacted and
                                    // cleared.
                                    this.battle.saveCustomGenerals();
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
                            if (this.columnPortraits[0] > 0) {
                                this.columnPortraits[0]--;
                            } else {
                                this.columnPortraits[0] = 4;
                            }
                            // The old preview is dropped before the next one loads, so both are
                            // not referenced at once. loadAvatar may return null on failure.
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.columnPortraits[0]]);
                            return;
                        }
                        if (this.createColumn == 1) {
                            if (this.columnPortraits[1] > 5) {
                                this.columnPortraits[1]--;
                            } else {
                                this.columnPortraits[1] = 9;
                            }
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.columnPortraits[1]]);
                            return;
                        }
                        break;
                    }
                    // editingStats means stat editing. selectedIndex 2..5 maps to stat 0..3, and entry
                    // 6 is a pool of free points.
                    if (this.editingStats) {
                        byte statIndex = this.selectedIndex;
                        // Raising a stat spends one pool point and stops at 99, so stat plus pool
                        // stays constant.
                        if (this.customStats[this.createColumn][statIndex - 2] < 99 && this.customStats[this.createColumn][6] > 0) {
                            this.customStats[this.createColumn][statIndex - 2] = (byte)(this.customStats[this.createColumn][statIndex - 2] + 1);
                            this.customStats[this.createColumn][6] = (byte)(this.customStats[this.createColumn][6] - 1);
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
                            if (this.columnPortraits[0] < 4) {
                                this.columnPortraits[0]++;
                            } else {
                                this.columnPortraits[0] = 0;
                            }
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.columnPortraits[0]]);
                            return;
                        }
                        if (this.createColumn == 1) {
                            if (this.columnPortraits[1] < 9) {
                                this.columnPortraits[1]++;
                            } else {
                                this.columnPortraits[1] = 5;
                            }
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.columnPortraits[1]]);
                            return;
                        }
                        break;
                    }
                    if (this.editingStats) {
                        byte statIndex = this.selectedIndex;
                        // Lowering a stat refunds a point, but never below that column's
                        // defaultCustomStats value.
                        if (this.customStats[this.createColumn][statIndex - 2] > this.defaultCustomStats[this.createColumn][statIndex - 2]) {
                            this.customStats[this.createColumn][statIndex - 2] = (byte)(this.customStats[this.createColumn][statIndex - 2] - 1);
                            this.customStats[this.createColumn][6] = (byte)(this.customStats[this.createColumn][6] + 1);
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
                    if (this.editingStats || this.avatarEditing) return;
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
                        if (this.selectedIndex < 2) this.editingStats = false;
                        return;
                    }
                    this.choice = (byte)(this.choice ^ 0x1);
                    return;

                case 8: // '\b'
                    if (this.editingStats || this.avatarEditing) return;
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
                            this.columnPortraits[2] = (byte)(stats[0] % 10);
                            this.images[1] = null;
                            this.images[1] = loadAvatar(this.avatarChoices[this.columnPortraits[2]]);
                            for (byte k = 0; k < 6; k++)
                                this.customStats[2][k] = stats[k];
                        }
                        break;
                    }
                    if (this.createRow == 1) {
                        if (this.selectedIndex < 5) this.selectedIndex++; else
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
                            this.editingStats = !this.editingStats;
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
                                // A positive generalIds entry is what marks a custom slot as occupied.
                                this.battle.generalIds[myID] = myID;
                                this.battle.names[myID] = this.generalName;
                                this.battle.generalLevels[myID] = 1;
                                this.battle.troopTypes[myID] = (byte) (Math.abs(myTest.nextInt()) % 3 + 1);
                                this.battle.soldiers[myID] = 500;
                                // Stat entry 2 sets both maximum and current energy, so the new
                                // general starts full.
                                this.battle.maxEnergy[myID] = this.customStats[createColumn][2];
                                this.battle.energy[myID] = this.customStats[createColumn][2];
                                this.battle.force[myID] = this.customStats[createColumn][0];
                                this.battle.intelligence[myID] = this.customStats[createColumn][1];
                                this.battle.healBonus[myID] = this.customStats[createColumn][3];
                                this.battle.agilities[myID] = this.customStats[createColumn][4];
                                this.battle.charisma[myID] = this.customStats[createColumn][5];
                                this.battle.loyalty[myID] = 99;
                                this.battle.experience[myID] = 0;
                                this.battle.weapons[myID] = 0;
                                this.battle.mounts[myID] = 24;
                                this.battle.generalMarked[myID] = false;
                                // The portrait is stored per slot, because createAvatar reads it
                                // back for ids above 228.
                                this.battle.customPortraits[myID - 229] = this.avatarChoices[this.columnPortraits[createColumn]];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs after the slot is filled, and also after any exception caught
                            // above.
                            this.battle.saveCustomGenerals();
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
                // customMenuRow is 0 or 1. 0 opens the creator and 1 the delete list.
                if (this.menuState == 0 && this.customMode) {
                    if (this.customMenuRow > 0) this.customMenuRow--;
                    return;
                }
                if (this.menuState == 1) {
                    if (!this.loadFromTitle || this.confirming) break;
                    if (this.selectedIndex > 0) this.selectedIndex--;
                    return;
                }
                if (this.menuState == 2) {
                    this.selectedIndex--;
                    // General selection cycles selectedIndex through 1..8 and never rests on 0.
                    if (this.selectedIndex <= 0) this.selectedIndex = 8;
                    this.images[3] = null;
                    // images[3] shows the portrait of the general now under the cursor.
                    this.images[3] = createAvatar(this.battle.generalIds[this.battle.rulers[this.selectedIndex]]);
                }
                break;

            case 2: // '\002'
                if (this.confirming) return;
                if (this.menuState == 0 && this.customMode) {
                    if (this.customMenuRow <= 0) this.customMenuRow++;
                    return;
                }
                if (this.menuState == 1) {
                    if (!this.loadFromTitle || this.confirming) break;
                    if (this.selectedIndex < 2) this.selectedIndex++;
                    return;
                }
                if (this.menuState == 2) {
                    this.selectedIndex++;
                    if (this.selectedIndex > 8) this.selectedIndex = 1;
                    this.images[3] = null;
                    this.images[3] = createAvatar(this.battle.generalIds[this.battle.rulers[this.selectedIndex]]);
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
                            if (this.customMenuRow == 0) {
                                // Creation is refused when no custom slot is free.
                                if (findFreeGeneralSlot() == 0) {
                                    this.confirmPending = true;
                                    this.messageText = "\u81EA\u5EFA\u6B66\u5C06\u6570\u91CF\u5DF2\u6EE1!";
                                } else {
                                    setScreen((byte) 27);
                                }
                            } else if (this.battle.listCustomGenerals()) {
                                this.battle.pendingCommand = 113;
                                setScreen((byte) 7);
                            } else {
                                this.confirmPending = true;
                                this.messageText = "\u5C1A\u65E0\u81EA\u5EFA\u6B66\u5C06!";
                            }
                            // Every fire in custom mode leaves it and resets customMenuRow to 0.
                            this.customMode = false;
                            this.customMenuRow = 0;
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
                                this.images[3] = createAvatar(this.battle.generalIds[this.battle.rulers[this.selectedIndex]]);
                                this.images[4] = loadImage(15);
                                return;

                            case 1: // '\001'
                            	menuState = 1;
                				loadFromTitle = true;
                				battle.view.setScreen((byte) 18);
                                return;

                            case 2: // '\002'
                                this.customMode = true;
                                // These images load once and stay cached for later visits.
                                if (this.messageBannerImage == null) this.messageBannerImage = loadImage(20);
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
                        if (this.loadFromTitle) {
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
                                        this.battle.loadedSave = this.bonus[this.selectedIndex];
                                        this.battle.loadChosenSave(this.selectedIndex);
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
                                            this.battle.loadedSave = this.bonus[this.selectedIndex];
                                            this.battle.loadChosenSave(this.selectedIndex);
                                            return;
                                        }
                                        if (downloadSaveData()) {
                                            this.battle.loadChosenSave(this.selectedIndex);
                                            return;
                                        }
                                    }
                                    return;
                                }
                                this.menuState = 0;
                                // Declining the prompt returns to the main menu through
                                // onNetworkError(5).
                                this.battle.loadChosenSave((byte) 5);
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
                            // listCustomGenerals reports one, and sets pendingCommand 112 for the
                            // screen-7 list.
                            if (this.selectedIndex == 8) {
                                String x = "result:";
                                x = new StringBuffer().append(x).append(this.battle.listCustomGenerals()).toString();
                                if (this.battle.listCustomGenerals()) {
                                    this.battle.pendingCommand = 112;
                                    setScreen((byte) 7);
                                } else {
                                    this.confirmPending = true;
                                    this.messageText = "\u6B66\u5C06\u5C1A\u672A\u521B\u5EFA!";
                                }
                            } else {
                                this.battle.choosePlayerFaction(this.battle.factionIds[this.selectedIndex]);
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
                    this.customMenuRow = 0;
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
                    if (this.loadFromTitle) {
                        if (this.confirmSyncDialog) {
                            this.confirmSyncDialog = false;
                            return;
                        }
                    } else {
                        return;
                    }
                    this.selectedIndex = 0;
                    this.menuState = 0;
                    this.battle.loadChosenSave((byte) 5);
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
			// Custom ids 229..231 map to customPortraits 0..2; for example, id 230 uses customPortraits[1].
			avatarId2 = this.battle.customPortraits[avatarId2 - 229];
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

	private byte buttonChoice;
	private byte menuIndex;
	private int frameCounter;
	private boolean optionsOpen;
	private byte optionIndex;
	public byte bonusDef;
	private boolean syncPending;

	/** Selected proxy mode
	 0 - GPRS direct connection
	 1 - Monternet proxy
	 */

	private final void drawCityIcon(Graphics graphics, byte mixLevel, int startY,
							  int byteifimg) {
		graphics.setColor(0xFCFCFC);
		graphics.fillRect(startY + 3, byteifimg, 6, 3);
		graphics.fillRect(startY, byteifimg + 3, 12, 8);
		graphics.setColor(colors[mixLevel]);
		graphics.fillRect(startY + 4, byteifimg + 1, 4, 2);
		graphics.fillRect(startY + 1, byteifimg + 4, 10, 6);
		graphics.setColor(0xFFFFFF);
	}

	private final void drawMap(Graphics graphics) {
		if (battle.actingFaction != battle.playerIndex) {
			statusText = new StringBuffer().append(battle.names[battle.rulers[battle.actingFaction]]).append(" 战略中.....").toString();
		}
		graphics.drawImage(images[0], 0, 0, 20);
		if (battle.pendingCommand == 4) {
			drawTitle(graphics, GameText.actionNames[3][3]);
		} else if ((battle.pendingCommand == 111) || (battle.pendingCommand == 112)) {
			drawTitle(graphics, "选城建都");
		} else {
			drawDate(graphics);
		}
		for (byte i = 0; i < 34; i = (byte) (i + 1)) {
			for (byte j = 0; j < 29; j = (byte) (j + 1)) {
				if (cityGrid[i][j] > 0) {
					if (battle.cityOwners[cityGrid[i][j]] > 0) {
						for (byte k = 1; k < 9; k = (byte) (k + 1)) {
							if (battle.cityOwners[cityGrid[i][j]] == battle.rulers[k]) {
								drawCityIcon(graphics, battle.factionIds[k],
										j << 3, i << 3);
							}
						}
					} else {
						drawCityIcon(graphics, (byte) 0, j << 3,
								i << 3);
					}
				}
			}
		}
		drawStatus(graphics);
		if ((battle.actingFaction == battle.playerIndex)
				|| (battle.pendingCommand == 112))
			graphics.drawImage(images[1],
					4 + (cursorX << 3),
					(costIndex << 3) + 4, 20);

	}

	private final void updateStatusText() {
		new StringBuffer().append("cmd:").append(battle.pendingCommand).toString();
		String str;
		if (cityGrid[costIndex][cursorX] > 0) {
			str = new StringBuffer().append("城池: ")
					.append(battle.cityLabels[cityGrid[costIndex][cursorX]])
					.toString();
			if (battle.cityOwners[cityGrid[costIndex][cursorX]] > 0) {
				str = new StringBuffer()
						.append(str)
						.append(" 君主:")
						.append(battle.names[battle.cityOwners[cityGrid[costIndex][cursorX]]])
						.toString();
			}
			if (battle.isAlliedCity(battle.cityIds[cityGrid[costIndex][cursorX]])) {
				str = new StringBuffer().append(str).append("(盟)").toString();
			}
		} else if ((battle.pendingCommand == 1) || (battle.pendingCommand == 20)
				|| (battle.pendingCommand == 12) || (battle.pendingCommand == 21)) {
			str = "请选择目的城池";
		} else if (battle.pendingCommand == 22) {
			str = GameText.selectHeirMessage;
		} else if (battle.pendingCommand == 3) {
			str = "欲攻打何城?";
		} else if (battle.pendingCommand == 4) {
			str = "请选择侦查的城池";
		} else if (battle.pendingCommand == 111) {
			str = GameText.buildCapitalMessage;
		} else {
			str = "对何州郡下令";
		}
		statusText = str;
	}

	private final void drawDate(Graphics graphics) {
		drawTitle(graphics, new StringBuffer()
				.append(String.valueOf(battle.currentYear)).append("年")
				.append(String.valueOf(battle.currentMonth % 13)).append("月")
				.toString());
	}

	private final void drawMessage(Graphics graphics, String text) {
		if (messageBannerImage == null)
			messageBannerImage = loadImage(20);
		graphics.drawImage(messageBannerImage, screenWidth >> 1, 70, 17);
		graphics.setColor(0xFFFFFF);
		drawWrappedText(graphics, text, 50, 85, 150, 100);
	}

	private final void drawMessageWithButtons(Graphics graphics, String text) {
		if (messageBannerImage == null)
			messageBannerImage = loadImage(20);
		if (buttonsImage == null) {
			buttonsImage = loadImage(14);
		}
		graphics.drawImage(messageBannerImage, screenWidth >> 1, 70, 17);

		graphics.setColor(0xFFFFFF);
		drawWrappedText(graphics, text, 50, 85, 150, 100);

		graphics.drawImage(cursorImage, 65 + (50 * buttonChoice), 135, 0);
		graphics.drawRegion(buttonsImage, 0, 0, 29, 17, 0, 76, 130, 20);
		graphics.drawRegion(buttonsImage, 29, 0, 29, 17, 0, 126, 130, 20);
	}

	private final void drawTitle(Graphics graphics, String text) {
		graphics.setColor(0xF85952);
		graphics.drawString(text, screenWidth >> 1, 1, 17);
	}

	public final void cursorToCurrentCity() {
		if ((battle.pendingCommand == 4) && (cursorX != 0))
			return;
		for (byte b = 0; b < 32; b = (byte) (b + 1)) {
			for (byte c = 0; c < 29; c = (byte) (c + 1)) {
				if (cityGrid[b][c] == battle.currentCity) {
					cursorX = c;
					costIndex = b;
					break;
				}
			}
		}
	}

	public final void requestRedraw() {
		selectedGeneral = true;
	}

	private static void pause(int duration) {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	private void drawStatus(Graphics graphics) {
		graphics.setColor(0);
		graphics.drawString(statusText, screenWidth >> 1,
				screenHeight - 2, 33);
	}

	private final void drawWrappedText(Graphics graphics, String str, int startX, int startY,
			int maxWidth, int lineHeight) {
		graphics.setClip(startX, startY, maxWidth, lineHeight);
		charsPerLine = maxWidth / charWidth;
		visibleLineCount = lineHeight / rowHeight;
		wrappedLineCount = 1 + (str.length() - 1) / charsPerLine;

		int end;
		if ((end = scrollOffset + visibleLineCount) > wrappedLineCount) {
			end = wrappedLineCount;
		}
		for (int i = scrollOffset; i < end; i++) {
			int j = i * charsPerLine;
			int k = j + charsPerLine;
			if (k > str.length())
				k = str.length();
			graphics.drawString(str.substring(j, k), screenWidth >> 1, startY
					+ (rowHeight * ((i - scrollOffset) % visibleLineCount)), 17);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (wrappedLineCount > visibleLineCount) {
			if (cursorImage == null)
				cursorImage = loadImage(109);
			if (scrollOffset > 0) {
				graphics.drawRegion(cursorImage, 0, 0, 6, 8, 6,
						screenWidth >> 1, 20, 17);
			}
			if (end < wrappedLineCount) {
				graphics.drawRegion(cursorImage, 0, 0, 6, 8, 5,
						screenWidth >> 1, screenHeight - 20,
						33);
			}
		}
	}

	private void playMusic(int type) {
		byte type2 = (byte) type;
		currentTrack = type2;
		String str = "/res/music/" + type2 + ".mid";
		try {
			musicPlayer = Manager.createPlayer(
					getClass().getResourceAsStream(str), "audio/midi");
			musicPlayer.realize();
			setVolume(volumeLevel);
			musicPlayer.setLoopCount(10);
			musicPlayer.start();
			System.gc();
		} catch (Exception ex) {
			new StringBuffer().append("music error:").append(ex.toString())
					.toString();
		}
	}

	private void stopMusic() {
		try {
			musicPlayer.stop();
			musicPlayer.close();
			musicPlayer = null;
			currentTrack = 0;
		} catch (MediaException ex) {
			new StringBuffer().append("close Music error:")
					.append(ex.toString()).toString();
		}
	}

	private void setVolume(byte level) {
		if ((musicPlayer != null) && (musicPlayer.getState() > 0)) {
			volumeControl = (VolumeControl) musicPlayer
					.getControl("VolumeControl");
			volumeControl.setLevel(10 + (level * 20));
		}
	}

	private final void setFontSize(Graphics graphics, byte size) {
		Font localFont = Font.getFont(0, 0, 8);
		switch (size) {
		case 0:
			localFont = Font.getFont(0, 0, 8);
			break;
		case 1:
			localFont = Font.getFont(0, 0, 0);
			break;
		case 2:
			localFont = Font.getFont(0, 0, 16);
		}
		graphics.setFont(localFont);
		font = localFont;
		charWidth = localFont.charWidth('爱');
		rowHeight = localFont.getHeight();
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == okCommand) {
			if (d == userNameForm)
				userName = userField.getString();
			else if (d == loginForm)
				cachedPassword = passwordField.getString();
			else if (d == nameForm) {
				generalName = nameField.getString().trim();
				for (short slot = 1; slot < findFreeGeneralSlot(); slot = (short) (slot + 1))
					if (generalName.compareTo(battle.names[slot]) == 0) {
						confirmPending = true;
						messageText = "武将名重复!";
						generalName = "";
						break;
					}
			}
		}
		Display.getDisplay(app).setCurrent(this);
	}

	private final short findFreeGeneralSlot() {
		for (short i = 229; i < 232; i = (short) (i + 1)) {
			if (battle.generalIds[i] == 0)
				return i;
		}
		return 0;
	}

	private final void drawCustomGeneralForm(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 0);

		g.drawImage(images[0], screenWidth >> 1, 30, 17);
		drawTitle(g, "自建武将");
		statusText = "设置自建武将参数";
		drawStatus(g);
		if (createRow == 0)
			g.setColor(0xFFFF33);
		else
			g.setColor(0xFFFFFF);
		if (createColumn < 2)
			g.drawRect(31 + (72 * createColumn), 70, 46, 25);
		else
			g.drawRect(167, 70, 46, 25);
		g.drawImage(images[1], 34, 126, 0);
		g.setColor(0xFFFF33);
		g.drawString(String.valueOf(customStats[createColumn][6]), 143,
				227, 17);

		g.setColor(0xF85952);

		for (byte i = 0; i < 4; i = (byte) (i + 1)) {
			g.drawString(String.valueOf(customStats[createColumn][i]),
					15 + editorRects[((i + 2) << 2)], 2 + editorRects[(((i + 2) << 2) + 1)], 17);
		}
		g.drawString(generalName, 177, 124, 17);

		if (createRow == 1) {
			g.setColor(0xFFFF33);
			if (avatarEditing)
				g.setColor(0xF85952);
			g.drawRect(
					editorRects[(selectedIndex << 2)],
					editorRects[((selectedIndex << 2) + 1)],
					editorRects[((selectedIndex << 2) + 2)],
					editorRects[((selectedIndex << 2) + 3)]);
			if (editingStats) {
				g.setColor(0xF85952);
				g.drawRect(121, 226, 43, 19);
			}
		}
		if (createRow == 2) {
			drawConfirmButtons(g, choice);
		}
	}

	private final void drawLoginForm(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 0);
		drawTitle(graphics, "用户登陆");
		drawStatus(graphics);
		graphics.drawString("用户:", 50, 70, 0);
		graphics.drawString(userName, 100, 70, 0);
		graphics.drawString("口令:", 50, 100, 0);
		if (cachedPassword.compareTo("") != 0)
			graphics.drawString("******", 100, 100, 0);
		graphics.drawString("记住登陆信息",
				screenWidth >> 1, 130, 17);
		graphics.drawRect(60, 132, 8, 8);
		if (isMemberLoggedIn) {
			graphics.setColor(0xFFFF00);
			graphics.fillRect(62, 134, 5, 5);
		}
		for (byte b = 0; b < 3; b = (byte) (b + 1)) {
			if (loginRow == b) {
				graphics.setColor(0xFFFF00);
			} else {
				graphics.setColor(0);
			}
			if (b == 2) {
				graphics.drawRect(60, 132, 8, 8);
			} else {
				graphics.drawRect(90, 68 + (b * 30), 80, 20);
			}
		}
		graphics.setColor(0xFFFF00);
		drawWrappedText(graphics, "[帐户免费注册地址]", 20,
				190 + rowHeight, 200,
				rowHeight << 1);
		graphics.drawString(footerText, screenWidth >> 1, 190
				+ (rowHeight << 1), 17);

		if (loginRow == 3) {
			drawConfirmButtons(graphics, choice);
		}
		if (validationState == 1) {
			drawMessage(graphics, "请输入用户名!");
		} else if (validationState == 2) {
			drawMessage(graphics, "请输入口令!");
		}
		if (isLoginFailed) {
			graphics.drawImage(messageBannerImage, screenWidth >> 1, 70, 17);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("GPRS直连接", screenWidth >> 1, 90,
					17);
			graphics.drawString("移动梦网代理",
					screenWidth >> 1, 90 + rowHeight,
					17);
			graphics.drawImage(cursorImage, 37,
					(95 + (proxySelect * rowHeight)), 20);
		}
	}

	private final void handleLoginKey() {
		switch (keyAction) {
		case 1:
			if (isLoginFailed) {
				proxySelect ^= 1;
				return;
			}
			if (loginRow > 0) {
				loginRow = (byte) (loginRow - 1);
				return;
			}
			break;
		case 2:
			if (isLoginFailed) {
				proxySelect ^= 1;
				return;
			}
			if (loginRow < 3) {
				loginRow = (byte) (loginRow + 1);
				return;
			}
			break;
		case 4:
		case 8:
			choice ^= 1;
			return;
		case 16:
			if (validationState > 0) {
				loginRow = (byte) (validationState - 1);
				validationState = 0;
				return;
			}
			if (loginRow == 0) {
				if (userNameForm == null) {
					userNameForm = new Form("请输入用户名!");
					userNameForm.append(userField);

					userNameForm.addCommand(okCommand);
					userNameForm.addCommand(backCommand);
					userNameForm.setCommandListener(this);
				}

				Display.getDisplay(app).setCurrent(userNameForm);
				return;
			}
			if (loginRow == 1) {
				if (loginForm == null) {
					loginForm = new Form("请输入口令!");
					loginForm.append(passwordField);

					loginForm.addCommand(okCommand);
					loginForm.addCommand(backCommand);
					loginForm.setCommandListener(this);
				}

				Display.getDisplay(app).setCurrent(loginForm);
				return;
			}
			if (loginRow == 2) {
				isMemberLoggedIn = (!isMemberLoggedIn);
				return;
			}
			if (choice == 0) {
				if (userName.compareTo("") == 0) {
					validationState = 1;
					return;
				}
				if (cachedPassword.compareTo("") == 0) {
					validationState = 2;
					return;
				}
				// First confirmation opens the proxy choice, the second one logs in
				if (isLoginFailed) {
					isLoginFailed = false;
					HttpDownloader.proxyMode = proxySelect;

					submitLogin();
					return;
				}
				isLoginFailed = true;
				return;
			}
			if ((battle.pendingCommand == 22) || (battle.pendingCommand == 23))
				battle.submitActionCode(5);
			else {
				menuState = 0;
				setScreen((byte) 1);
			}
			return;
		case 32:
			if ((battle.pendingCommand == 22) || (battle.pendingCommand == 23))
				battle.submitActionCode(5);
			else {
				menuState = 0;
				setScreen((byte) 1);
			}
			return;
		default:
			return;
		}
	}

	private final void submitLogin() {
		String method = "POST";
		String url = "http://www.save-server.example/ri/grl.php";
		String body = new StringBuffer().append(userName).append(",")
				.append(cachedPassword).append(",").append(platformName)
				.toString();
		networkBusy = true;
		httpClient.sendRequest(method, url, body);
		while (httpClient.state != 0)
			try {
				Thread.sleep(100L);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		networkBusy = false;
		if (closeRequested) {
			closeRequested = false;
			return;
		}
		if (errorCode < 10) {
			String result;
			if ((result = httpClient.getResponseText()).compareTo("0") == 0) {
				confirmPending = true;
				messageText = "用户名或密码错误!";
				return;
			}
			if ((result.compareTo("1") == 0) || (result.compareTo("2")) == 0) {
				confirmPending = true;
				messageText = new StringBuffer().append("非法请求!错误代码:")
						.append(result).toString();
				return;
			}
			if (result.charAt(0) == '3') {
				new StringBuffer().append("result:").append(result).toString();
				hasAutoSave = true;
				confirmSyncDialog = false;
				if (((result = result.substring(result.indexOf(",") + 1))
						.substring(0,
								result.indexOf(","))).compareTo("0") == 0) {
					labels[0] = "尚无存档";
				} else {
					labels[0] = formatSaveTitle(result.substring(0,
							result.indexOf(",")));
				}
				setScreen((byte) 18);

				if (isMemberLoggedIn) {
					if (battle.storedUserName != userName) {
						battle.storedUserName = userName;
						battle.storedPassword = cachedPassword;
						battle.saveLogin();
					}
				} else {
					battle.storedUserName = "";
					battle.storedPassword = "";
					battle.saveLogin();
				}
			} else {
				confirmPending = true;
				messageText = "服务器连接失败!";
			}
		} else
			errorCode = 0;
	}

	/** Percent-encodes the UTF-8 bytes of a URL query value; letters and digits stay as they are. */
	private static String encodeQuery(String value) {
		StringBuffer buffer = new StringBuffer();
		try {
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xFF;
				if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z'))
					buffer.append((char) b);
				else
					buffer.append('%').append(Integer.toHexString(0x100 | b).substring(1));
			}
		} catch (java.io.UnsupportedEncodingException e) {
		}
		return buffer.toString();
	}

	private final boolean uploadSaveData() {
		String method = "POSTBYTES";
		int length = battle.serialize((byte) 0);
		bonus[0] = new byte[length + 1];
		System.arraycopy(battle.saveBuffer, 0, bonus[0], 0,
				length + 1);
		String title = battle.saveTitle;
		String str = new StringBuffer().append("un=").append(encodeQuery(userName))
				.append("&pd=").append(encodeQuery(cachedPassword))
				.append("&index=").append(savedIndex)
				.append("&ua=").append(platformName)
				.append("&title=").append(title).toString();
		String url = new StringBuffer()
				.append("http://www.save-server.example/ri/pr.php?").append(str)
				.toString();
		networkBusy = true;
		repaint();
		httpClient.sendRequestBytes(method, url,
				bonus[0], length);
		while (httpClient.state != 0)
			try {
				Thread.sleep(100L);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		networkBusy = false;
		if (closeRequested) {
			closeRequested = false;
			return false;
		}
		if (errorCode < 10) {
			String result;
			if ((result = new String(httpClient.responseData))
					.compareTo("0") == 0) {
				confirmPending = true;
				messageText = "用户名或密码错误!";
				return false;
			}
			if (result.compareTo("1") == 0) {
				confirmPending = true;
				messageText = new StringBuffer().append("非法请求!错误代码:")
						.append(result).toString();
				return false;
			}
			if (result.compareTo("succ") == 0) {
				labels[savedIndex] = formatSaveTitle(title);
				return true;
			}
		} else {
			errorCode = 0;
		}
		return false;
	}

	private final boolean downloadSaveData() {
		String method = "POST";
		String url = "http://www.save-server.example/ri/gr.php";
		String body = new StringBuffer().append(userName).append(",")
				.append(cachedPassword).append(",").append(savedIndex)
				.append(",").append(platformName).toString();
		networkBusy = true;
		repaint();
		httpClient.sendRequest(method, url, body);
		while (httpClient.state != 0)
			try {
				Thread.sleep(100L);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		networkBusy = false;
		if (closeRequested) {
			closeRequested = false;
			return false;
		}
		if (errorCode < 10) {
			// A reply of at least 1024 bytes is save data, shorter ones are status codes
			if (httpClient.responseData.length >= 1024) {
				battle.loadedSave = httpClient.responseData;
				bonus[0] = null;
				bonus[0] = new byte[battle.loadedSave.length];
				System.arraycopy(battle.loadedSave, 0,
						bonus[0], 0, battle.loadedSave
								.length);
				return true;
			}
			String result;
			if ((result = new String(httpClient.responseData))
					.compareTo("0") == 0) {
				confirmPending = true;
				messageText = "用户名或密码错误!";
				return false;
			}
			if ((result.compareTo("1") == 0) || (result.compareTo("2") == 0)
					|| (result.compareTo("3") == 0)) {
				confirmPending = true;
				messageText = new StringBuffer().append("非法请求!错误代码:")
						.append(result).toString();
			}
		} else {
			errorCode = 0;
		}
		return false;
	}

	public final String formatSaveTitle(String raw) {
		short[] parts = new short[3];
		for (byte b = 0; b < 3; b = (byte) (b + 1)) {
			parts[b] = Short.parseShort(raw.substring(0, raw.indexOf("_")));
			raw = raw.substring(raw.indexOf("_") + 1);
		}
		if (parts[0] > 228)
			return new StringBuffer().append("自建").append(parts[1]).append("年")
					.append(parts[2]).append("月").toString();
		return new StringBuffer().append(battle.names[parts[0]])
				.append(parts[1]).append("年").append(parts[2]).append("月")
				.toString();
	}

	public final void onNetworkError(byte code) {
		networkBusy = false;
		confirmPending = true;
		errorCode = code;
		switch (code) {
		case 10:
			messageText = "网络打开失败!请检查网络设置";
			break;
		case 11:
			messageText = "数据传输失败!";
			break;
		case 12:
			messageText = "网络关闭失败!";
			break;
		case 13:
			messageText = "服务器连接失败!";
		}
	}
}
