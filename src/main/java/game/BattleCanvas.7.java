package game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {

	private Image[] images;
	private String messageText;// 消息文本
	private int cityIndex;
	private short[] affectedCities;
	private short[] affectedCount;
	public short actorIds;
	private boolean confirmPending;
	private byte menuItemCount;
	private boolean selectedGeneral;
	private short actionType;
	public byte keyAction;// 按键方向位: 1上, 2下, 4左, 8右, 16确定, 32右软键
	private String blankText;
	private int screenWidth;
	public BattleThread battle;
	private boolean busy2;
	private boolean closeRequested;
	public byte cityNames;
	private byte[][] cityGrid;
	private byte[][] dataRows;
	public boolean isConfirming;
	public boolean active3;
	public boolean finished;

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
					.append(this.battle.names[this.battle.unitIds[this.battle.activeGroup]])
					.append(" 军攻打 ")
					.append(this.battle.labels2[this.battle.targetUnit]).append("...")
					.toString();
			break;
		case 2:
			this.images[0] = this.loadImage(121);
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.unitIds[this.battle.activeGroup]])
					.append(" 占领空城 ")
					.append(this.battle.labels2[this.battle.targetUnit]).append("!")
					.toString();
			break;
		case 3:
			this.images[0] = this.loadImage(120);
			// This reads entry 0 of names and labels2, not activeGroup and targetUnit.
			this.messageText = new StringBuffer()
					.append(this.battle.names[0]).append(" 军攻打 ")
					.append(this.battle.labels2[0]).append("...").toString();
			break;
		case 4:
			this.images[0] = this.loadImage(122);
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.unitIds[this.battle.activeGroup]])
					.append(" 军攻占了 ")
					.append(this.battle.labels2[this.battle.targetUnit]).append("!")
					.toString();
			break;
		case 5:
			this.images[0] = this.loadImage(123);
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.unitIds[this.battle.activeGroup]])
					.append(" 军攻打 ")
					.append(this.battle.labels2[this.battle.targetUnit]).append("失败了!")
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
						.append(this.battle.labels2[this.battle.candidates[index]])
						.toString();
			}
			break;
		case 7:
			this.images[0] = this.loadImage(125);
			this.messageText = "发生水灾!波及城市:";

			for (byte index = 0; index < this.battle.candidateCount; ++index) {
				this.messageText = new StringBuffer()
						.append(this.messageText).append(" ")
						.append(this.battle.labels2[this.battle.candidates[index]])
						.toString();
			}
			break;
		case 8:
			this.images[0] = this.loadImage(126);
			this.messageText = "发生蝗灾!波及城市:";

			for (byte index = 0; index < this.battle.candidateCount; ++index) {
				this.messageText = new StringBuffer()
						.append(this.messageText).append(" ")
						.append(this.battle.labels2[this.battle.candidates[index]])
						.toString();
			}
			break;
		case 9:
			this.images[0] = this.loadImage(127);
			this.messageText = "发生瘟疫!波及城市:";

			for (byte index = 0; index < this.battle.candidateCount; ++index) {
				this.messageText = new StringBuffer()
						.append(this.messageText).append(" ")
						.append(this.battle.labels2[this.battle.candidates[index]])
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
					.append(this.battle.names[this.battle.currentTarget])
					.append("跟随 ")
					.append(this.battle.names[this.battle.enemyIndex])
					.append(" 加入我军为君主效力!").toString();
			this.messageText = joinMessage;
			break;
		case 13:
			this.images[0] = this.loadImage(136);
			this.messageText = "百姓发生骚乱,波及城市:";

			for (byte index = 0; index < this.battle.candidateCount; ++index) {
				this.messageText = new StringBuffer()
						.append(this.messageText).append(" ")
						.append(this.battle.labels2[this.battle.candidates[index]])
						.toString();
			}
			break;
		case 14:
			this.messageText = new StringBuffer()
					.append(
							this.battle.names[this.battle.unitIds[this.battle.targetSlot]])
					.append("　同盟解除!").toString();
			break;
		case 15:
			break;
		case 16:
			this.messageText = new StringBuffer().append(
					this.battle.names[this.battle.enemyIndex]).append("正与敌方会谈中...")
					.toString();
			break;
		case 17:
			String defectMessage = "糟了,";
			defectMessage = new StringBuffer().append(defectMessage)
					.append(this.battle.names[this.battle.enemyIndex]).append("投奔了")
					.toString();
			defectMessage = new StringBuffer().append(defectMessage)
					.append(this.battle.names[this.battle.unitIds[this.battle.activeGroup]])
					.toString();
			this.messageText = defectMessage;
			break;
		case 18:
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.enemyIndex])
					.append(" 势力灭亡了!").toString();
			break;
		case 19:
			this.messageText = new StringBuffer()
					.append(this.battle.names[this.battle.enemyIndex]).append("死亡,新君主 ")
					.append(this.battle.names[this.battle.unitIds[this.battle.targetSlot]])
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
	 * press. isConfirming stays true until keyReleased clears it.
	 */
	public final void keyRepeated(int key) {
		this.isConfirming = true;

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
		this.isConfirming = false;
	}

	public final void keyPressed(int key) {
		// Any key press clears blankText, even one that sets no action.
		if (this.blankText != "") {
			this.blankText = "";
		}
		// Negative codes are the device's own arrow, fire and soft-key codes. The positive ones
		// are the digit keys 2, 4, 5, 6, 8 and 7, which act as a keypad direction pad.
		switch (key) {
		case -7:
		case 55:
			// While busy2 is set, the right soft key only ends that state and requests closing.
			// keyAction keeps its old value in that case.
			if (this.busy2) {
				this.busy2 = false;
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

}
