package game;

import java.io.InputStream;
import java.util.Random;

public final class BattleThread extends Thread {

	public byte[] flags;
	public short[] unitIds;
	public byte[] groupCount;
	public byte[][] groupMembers;

	public byte[] unitFlags;
	public String[] labels2;
	public short[] unitGroup;
	public short[] leaders;
	public byte[] levels;
	public short[] attackPoints;
	public short[] unitMorale;
	public short[] cellRange;
	public short[] bonuses2;
	public int[] experience;
	public byte[] cellRows;
	public byte[] memberCount;
	public byte[] overflowCounts;
	public byte[] altCount;
	public short[] unitScores;
	public short[] attacks2;
	public byte[] cellTerrain;
	public byte[] flags2;
	public byte[] cellWeight;
	public byte[] cellSlot;

	public short[][] groupUnits;
	public short[][] attackTargets;
	public short[][] reserveUnits;

	public short[] bonus2;
	public String[] names;
	public byte[] tileTerrain;
	public byte[] guards;
	public short[] attacks;
	public byte[] maxEnergy;
	public byte[] energy;
	public byte[] actionPoints3;
	public byte[] animFrames;
	public byte[] healBonus;
	public byte[] agilities;
	public byte[] dexterity;
	public byte[] eventIds;
	public short[] bonuses;
	public byte[] rewardLevels;
	public byte[] colors;
	private short[] dueTurn;
	private byte[] linkedIndex;
	public boolean[] unitAvailable;
	public byte allyCount;
	public byte[] allyGroups;
	private byte[] handKinds;

	public byte mode;
	private short[] hpCurves;
	private byte[] mpCurves;
	private short[] expTable;
	private String[] playerNames;
	public BattleCanvas view;
	private Random random;
	public byte phase2;
	public byte playerIndex;
	public byte activeUnit;
	public byte actorUnit;
	public short[] baseTargets;
	private byte[] headerMagic;
	public byte animStep2;
	public short gameSeed;
	private byte battleRound;
	private byte battlePhase;
	public boolean finished2;
	public boolean dirty;
	public boolean active4;
	public short[] mapObjects;
	public byte menuCursor;
	public int actionCode;
	public byte[] menuLabels;
	public byte[] candidates;
	private boolean dirty2;
	public byte cameraMode;
	public short[] enemyIds;
	public short[] attackIds;
	public byte aliveCount;
	public byte activeSlot2;
	public byte[][] occupancy;
	public byte lootTier;
	public byte enemyCount;
	private boolean autoMove;
	public byte[] targetX;
	public byte[] targetY;
	public byte[] attackCols;
	public byte[] attackRows;
	public byte[] enemyDef;
	public byte[] attackStates;
	private byte focusOrder;
	private byte colStep;
	public byte awaitingAttack;
	public byte awaitingMove;
	public byte chapter;
	public byte bagCount;
	public byte boardHeight;
	public byte[][] adjacency2;
	public byte formationA;
	public byte cooldownCounter;
	public short[] boostA;
	public short[] boostB;
	public byte[] actionTable;
	public byte boostCount;
	private byte[] lastDir;
	private int passCount;
	private boolean isConnected;
	private byte connectionState;
	public byte[] exportBuffer;
	public short[] auxScores;
	public byte[] auxFlags;

