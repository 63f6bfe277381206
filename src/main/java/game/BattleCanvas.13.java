package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BattleCanvas extends GameCanvas implements
		CommandListener {

	private byte screenId;
	private boolean screenChanged;
	private Image[] images;
	private Image cursorImage;
	private Image bannerImage2;
	private Image panelImage;
	private Image headerImage;
	private Image auxImage;
	private Image backgroundImage;
	private Image bannerImage;
	private Image titleImage;
	public byte keyAction;
	public BattleThread battle;
	private int screenWidth;
	private int screenHeight;
	private byte selectedIndex;
	private boolean confirmPending;
	private byte choice;
	private byte buttonChoice;
	private byte cursorX;
	private byte costIndex;
	private int colors[] = { 0xFFFFFF, 0xFFFF00, 0xFF7363, 0x319A98, 0x9C21E7,
			0xAD0808, 0xFFA500, 0x214AE7, 0xE72167, 0x21BCE7, 0x8DE721,
			0x636363 };
	private String statusText;
	private String messageText;
	private String footerText;
	private Font font;
	private int rowHeight;
	private int charWidth;
	private Player musicPlayer;
	private VolumeControl volumeControl;
	private byte choiceMode;
	private byte columnIndex2;
	private byte menuIndex;
	private byte menuState;
	private int frameCounter;
	private byte[][] cityGrid;
	private boolean selectedGeneral;
	private boolean optionsOpen;
	private byte optionIndex;
	private Sango app;
	public boolean active2;
	public byte cityNames;
	private short pendingAction;
	public short defender;
	public short actorIds;
	public boolean active3;
	public byte bonusAtk;
	public byte bonusDef;
	private int scaledPower;
	private int targetBase;
	private int seqIndex;
	private int scrollOffset;
	private boolean syncPending;
	private byte selectedAvatar;
	private Form firstForm;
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
	private short[] cardIds;
	private byte[][] formationTable;
	private byte createRow;
	private byte createColumn;
	private boolean hasSaved;
	private boolean avatarEditing;
	private String generalName;
	private boolean busy2;
	public String[] labels;
	private byte savedIndex;
	private String platformName;
	private int errorCode;
	private boolean closeRequested;
	private boolean hasAutoSave;
	private boolean confirmSyncDialog;
	private boolean isMemberLoggedIn;
	private boolean isLoginFailed;

	/** Selected proxy mode
	 0 - GPRS direct connection
	 1 - Monternet proxy
	 */
	private byte proxySelect;

	private HttpDownloader canvasHelper;
	public byte[][] bonus;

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
		if (battle.activeGroup != battle.playerIndex) {
			statusText = new StringBuffer().append(battle.names[battle.unitIds[battle.activeGroup]]).append(" 战略中.....").toString();
		}
		graphics.drawImage(images[0], 0, 0, 20);
		if (battle.delay == 4) {
			drawTitle(graphics, GameText.actionNames[3][3]);
		} else if ((battle.delay == 111) || (battle.delay == 112)) {
			drawTitle(graphics, "选城建都");
		} else {
			drawDate(graphics);
		}
		for (byte i = 0; i < 34; i = (byte) (i + 1)) {
			for (byte j = 0; j < 29; j = (byte) (j + 1)) {
				if (cityGrid[i][j] > 0) {
					if (battle.unitGroup[cityGrid[i][j]] > 0) {
						for (byte k = 1; k < 9; k = (byte) (k + 1)) {
							if (battle.unitGroup[cityGrid[i][j]] == battle.unitIds[k]) {
								drawCityIcon(graphics, battle.flags[k],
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
		if ((battle.activeGroup == battle.playerIndex)
				|| (battle.delay == 112))
			graphics.drawImage(images[1],
					4 + (cursorX << 3),
					(costIndex << 3) + 4, 20);

	}

	private final void updateStatusText() {
		new StringBuffer().append("cmd:").append(battle.delay).toString();
		String str;
		if (cityGrid[costIndex][cursorX] > 0) {
			str = new StringBuffer().append("城池: ")
					.append(battle.labels2[cityGrid[costIndex][cursorX]])
					.toString();
			if (battle.unitGroup[cityGrid[costIndex][cursorX]] > 0) {
				str = new StringBuffer()
						.append(str)
						.append(" 君主:")
						.append(battle.names[battle.unitGroup[cityGrid[costIndex][cursorX]]])
						.toString();
			}
			if (battle.inTeam(battle.unitFlags[cityGrid[costIndex][cursorX]])) {
				str = new StringBuffer().append(str).append("(盟)").toString();
			}
		} else if ((battle.delay == 1) || (battle.delay == 20)
				|| (battle.delay == 12) || (battle.delay == 21)) {
			str = "请选择目的城池";
		} else if (battle.delay == 22) {
			str = GameText.selectHeirMessage;
		} else if (battle.delay == 3) {
			str = "欲攻打何城?";
		} else if (battle.delay == 4) {
			str = "请选择侦查的城池";
		} else if (battle.delay == 111) {
			str = GameText.buildCapitalMessage;
		} else {
			str = "对何州郡下令";
		}
		statusText = str;
	}

	private final void drawDate(Graphics graphics) {
		drawTitle(graphics, new StringBuffer()
				.append(String.valueOf(battle.gameSeed)).append("年")
				.append(String.valueOf(battle.animStep2 % 13)).append("月")
				.toString());
	}

	private final void drawMessage(Graphics graphics, String text) {
		if (bannerImage2 == null)
			bannerImage2 = loadImage(20);
		graphics.drawImage(bannerImage2, screenWidth >> 1, 70, 17);
		graphics.setColor(0xFFFFFF);
		drawWrappedText(graphics, text, 50, 85, 150, 100);
	}

	private final void drawMessageWithButtons(Graphics graphics, String text) {
		if (bannerImage2 == null)
			bannerImage2 = loadImage(20);
		if (panelImage == null) {
			panelImage = loadImage(14);
		}
		graphics.drawImage(bannerImage2, screenWidth >> 1, 70, 17);

		graphics.setColor(0xFFFFFF);
		drawWrappedText(graphics, text, 50, 85, 150, 100);

		graphics.drawImage(cursorImage, 65 + (50 * buttonChoice), 135, 0);
		graphics.drawRegion(panelImage, 0, 0, 29, 17, 0, 76, 130, 20);
		graphics.drawRegion(panelImage, 29, 0, 29, 17, 0, 126, 130, 20);
	}

	private final void drawTitle(Graphics graphics, String text) {
		graphics.setColor(0xF85952);
		graphics.drawString(text, screenWidth >> 1, 1, 17);
	}

	public final void locateCursor() {
		if ((battle.delay == 4) && (cursorX != 0))
			return;
		for (byte b = 0; b < 32; b = (byte) (b + 1)) {
			for (byte c = 0; c < 29; c = (byte) (c + 1)) {
				if (cityGrid[b][c] == battle.activeUnit) {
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
		scaledPower = maxWidth / charWidth;
		targetBase = lineHeight / rowHeight;
		seqIndex = 1 + (str.length() - 1) / scaledPower;

		int end;
		if ((end = scrollOffset + targetBase) > seqIndex) {
			end = seqIndex;
		}
		for (int i = scrollOffset; i < end; i++) {
			int j = i * scaledPower;
			int k = j + scaledPower;
			if (k > str.length())
				k = str.length();
			graphics.drawString(str.substring(j, k), screenWidth >> 1, startY
					+ (rowHeight * ((i - scrollOffset) % targetBase)), 17);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (seqIndex > targetBase) {
			if (cursorImage == null)
				cursorImage = loadImage(109);
			if (scrollOffset > 0) {
				graphics.drawRegion(cursorImage, 0, 0, 6, 8, 6,
						screenWidth >> 1, 20, 17);
			}
			if (end < seqIndex) {
				graphics.drawRegion(cursorImage, 0, 0, 6, 8, 5,
						screenWidth >> 1, screenHeight - 20,
						33);
			}
		}
	}

	private void playMusic(int type) {
		byte type2 = (byte) type;
		choiceMode = type2;
		String str = "/res/music/" + type2 + ".mid";
		try {
			musicPlayer = Manager.createPlayer(
					getClass().getResourceAsStream(str), "audio/midi");
			musicPlayer.realize();
			setVolume(columnIndex2);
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
			choiceMode = 0;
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
			if (d == firstForm)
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
			if (battle.bonus2[i] == 0)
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
		g.drawString(String.valueOf(formationTable[createColumn][6]), 143,
				227, 17);

		g.setColor(0xF85952);

		for (byte i = 0; i < 4; i = (byte) (i + 1)) {
			g.drawString(String.valueOf(formationTable[createColumn][i]),
					15 + cardIds[((i + 2) << 2)], 2 + cardIds[(((i + 2) << 2) + 1)], 17);
		}
		g.drawString(generalName, 177, 124, 17);

		if (createRow == 1) {
			g.setColor(0xFFFF33);
			if (avatarEditing)
				g.setColor(0xF85952);
			g.drawRect(
					cardIds[(selectedIndex << 2)],
					cardIds[((selectedIndex << 2) + 1)],
					cardIds[((selectedIndex << 2) + 2)],
					cardIds[((selectedIndex << 2) + 3)]);
			if (hasSaved) {
				g.setColor(0xF85952);
				g.drawRect(121, 226, 43, 19);
			}
		}
		if (createRow == 2) {
			drawPageButtons(g, choice);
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
			if (selectedAvatar == b) {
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

		if (selectedAvatar == 3) {
			drawPageButtons(graphics, choice);
		}
		if (validationState == 1) {
			drawMessage(graphics, "请输入用户名!");
		} else if (validationState == 2) {
			drawMessage(graphics, "请输入口令!");
		}
		if (isLoginFailed) {
			Graphics localGraphics = graphics;
			localGraphics.drawImage(bannerImage2, screenWidth >> 1, 70, 17);
			localGraphics.setColor(0xFFFFFF);
			localGraphics.drawString("GPRS直连接", screenWidth >> 1, 90,
					17);
			localGraphics.drawString("移动梦网代理",
					screenWidth >> 1, 90 + rowHeight,
					17);
			localGraphics.drawImage(cursorImage, 37,
					(95 + (proxySelect * rowHeight)), 20);
		}
	}

	private final void handleKey() {
		switch (keyAction) {
		case 1:
			if (isLoginFailed) {
				proxySelect ^= 1;
				return;
			}
			if (selectedAvatar > 0) {
				selectedAvatar = (byte) (selectedAvatar - 1);
				return;
			}
			break;
		case 2:
			if (isLoginFailed) {
				proxySelect ^= 1;
				return;
			}
			if (selectedAvatar < 3) {
				selectedAvatar = (byte) (selectedAvatar + 1);
				return;
			}
			break;
		case 4:
		case 8:
			choice ^= 1;
			return;
		case 16:
			if (validationState > 0) {
				selectedAvatar = (byte) (validationState - 1);
				validationState = 0;
				return;
			}
			if (selectedAvatar == 0) {
				if (firstForm == null) {
					firstForm = new Form("请输入用户名!");
					firstForm.append(userField);

					firstForm.addCommand(okCommand);
					firstForm.addCommand(backCommand);
					firstForm.setCommandListener(this);
				}

				Display.getDisplay(app).setCurrent(firstForm);
				return;
			}
			if (selectedAvatar == 1) {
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
			if (selectedAvatar == 2) {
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
			if ((battle.delay == 22) || (battle.delay == 23))
				battle.loadImage(5);
			else {
				menuState = 0;
				setScreen((byte) 1);
			}
			return;
		case 32:
			if ((battle.delay == 22) || (battle.delay == 23))
				battle.loadImage(5);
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
		busy2 = true;
		canvasHelper.sendRequest(method, url, body);
		while (canvasHelper.state != 0)
			try {
				Thread.sleep(100L);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		busy2 = false;
		if (closeRequested) {
			closeRequested = false;
			return;
		}
		if (errorCode < 10) {
			String result;
			if ((result = canvasHelper.getResponseText()).compareTo("0") == 0) {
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
					labels[0] = formatGeneralName(result.substring(0,
							result.indexOf(",")));
				}
				setScreen((byte) 18);

				if (isMemberLoggedIn) {
					if (battle.loginName != userName) {
						battle.loginName = userName;
						battle.footerText2 = cachedPassword;
						battle.attack();
					}
				} else {
					battle.loginName = "";
					battle.footerText2 = "";
					battle.attack();
				}
			} else {
				confirmPending = true;
				messageText = "服务器连接失败!";
			}
		} else
			errorCode = 0;
	}

	private final boolean uploadSaveData() {
		String method = "POSTBYTES";
		int length = battle.serialize((byte) 0);
		bonus[0] = new byte[length + 1];
		System.arraycopy(battle.auxFlags, 0, bonus[0], 0,
				length + 1);
		String title = battle.saveKey;
		String str = new StringBuffer().append("un=").append(userName)
				.append("&pd=").append(cachedPassword)
				.append("&index=").append(savedIndex)
				.append("&ua=").append(platformName)
				.append("&title=").append(title).toString();
		String url = new StringBuffer()
				.append("http://www.save-server.example/ri/pr.php?").append(str)
				.toString();
		busy2 = true;
		repaint();
		canvasHelper.sendRequestBytes(method, url,
				bonus[0], length);
		while (canvasHelper.state != 0)
			try {
				Thread.sleep(100L);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		busy2 = false;
		if (closeRequested) {
			closeRequested = false;
			return false;
		}
		if (errorCode < 10) {
			String result;
			if ((result = new String(canvasHelper.responseData))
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
				labels[savedIndex] = formatGeneralName(title);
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
		busy2 = true;
		repaint();
		canvasHelper.sendRequest(method, url, body);
		while (canvasHelper.state != 0)
			try {
				Thread.sleep(100L);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		busy2 = false;
		if (closeRequested) {
			closeRequested = false;
			return false;
		}
		if (errorCode < 10) {
			// A reply of at least 1024 bytes is save data, shorter ones are status codes
			if (canvasHelper.responseData.length >= 1024) {
				battle.auxLevels = canvasHelper.responseData;
				bonus[0] = null;
				bonus[0] = new byte[battle.auxLevels.length];
				System.arraycopy(battle.auxLevels, 0,
						bonus[0], 0, battle.auxLevels
								.length);
				return true;
			}
			String result;
			if ((result = new String(canvasHelper.responseData))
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

	public final String formatGeneralName(String raw) {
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
		busy2 = false;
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