	public BattleThread() {
		this.flags = new byte[9];
		this.unitIds = new short[9];
		this.groupCount = new byte[9];
		this.groupMembers = new byte[9][];
		this.unitFlags = new byte[81];
		this.labels2 = new String[81];
		this.unitGroup = new short[81];
		this.leaders = new short[81];
		this.levels = new byte[81];
		this.attackPoints = new short[81];
		this.unitMorale = new short[81];
		this.cellRange = new short[81];
		this.bonuses2 = new short[81];
		this.experience = new int[81];
		this.cellRows = new byte[81];
		this.memberCount = new byte[81];
		this.overflowCounts = new byte[81];
		this.altCount = new byte[81];
		this.unitScores = new short[81];
		this.attacks2 = new short[81];
		this.cellTerrain = new byte[81];
		this.flags2 = new byte[81];
		this.cellWeight = new byte[81];
		this.cellSlot = new byte[81];
		this.groupUnits = new short[81][10];
		this.attackTargets = new short[81][];
		this.reserveUnits = new short[81][];
		this.bonus2 = new short[232];
		this.names = new String[232];
		this.tileTerrain = new byte[232];
		this.guards = new byte[232];
		this.attacks = new short[232];
		this.maxEnergy = new byte[232];
		this.energy = new byte[232];
		this.actionPoints3 = new byte[232];
		this.animFrames = new byte[232];
		this.healBonus = new byte[232];
		this.agilities = new byte[232];
		this.dexterity = new byte[232];
		this.eventIds = new byte[232];
		this.bonuses = new short[232];
		this.rewardLevels = new byte[232];
		this.colors = new byte[232];
		this.dueTurn = new short[232];
		this.linkedIndex = new byte[232];
		this.unitAvailable = new boolean[232];
		this.allyCount = 0;
		this.allyGroups = new byte[7];
		this.handKinds = new byte[7];
		this.mode = 2;
		this.hpCurves = new short[2];
		this.mpCurves = new byte[2];
		this.expTable = new short[2];
		this.playerNames = new String[2];
		this.random = new Random();
		this.phase2 = 0;
		this.baseTargets = new short[10];
		this.headerMagic = new byte[8];
		this.animStep2 = 1;
		this.gameSeed = 189;
		this.battleRound = 0;
		this.battlePhase = 0;
		this.finished2 = true;
		this.dirty = true;
		this.active4 = true;
		this.mapObjects = new short[10];
		this.menuCursor = 0;
		this.menuLabels = new byte[8];
		this.candidates = new byte[81];
		this.dirty2 = true;
		this.enemyIds = new short[10];
		this.attackIds = new short[10];
		// 19 rows by 32 columns, indexed as [row][col]. The enemyCount and lootTier starting
		// values equal these dimensions.
		this.occupancy = new byte[19][32];
		this.lootTier = 32;
		this.enemyCount = 19;
		this.targetX = new byte[10];
		this.targetY = new byte[10];
		this.attackCols = new byte[10];
		this.attackRows = new byte[10];
		this.enemyDef = new byte[10];
		this.attackStates = new byte[10];
		this.chapter = 0;
		this.bagCount = 16;
		this.boardHeight = 7;
		this.formationA = 0;
		this.cooldownCounter = 0;
		this.boostA = new short[4];
		this.boostB = new short[4];
		this.actionTable = new byte[4];
		this.boostCount = 0;
		this.isConnected = false;
		this.connectionState = 0;
		this.exportBuffer = new byte[7];
		this.auxScores = new short[3];
		this.auxFlags = new byte[10240];
	}

	public final synchronized void setListener(BattleCanvas battleCanvas) {
		this.view = battleCanvas;
		this.dirty2 = true;
	}

	public final void onNetworkError(final byte n) {
		// Code 5 only switches screens. Any other code is stored before loadSave runs, and
		// phase2 is set after it.
		if (n == 5) {
			(view).setScreen((byte)1);
		} else {
			actionCode = n;
			loadSave();
			phase2 = 2;
		}
	}

	public final int requestRedraw() {
		return Math.abs(this.random.nextInt());
	}

	public final boolean hasOption(final byte b, final byte b2) {
		for (int i = 0; i < this.adjacencyCounts[b]; ++i) {
			if (this.adjacency[b][i] == b2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clamps the group's count to the range 3 to 8.
	 */
	private byte clampSlotCount(final byte b) {
		byte groupCounti;
		if ((groupCounti = this.groupCount[b]) < 3) {
			groupCounti = 3;
		} else if (groupCounti > 8) {
			groupCounti = 8;
		}
		return groupCounti;
	}

	/**
	 * Picks the first member of the player's group whose unitGroup equals its leaders entry. If
	 * none matches, activeUnit and actorUnit keep their values.
	 */
	private void handleMapKey() {
		int index = 0;
		while (true) {
			if (index >= this.groupCount[this.playerIndex]) {
				return;
			}
			if (this.unitGroup[this.groupMembers[this.playerIndex][index]] == this.leaders[this.groupMembers[this.playerIndex][index]]) {
				break;
			}
			++index;
		}
		this.activeUnit = this.groupMembers[this.playerIndex][index];
		this.actorUnit = this.activeUnit;
	}

	/**
	 * Sizes the buffer with available() and decodes it with the platform default charset. Any
	 * failure returns null.
	 */
	private String formatGeneralName(final String s) {
		byte[] array = null;
		try {
			final InputStream resourceAsStream;
			final byte[] b = new byte[(resourceAsStream = this.getClass().getResourceAsStream(s)).available()];
			resourceAsStream.read(b);
			resourceAsStream.close();
			array = b;
		} catch (Exception ex) {
			return null;
		}
		return new String(array);
	}

	// Parses comma-separated rows of the map text into the occupancy grid.
	private void setHint(final String s) {
		int n = 0;
		byte b = 0;
		byte b2 = 0;
		try {
			int i = 0;
			while (i < s.length()) {
				// A '\r' ends a field like a comma, so in CRLF text the following '\n' sees an
				// empty field and only advances the row. Empty fields are skipped but still
				// advance the column.
				if (s.charAt(i) == ',' || s.charAt(i) == '\n' || s.charAt(i) == '\r') {
					if (i != n) {
						final String substring = s.substring(n, i);
						this.occupancy[b][b2] = Byte.parseByte(substring);
					}
					n = i + 1;
					if (s.charAt(i) == '\n') {
						++b;
						b2 = 0;
					} else {
						++b2;
					}
				}
				++i;
			}
			// A null text (the resource failed to load), a non-numeric field or a cell outside the
			// grid ends parsing early. Cells filled so far are kept.
			return;
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads only the top two bits: 0x40 alone gives 1, 0x80 alone gives 2, and neither or both
	 * give 0.
	 */
	public static int purchaseUnit(final byte b) {
		final int n;
		if ((n = (b & 0xC0)) == 64) {
			return 1;
		}
		if (n != 128) {
			return 0;
		}
		return 2;
	}

	private void updateStatusText() {
		byte b = 0;
		byte b2 = 0;
		// Scans column by column. The break leaves only the row loop, so the anchor is the first
		// cell of value 2 in the last column that contains one.
		for (byte col = 0; col < 32; col++) {
			for (byte row = 0; row < 19; row++) {
				if (this.occupancy[row][col] == 2) {
					b = col;
					b2 = row;
					if (col > 15) {
						this.focusOrder = -1;
					} else {
						this.awaitingAttack = 0;
					}
					if (row > 10) {
						this.colStep = -1;
					} else {
						this.awaitingMove = 0;
					}
					break;
				}
			}
		}
		this.attackCols[0] = b;
		this.attackRows[0] = b2;
		this.attackStates[0] = 0;
		this.occupancy[b2][b] |= 0x80;
		for (int j = 1; j < this.activeSlot2; ++j) {
			byte b3;
			byte b4;
			do {
				b3 = (byte) (this.requestRedraw() % 2 * this.focusOrder + b);
				b4 = (byte) (this.requestRedraw() % 5 * this.colStep + b2);
			} while (purchaseUnit(this.occupancy[b4][b3]) > 0);
			this.attackCols[j] = b3;
			this.attackRows[j] = b4;
			this.occupancy[b4][b3] |= 0x80;
			this.attackStates[j] = 0;
		}
		for (int k = 0; k < this.aliveCount; ++k) {
			byte b3;
			byte b4;
			do {
				// Opponents land 8 or 9 columns from the anchor in the focusOrder direction, and
				// up to 4 rows away.
				b3 = (byte) ((this.requestRedraw() % 2 + 8) * this.focusOrder + b);
				b4 = (byte) (this.requestRedraw() % 5 * this.colStep + b2);
			} while (purchaseUnit(this.occupancy[b4][b3]) > 0);
			this.targetX[k] = b3;
			this.targetY[k] = b4;
			this.occupancy[b4][b3] |= 0x40;
			this.enemyDef[k] = 0;
		}
	}

	/**
	 * Mirror of updateStatusText with the sides swapped: the 0x40 side starts on the anchor and
	 * the 0x80 side is placed 8 or 9 columns away.
	 */
	private void stopMusic() {
		byte b = 0;
		byte b2 = 0;
		for (byte col = 0; col < 31; col++) {
			for (byte row = 0; row < 19; row++) {
				if (this.occupancy[row][col] == 2) {
					b = col;
					b2 = row;
					if (col > 15) {
						this.focusOrder = -1;
						this.awaitingAttack = 0;
					}
					if (row > 10) {
						this.colStep = -1;
						this.awaitingMove = 0;
					}
					break;
				}
			}
		}
		this.targetX[0] = b;
		this.targetY[0] = b2;
		this.enemyDef[0] = 0;
		this.occupancy[b2][b] |= 0x40;
		for (int j = 1; j < this.aliveCount; ++j) {
			byte b3;
			byte b4;
			do {
				b3 = (byte) (this.requestRedraw() % 2 * this.focusOrder + b);
				b4 = (byte) (this.requestRedraw() % 5 * this.colStep + b2);
			} while (purchaseUnit(this.occupancy[b4][b3]) > 0);
			this.targetX[j] = b3;
			this.targetY[j] = b4;
			this.occupancy[b4][b3] |= 0x40;
			this.enemyDef[j] = 0;
		}
		for (int k = 0; k < this.activeSlot2; ++k) {
			byte b3;
			byte b4;
			do {
				b3 = (byte) ((this.requestRedraw() % 2 + 8) * this.focusOrder + b);
				b4 = (byte) (this.requestRedraw() % 5 * this.colStep + b2);
			} while (purchaseUnit(this.occupancy[b4][b3]) > 0);
			this.attackCols[k] = b3;
			this.attackRows[k] = b4;
			this.occupancy[b4][b3] |= 0x80;
			this.attackStates[k] = 0;
		}
	}

	private void findFreeGeneralSlot() {
		// The map must be parsed first, because placement searches it for the anchor cell and
		// checks its marks.
		this.setHint(this.formatGeneralName("/" + this.cameraMode + ".map"));
		if (this.autoMove) {
			this.stopMusic();
		} else {
			this.updateStatusText();
		}
		(this.view).setScreen((byte)20);
		// In modes above 1, lastDir gets one fresh entry per slot and passCount restarts.
		if (this.mode > 1) {
			this.lastDir = new byte[this.activeSlot2];
			for (int i = 0; i < this.activeSlot2; ++i) {
				this.lastDir[i] = 0;
			}
			this.passCount = 0;
		}
	}

	/**
	 * Any cell carrying a 0x40 or 0x80 mark costs 100. Otherwise cost depends on the low five bits
	 * and on b2, where only 1, 2 and 3 are priced. Every other combination also gives 100.
	 */
	public static int moveCost(final byte b, final byte b2) {
		if ((b & 0xC0) != 0x0) {
			return 100;
		}
		final byte b3;
		switch (b3 = (byte) (b & 0x1F)) {
			case 0:
			case 1:
			case 3:
			case 4:
				if (b2 == 1) {
					return 2;
				}
				if (b2 == 3) {
					return 3;
				}
				if (b2 == 2) {
					return 3;
				}
				break;
			case 2:
				if (b2 == 1) {
					return 6;
				}
				if (b2 == 3) {
					return 6;
				}
				if (b2 == 2) {
					return 6;
				}
				break;
			case 5:
				if (b2 == 1) {
					return 5;
				}
				if (b2 == 3) {
					return 5;
				}
				if (b2 == 2) {
					return 5;
				}
				break;
			case 6:
				if (b2 == 1) {
					return 5;
				}
				if (b2 == 3) {
					return 6;
				}
				if (b2 == 2) {
					return 3;
				}
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				if (b2 == 1) {
					return 5;
				}
				if (b2 == 3) {
					return 3;
				}
				if (b2 == 2) {
					return 6;
				}
				break;
		}
		return 100;
	}

	/**
	 * Sums attacks only for entries whose kind is 0 or above 3.
	 */
	private short sumHeavyWeights(final short[] array, final byte b, final byte[] array2) {
		short n2 = 0;
		for (byte b2 = 0; b2 < b; b2++) {
			if (array2[b2] == 0 || array2[b2] > 3) {
				n2 += this.attacks[array[b2]];
			}
		}
		return n2;
	}

	private byte computeInitiative(final short[] array, final byte b, final byte[] array2, final byte b2) {
		final short n = this.sumHeavyWeights(array, b, array2);
		byte b3;
		short n3 = 0;
		int n4 = 0;
		// base value and upper cap, both by thousands of the summed weight
		switch (n / 1000) {
			case 0:
				n4 = 10;
				n3 = 20;
				break;
			case 1:
				n4 = 16;
				n3 = 26;
				break;
			case 2:
				n4 = 20;
				n3 = 32;
				break;
			case 3:
				n4 = 24;
				n3 = 36;
				break;
			case 4:
				n4 = 28;
				n3 = 42;
				break;
			case 5:
				n4 = 32;
				n3 = 46;
				break;
			case 6:
				n4 = 35;
				n3 = 51;
				break;
			case 7:
				n4 = 37;
				n3 = 53;
				break;
			case 8:
				n4 = 40;
				n3 = 58;
				break;
			case 9:
			case 10:
				n4 = 42;
				n3 = 60;
				break;
			default:
				break;
		}
		if ((b3 = (byte) (n4 + b2)) > n3) {
			b3 = (byte) n3;
		}
		return b3;
	}

	/**
	 * Checked from the highest tier down. For example, 95 with terrain 3 fails the 93 tier and
	 * returns 10.
	 */
	public final byte createAvatar(final short n) {
		final byte b = this.animFrames[n];
		final byte b2 = this.tileTerrain[n];
		if (b >= 99 && b2 >= 8) {
			return 16;
		}
		if (b >= 98 && b2 >= 7) {
			return 15;
		}
		if (b >= 97 && b2 >= 5) {
			return 14;
		}
		if (b >= 93 && b2 >= 4) {
			return 12;
		}
		if (b >= 85) {
			return 10;
		}
		if (b >= 80) {
			return 8;
		}
		if (b >= 60) {
			return 6;
		}
		return (byte) ((b < 40) ? 2 : 4);
	}

	public static byte beginAction(final byte b) {
		switch (b) {
			case 0:
				return 6;
			case 2:
				return 4;
			case 1:
				return 5;
			case 3:
				return 6;
			case 4:
				return 7;
			case 8:
			case 10:
			case 11:
			case 12:
			case 15:
				return 10;
			case 5:
			case 6:
			case 7:
			case 13:
				return 8;
			case 9:
				return 9;
			case 14:
				return 12;
			default:
				return 100;
		}
	}

	/**
	 * This is a square test: both the column and the row distance must be at most n.
	 */
	private static boolean withinRange(final byte b, final byte b2, final byte b3, final byte b4, final int n) {
		if (Math.abs(b - b3) <= n && Math.abs(b2 - b4) <= n) {
			return true;
		}
		return false;
	}

	/**
	 * For each existing neighbour: 0x10 if the cell and the neighbour together carry both marks,
	 * otherwise 1 if they share a mark.
	 */
	public final byte neighbourFlags(final byte b, final byte b2) {
		byte b3 = 0;
		if (b > 0) {
			if (((this.occupancy[b2][b] | this.occupancy[b2][b - 1]) & 0xC0) == 0xC0) {
				b3 = 16;
			} else if ((this.occupancy[b2][b] & this.occupancy[b2][b - 1] & 0xC0) != 0x0) {
				b3 = 1;
			}
		}
		if (b <= this.lootTier) {
			if (((this.occupancy[b2][b] | this.occupancy[b2][b + 1]) & 0xC0) == 0xC0) {
				b3 |= 0x10;
			} else if ((this.occupancy[b2][b] & this.occupancy[b2][b + 1] & 0xC0) != 0x0) {
				b3 |= 0x1;
			}
		}
		if (b2 > 0) {
			if (((this.occupancy[b2][b] | this.occupancy[b2 - 1][b]) & 0xC0) == 0xC0) {
				b3 |= 0x10;
			} else if ((this.occupancy[b2][b] & this.occupancy[b2 - 1][b] & 0xC0) != 0x0) {
				b3 |= 0x1;
			}
		}
		if (b2 <= this.enemyCount) {
			if (((this.occupancy[b2][b] | this.occupancy[b2 + 1][b]) & 0xC0) == 0xC0) {
				b3 |= 0x10;
			} else if ((this.occupancy[b2][b] & this.occupancy[b2 + 1][b] & 0xC0) != 0x0) {
				b3 |= 0x1;
			}
		}
		return b3;
	}

	/**
	 * When b2 is true, n indexes the target arrays and n2 the attack arrays. When it is false the
	 * roles swap. The rules then depend on the low five bits of the n2 cell.
	 */
	public final boolean canAttack(final int n, final int n2, final byte b, final boolean b2) {
		final byte[] array;
		final byte[] array2;
		final byte[] array3;
		final byte[] array4;
		if (b2) {
			array = this.targetX;
			array2 = this.targetY;
			array3 = this.attackCols;
			array4 = this.attackRows;
		} else {
			array = this.attackCols;
			array2 = this.attackRows;
			array3 = this.targetX;
			array4 = this.targetY;
		}
		final byte b3 = array[n];
		final byte b4 = array2[n];
		final byte b5 = array3[n2];
		final byte b6 = array4[n2];
		final byte b7 = (byte) (this.occupancy[b4][b3] & 0x1F);
		final byte b8 = (byte) (this.occupancy[b6][b5] & 0x1F);
		// The Chebyshev distance must be at most 5 before any per-kind rule applies.
		if (!withinRange(b3, b4, b5, b6, 5)) {
			return false;
		}
		switch (b8) {
			case 0:
			case 1:
			case 3:
			case 4:
				if (b == 0 || b == 8 || b == 15) {
					return true;
				}
				break;
			case 2:
				if (b == 7 && withinRange(b3, b4, b5, b6, 1)) {
					return true;
				}
				break;
			case 6:
				if (b == 4 || b == 8) {
					return true;
				}
				if ((b == 10 || b == 12) && (this.neighbourFlags(b5, b6) & 0x1) != 0x0) {
					return true;
				}
				break;
			case 5:
				if ((b >= 0 && b <= 3) || b == 5 || b == 8 || b == 15) {
					return true;
				}
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				if ((b > 0 && b <= 3) || b == 8 || b == 15) {
					return true;
				}
				if (b == 6 && (this.neighbourFlags(b5, b6) & 0x1) != 0x0 && withinRange(b3, b4, b5, b6, 1)) {
					return true;
				}
				break;
		}
		if (((b == 13 && b7 == 2) || (b == 9 && b7 >= 7 && b7 <= 12 && b8 != 2)) && withinRange(b3, b4, b5, b6, 1)) {
			return true;
		}
		if (b == 14 && b8 >= 5 && b8 <= 12 && (this.neighbourFlags(b5, b6) & 0x1) != 0x0) {
			return false;
		}
		return false;
	}

	public final int computeStrike(final short n, final short n2, final byte b, final short b2) {
		int n4 = 0;
		int n10 = 0;
		// Kind 8 never succeeds against entry 0 of enemyIds or attackIds.
		if (b == 8) {
			if (n2 != this.enemyIds[0] && n2 != this.attackIds[0] && this.canRecruit(n, n2)) {
				return 83886080;
			}
			return -1;
		}
		if (b == 11) {
			return 167772160;
		}
		switch (b) {
			case 0:
			case 1:
				n4 = 40;
				break;
			case 2:
			case 7:
			case 9:
				n4 = 56;
				break;
			case 3:
			case 4:
			case 5:
				n4 = 48;
				break;
			case 6:
			case 10:
			case 12:
			case 13:
				n4 = 64;
				break;
			case 14:
			case 15:
				n4 = 72;
				break;
			default:
				break;
		}
		int n5;
		// Hit margin: the attacker's value, plus a tenth of it per terrain step of advantage,
		// minus the defender's value. For example, 80 and 60 with terrain 5 against 3 gives 80 +
		// 16 - 60 = 36.
		if (this.tileTerrain[n] >= this.tileTerrain[n2]) {
			n5 = this.animFrames[n] + this.animFrames[n] * (this.tileTerrain[n] - this.tileTerrain[n2]) / 10 - this.animFrames[n2];
		} else {
			n5 = this.animFrames[n] - this.animFrames[n2] - this.animFrames[n2] * (this.tileTerrain[n2] - this.tileTerrain[n]) / 10;
		}
		// There is a miss only when the margin is below the base. With a margin of 36 and a base
		// of 40, rolls 36 to 39 miss, which is 4 in 40. A margin at or above the base never
		// misses.
		if (n5 < n4 && this.requestRedraw() % n4 >= n5) {
			return -1;
		}
		int n6;
		if ((n6 = 20 + this.random.nextInt() % 4) >= this.energy[n2]) {
			n6 = this.energy[n2] - 1;
		}
		// Bits 16 to 23 hold n6 and bits 24 and up hold the result kind, so the low 16 bits stay
		// free for the strength. Java's remainder keeps the sign of nextInt(), so n6 ranges 17 to
		// 23 before the cap at energy minus one.
		final int n7 = n6 << 16;
		if (b == 1) {
			return n7 | 0x2000000;
		}
		// base strength and result kind in the high byte
		switch (b) {
			case 0:
			case 3:
			case 4:
			case 7:
				n5 = 100;
				n10 = 16777216;
				break;
			case 2:
				return 117440512;
			case 5:
				n5 = 160;
				n10 = 50331648;
				break;
			case 6:
				n5 = 150;
				n10 = 100663296;
				break;
			case 9:
				n5 = 150;
				n10 = 67108864;
				break;
			case 10:
				return 134217728;
			case 12:
				n5 = 180;
				n10 = 100663296;
				break;
			case 13:
			case 14:
				n5 = 200;
				n10 = 100663296;
				break;
			case 15:
				return 150994944;
			default:
				break;
		}
		// Integer division makes this a step: a terrain gap of 1 to 9 doubles n5 and a gap of 10
		// triples it. For example, 100 with a gap of 5 becomes 100 + 100 * 1 = 200.
		if (this.tileTerrain[n] > this.tileTerrain[n2]) {
			n5 += n5 * (1 + (this.tileTerrain[n] - this.tileTerrain[n2]) / 10);
		}
		// The random part ranges from -29 to 29. Kind 5 is capped by the caller's b2 and every
		// other kind by the defender's attacks entry.
		int n14 = n5 + this.random.nextInt() % 30;
		if (b == 5) {
			if (n14 > b2) {
				n14 = b2;
			}
		} else if (n14 > this.attacks[n2]) {
			n14 = this.attacks[n2];
		}
		if (b == 9) {
			n14 |= n7;
		}
		return n14 | n10;
	}
}
