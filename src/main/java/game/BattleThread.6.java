package game;

public final class BattleThread extends Thread
{
	public byte mode;

	public short[] bonuses2;
	public short[] bonus2;

	public String names[];
	public short[] bonuses;

	public int[] experience;
	private int passCount;
	public byte actionPoints2;
	public byte[] actionTable;
	public short attackLimit;
	public short baseDefense;

	public boolean[][] alive;
	public byte[][] amounts;
	public byte[][] groupMembers;
	public String[] labels2;
	public byte[][] actionTypes;
	public byte[][] dialogTableC;
	private boolean lastPlayerOne;
	public byte[][] rowPos;
	public byte[][] adjacency2;

	public short[] attacks;
	public byte[] attackStates;
	public short[] cellRange;
	public byte[] cellTerrain;
	public byte[] guards;
	public byte[] actionPoints3;

	public short[] unitGroup;
	public short[] leaders;

	/**
	 * The board has 7 rows by 16 columns and is indexed [y][x]. A cell counts as free only when
	 * bits 0x60 are clear; bit 0x80 marks the cells tested in planMoves.
	 */
	public byte[][] board = new byte[][]
	{
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
	};

	public boolean hasSave;
	public boolean deepSearch;
	public byte homeUnits;
	public byte awayUnits;
	private boolean attackFlag;
	public byte phase2;
	public byte activeGroup;
	public byte activeSlot2;
	public byte[] enemyDef;
	public short[] attackIds;
	public short[] enemyIds;
	public byte comboCount;

	public short[] unitScores;
	private boolean autoMove;
	public byte depthC;
	public byte[] candidates;
	private byte moveTimer;
	private byte savedMode;
	private byte savedX;
	private byte brightness;
	private byte contrast;


	public BattleCanvas view;
	public byte[] attackCols;
	public byte[] attackRows;
	public byte[] targetX;
	public byte[] targetY;
	public byte aliveCount;
	public boolean focusReady;
	public byte[] animFrames;
	private byte resumeSlot;

	private void playTurn()
	{
		// win is never set in this method. The loop leaves only by break or return.
		boolean win = false;
		do
		{
			if (phase2 == 0)
			{
				hasSave = true;
				depthC++;
				focusReady = true;
				// Enemy initiative is recomputed only from round 2 onward.
				if (depthC > 1)
					comboCount = computeInitiative(enemyIds, aliveCount, enemyDef
									, comboCount);
				uploadSaveData();
			}
			else if ((phase2 == 2) || (phase2 == 5) || (phase2 == 6))
			{
				phase2 = 0;
				uploadSaveData();
			}
			if (phase2 == 1)
			{
				// Phase 1 resumes the side's turn. Enemy statuses decay, action points are
				// recomputed, and the resume slot restarts at 0.
				phase2 = 0;
				decayStatus(enemyIds, aliveCount, enemyDef);
				actionPoints2 = computeInitiative(attackIds, activeSlot2, attackStates, actionPoints2);
				focusReady = false;
				hasSave = false;
				resumeSlot = 0;
			}
			else
			{
				if ((phase2 == 2) || (phase2 == 4) || (phase2 == 5))
                                              return;
				if (phase2 == 6)
                                              return;
				if (phase2 == 3)
					phase2 = 0;
			}
			byte l = -1;
			movePhase:
			if (autoMove)
			{
				if (mode == 1)
				{
					byte[] a = new byte[activeSlot2];
					byte[][] p = new byte[activeSlot2][];
					byte[] s = new byte[activeSlot2];
					// Passes repeat while the last pass changed actionPoints2 and at least 2
					// points remain. A pass that spends nothing leaves l equal to actionPoints2,
					// which ends the loop instead of letting it spin.
					while (l != actionPoints2)
					{
						if (actionPoints2 >= 2)
						{
							System.gc();

							l = actionPoints2;
							// Only a and s are cleared each pass; p keeps the rows the planners
							// last stored.
							for (byte i = 0; i < activeSlot2; i++)
							{
								a[i] = 0;
								s[i] = 0;
							}
							if (!downloadSaveData())
							planMove((byte) 0, a, p, s);
							else
								a[0] = 3;
							// Action 3 for slot 0 uploads the save and ends the battle with result
							// 5.
							if (a[0] == 3)
							{
								view.cityNames = 5;
								uploadSaveData();
								break;
							}

							// Slot 0 was planned above. The remaining slots with clear low five
							// state bits take action 3 when playMusic(i) holds, otherwise a
							// planned move.
							for (byte i = 1; i < activeSlot2; i++)
								if ((attackStates[i] & 0x1F) == 0)
									if (playMusic(i))
									{
										a[i] = 3;
									}
									else
										planMove(i, a, p, s);
							for (byte i = 0; i < activeSlot2; i++)
							{
								System.gc();
								if ((attackStates[i] & 0x1F) == 0)
								{
									executeAction(i, a[i], p[i], s);
									if (tryAttack(i))
									{
										phase2 = 4;
										break movePhase;
									}
									if (phase2 > 0)
									{
										// Records the slot after the one that raised phase2. The
										// manual-mode loops start from resumeSlot, so a resumed
										// turn skips units that already acted. Phase 1 resets it
										// to 0.
										resumeSlot = ((byte) (i + 1));
										break movePhase;
									}
								}
							}
							System.gc();
						}
						else
							break;
					}
				}
				else if (mode == 2)
				{
					byte[] a = new byte[activeSlot2];
					byte[][] p = new byte[activeSlot2][];
					byte[] s = new byte[activeSlot2];
					passCount += 1;
					while ((l != actionPoints2) && (actionPoints2 >= 2))
					{
						System.gc();
						l = actionPoints2;
						for (byte i = 0; i < activeSlot2; i++)
						{
							a[i] = 0;
							s[i] = 0;
						}
						// passCount counts calls in this mode. For the first three, decideAction
						// fills the plan; from the fourth on, slot 0 goes through buildMoves and
						// falls back to planMove.
						if (passCount < 4)
							decideAction(a, p, s);
						else
						{
							if (!downloadSaveData())
							{
								buildMoves((byte) 0, p, s);
								if (s[0] > 0)
									s[0] = 2;
								else
									planMove((byte) 0, a, p, s);
							}
							else
								a[0] = 3;
						}
						if (a[0] == 3)
						{
							view.cityNames = 5;
							uploadSaveData();
							break;
						}
						for (byte i = 1; i < activeSlot2; i++)
							if (((i == 0) && (passCount >= 4)) || ((i != 0)
										&& ((attackStates[i] & 0x1F) == 0)))
											if ((i != 0) && (canRaid(i)))
											{
												a[i] = 3;
											}
											else
											{
												buildMoves(i, p, s);
												if (s[i] > 0)
													a[i] = 2;
												else
													planMove(i, a, p, s);
											}
						for (byte i = 0; i < activeSlot2; i++)
						{
							System.gc();
							if ((attackStates[i] & 0x1F) == 0)
							{
								executeAction(i, a[i], p[i], s);
								if (tryAttack(i))
								{
									break movePhase;
								}
								if (phase2 > 0)
								{
									resumeSlot = ((byte) (i + 1));

									break movePhase;
								}
							}
						}
						System.gc();
					}
				}
			}
			else if (mode == 1)
			{
				byte[] a = new byte[activeSlot2];
				byte[][] p = new byte[activeSlot2][];
				byte[] s = new byte[activeSlot2];
				while ((l != actionPoints2) && (actionPoints2 >= 2))
				{
					System.gc();
					l = actionPoints2;
					for (byte i = 0; i < activeSlot2; i++)
					{
						a[i] = 0;
						s[i] = 0;
					}
					decideAction(a, p, s);
					if (a[0] == 3)
					{
						view.cityNames = 5;
						uploadSaveData();
						break movePhase;
					}
					for (byte i = 1; i < activeSlot2; i++)
						if ((attackStates[i] & 0x1F) == 0)
							if (playMusic(i)){
								a[i] = 3;
							}
							else
								planMove(i, a, p, s);
					for (byte i = resumeSlot; i < activeSlot2; i++)
					{
						System.gc();
						if ((attackStates[i] & 0x1F) == 0)
						{
							executeAction(i, a[i], p[i], s);
							if (phase2 > 0)
							{
								resumeSlot = ((byte) (i + 1));
								break movePhase;
							}
						}
					}
				}
				System.gc();
			}
			else if (mode == 2)
			{
				byte[] a = new byte[activeSlot2];
				byte[][] p = new byte[activeSlot2][];
				byte[] s = new byte[activeSlot2];
				while ((l != actionPoints2) && (actionPoints2 >= 2))
				{
					System.gc();
					l = actionPoints2;
					for (byte i = 0; i < activeSlot2; i++)
					{
						a[i] = 0;
						s[i] = 0;
					}
					decideAction(a, p, s);
					if (a[0] == 3)
					{
						view.cityNames = 5;
						uploadSaveData();
						break movePhase;
					}
					for (byte i = 1; i < activeSlot2; i++)
						if ((attackStates[i] & 0x1F) == 0)
							if (canRaid(i))
							{
								a[i] = 3;
							}
						
							else if (actionPoints3[enemyIds[0]] <= actionPoints3[attackIds[i]]
											&& attacks[enemyIds[0]] <= attacks[attackIds[i]]
											&& animFrames[enemyIds[0]] < animFrames[attackIds[i]])
							{
								planMove(i, a, p, s);
							}
							else
							{
								if (attackStates[i] == 0)
								{
									// Nearest enemy within reach of the leader becomes this unit's target.
									int dis = 100;
									p[i] = new byte[1];
									for (byte j = 0; j < aliveCount; j++)
									{
										if ((enemyDef[j] > 0) && (enemyDef[j] < 4))
											continue;
										int difx = Math.abs(attackCols[0] - targetX[j]);
										int dify = Math.abs(attackRows[0] - targetY[j]);
										if ((difx <= 3) && (dify <= 3))
										{
											s[i] = 1;
											difx = Math.abs(attackCols[i] - targetX[j]);
											dify = Math.abs(attackRows[i] - targetY[j]);
	
											// The board is 16 by 7, so Manhattan distance is at
											// most 21. The first enemy in reach always beats the
											// starting 100, so a[i] becomes 1 whenever s[i] does.
											if (dis > difx + dify)
											{
												dis = difx + dify;
												p[i][0] = j;
												a[i] = 1;
											}
										}
									}
	
									if (a[i] == 1)
									{
										computePath(i, p[i][0], a, p, s);
										// continue skips buildMoves below, so a targeted unit
										// never gets action 2 in this pass.
										continue;
									}
								}
								buildMoves(i, p, s);
								if (s[i] > 0)
									a[i] = 2;
							}
					for (byte i = resumeSlot; i < activeSlot2; i++)
					{
						System.gc();
						if ((attackStates[i] & 0x1F) == 0)
						{
							executeAction(i, a[i], p[i], s);
							if (phase2 > 0)
							{
								resumeSlot = ((byte) (i + 1));

								break movePhase;
							}
						}
					}
				}
				System.gc();
			}
			if (phase2 == 3)
				break;
			decayStatus(attackIds, activeSlot2, attackStates);
			// For a positive weight, the drain per round is ceil(weight / 250): 1 gives 1, 250
			// gives 1, 251 gives 2, 500 gives 2. Java division truncates toward zero, so a weight
			// of 0 still drains 1.
			attackLimit -= ((sumHeavyWeights(enemyIds, aliveCount, enemyDef) - 1)
							/ 250 + 1);
			if (attackLimit <= 0)
			{
				attackLimit = 0;
				view.cityNames = 7;
				uploadSaveData();
				break;
			}
			// This uses the same rounding for the other side. Reaching 0 here only sets the
			// result; the round loop keeps running and nothing is uploaded.
			baseDefense -= ((sumHeavyWeights(attackIds, activeSlot2, attackStates) - 1) / 250 + 1);
			if (baseDefense <= 0)
			{
				baseDefense = 0;
				view.cityNames = 6;
			}
			// depthC rises once per round at phase 0, so the 30th round ends the battle with
			// result 20.
			if (depthC == 30)
			{
				view.cityNames = 20;
				uploadSaveData();
				break;
			}
		}
		while (!win);
	}

	// True when side 1's leader already has stance 2, or side 0 is strong while side 1 is weak.
	private boolean hasDominance()
	{
		// The sums skip slot 0 and count only alive slots. For example, 120 + 100 + 90 = 310
		// against 80 gives true.
		short mySum = 0;
		short enemySum = 0;
		if (actionTypes[1][0] == 2)
			return true;
		for (int i = 1; i < homeUnits; i++)
			if (alive[0][i])
				mySum = ((short) (mySum + amounts[0][i]));
		for (int i = 1; i < awayUnits; i++)
			if (alive[1][i])
				enemySum = ((short) (enemySum + amounts[1][i]));
		if ((mySum > 300) && (enemySum < 100))
			return true;
		else
			return false;
	}

	private void chooseStance(int turn)
	{
		// This needs both dominance and turn 4 or later; then every side-1 slot gets stance 2.
		if ((hasDominance()) && (turn >= 4))
		{
			for (int i = 0; i < awayUnits; i++)
				actionTypes[1][i] = 2;
			return;
		}

		// The leader turns to stance 0 from turn 7 and holds 1 before that; all other slots get 0.
		if (turn >= 7)
			actionTypes[1][0] = 0;
		else
			actionTypes[1][0] = 1;
		for (int i = 1; i < awayUnits; i++)
			actionTypes[1][i] = 0;
	}

	private void planMoves(int turn)
	{
		if (deepSearch)
		{
			if (hasSave)
			{
				if (mode == 1)
				{
					if ((!hasDominance()) || (turn < 4))
					{
						for (int i = 0; i < awayUnits; i++)
							actionTypes[1][i] = 1;
						return;
					}

					for (int i = 0; i < awayUnits; i++)
						actionTypes[1][i] = 2;
				}
				else if (mode == 2)
				{
					if ((hasDominance()) && (turn >= 4))
					{
						for (int i = 0; i < awayUnits; i++)
							actionTypes[1][i] = 2;
						return;
					}
					tryBattleTactic();
					for (byte i = 0; i < awayUnits; i++)
						actionTypes[1][i] = 1;
				}
			}
			else if (mode == 1)
			{
				chooseStance(turn);
			}
			else if (mode == 2)
			{
				if ((hasDominance()) && (turn >= 4))
				{
					for (int i = 0; i < awayUnits; i++)
						actionTypes[1][i] = 2;
					return;
				}
				tryBattleTactic();
				actionTypes[1][0] = 1;
				for (byte i = 1; i < awayUnits; i++)
					actionTypes[1][i] = 0;
			}
		}
		else if (mode == 1)
		{
			chooseStance(turn);
		}
		else if (mode == 2)
		{
			if ((hasDominance()) && (turn >= 4))
			{
				for (int i = 0; i < awayUnits; i++)
					actionTypes[1][i] = 2;
				return;
			}
			short homeForce = sumPower(true);
			short enemyForce = sumPower(false);
			tryBattleTactic();
			// Once attackFlag is true, this whole block is skipped, and the stances from the call
			// that set it stay as they are. Nothing in this method clears it.
			if (!attackFlag)
			{
				for (int i = 0; i < awayUnits; i++)
					actionTypes[1][i] = 1;
				if (enemyForce > homeForce)
				{
					attackFlag = true;
				}
				else
				{

					// Attack once a marked cell up to four steps from a side-0 unit holds a side-1 unit not in stance 2.
					threatScan:
					for (byte j = 1; j < homeUnits; j++)
						if (alive[0][j])
						{
							byte x = rowPos[0][j];
							byte y = adjacency2[0][j];

							// Each distance is tested on its own; cells between the unit and the
							// marked cell are not checked. The bounds keep y in 0..6 and x in
							// 0..15, the board's size.
							for (byte dist = 1; dist < 5; dist = (byte) (dist + 1))
							{
								if ((y >= dist) && ((board[(y - dist)][x] & 0x80) != 0))
									for (byte k = 1; k < awayUnits; k++)
										if ((alive[1][k]) && (rowPos[1][k] == x)
														&& (adjacency2[1][k] == y - dist))
										{
											// A stance-2 unit on the marked cell only ends the
											// search in this direction. The other directions and
											// distances are still scanned.
											if (dialogTableC[1][k] == 2) break;
											attackFlag = true;

											break threatScan;
										}

								if ((y + dist <= 6) && ((board[(y + dist)][x] & 0x80) != 0)) {
									for (byte k = 1; k < awayUnits; k++)
										if ((alive[1][k]) && (rowPos[1][k] == x) && (adjacency2[1][k] == y + dist)) {
											if (dialogTableC[1][k] == 2) {
												break;
											}
											attackFlag = true;

											break threatScan;
										}
								}

								if ((x >= dist) && ((board[y][(x - dist)] & 0x80) != 0))
									for (byte k = 1; k < awayUnits; k = (byte) (k + 1))
										if ((alive[1][k]) && (rowPos[1][k] == x - dist) && (adjacency2[1][k] == y)) {
											if (dialogTableC[1][k] == 2) {
												break;
											}
											attackFlag = true;

											break threatScan;
										}
								if ((x + dist <= 15) && ((board[y][(x + dist)] & 0x80) != 0)) {
									for (byte k = 1; k < awayUnits; k++)
										if ((alive[1][k]) && (rowPos[1][k] == x + dist) && (adjacency2[1][k] == y)) {
											if (dialogTableC[1][k] == 2) {
												break;
											}
											attackFlag = true;

											break threatScan;
										}
								}
							}
						}
				}

				if (attackFlag)
					for (byte i = 1; i < awayUnits; i++)
						actionTypes[1][i] = 0;
			}
		}
	}

	// Step direction (0-3) for unit i of side 0 toward a free cell beside side 1's leader; -1 when none.
	private byte pickDirection(byte i)
	{
		byte leadX = rowPos[1][0];
		byte leadY = adjacency2[1][0];
		byte curX = rowPos[0][i];
		byte curY = adjacency2[0][i];
		int action = -1;

		// The target is the free cell right of the leader, unless the unit shares the leader's
		// row. Otherwise the code tries leadY - 1 first when the unit's row is at or past the
		// leader's, else leadY + 1 first, then the other row, then the left cell. If none is free,
		// the leader's own cell stays the target.
		if ((leadX < 15) && ((board[leadY][(leadX + 1)] & 0x60) == 0) && (curY - leadY != 0))
			leadX = (byte) (leadX + 1);
		else if (leadY - curY <= 0)
		{
			if ((leadY > 0) && ((board[(leadY - 1)][leadX] & 0x60) == 0))
				leadY = (byte) (leadY - 1);
			else if ((leadY < 6) && ((board[(leadY + 1)][leadX] & 0x60) == 0))
				leadY = (byte) (leadY + 1);
			else if ((leadX > 0) && ((board[leadY][(leadX - 1)] & 0x60) == 0)) leadX = (byte) (leadX - 1);
		}
		else if ((leadY < 6) && ((board[(leadY + 1)][leadX] & 0x60) == 0))
			leadY = (byte) (leadY + 1);
		else if ((leadY > 0) && ((board[(leadY - 1)][leadX] & 0x60) == 0))
			leadY = (byte) (leadY - 1);
		else if ((leadX > 0) && ((board[leadY][(leadX - 1)] & 0x60) == 0)) {
			leadX = (byte) (leadX - 1);
		}

		if ((curX < 15) && (leadX - curX > 0) && ((board[curY][(curX + 1)] & 0x60) == 0)) {
			// A step landing exactly on the target is only kept as a fallback. The vertical checks
			// below may still return a different direction first.
			if ((leadX == curX + 1) && (leadY == curY))
				action = 3;
			else
				return 3;
		}
		if ((curX > 0) && (leadX - curX < 0) && ((board[curY][(curX - 1)] & 0x60) == 0)) {
			if ((leadX == curX - 1) && (leadY == curY))
				action = 2;
			else
				return 2;
		}
		if ((curY < 6) && (leadY - curY > 0) && ((board[(curY + 1)][curX] & 0x60) == 0))
			return 1;
		if ((curY > 0) && (leadY - curY < 0) && ((board[(curY - 1)][curX] & 0x60) == 0))
			return 0;
		if (leadX - curX == 0) {
			if ((curX < 15) && (curX > 0) && ((board[curY][(curX + 1)] & 0x60) == 0) && (board[curY][(curX - 1)] == 0))
				return (byte) (requestRedraw() % 2 + 2);
			if ((curX < 15) && ((board[curY][(curX + 1)] & 0x60) == 0))
				return 3;
			if ((curX > 0) && ((board[curY][(curX - 1)] & 0x60) == 0))
				return 2;
		}
		if (leadY - curY == 0) {
			if ((curY < 6) && (curY > 0) && ((board[(curY + 1)][curX] & 0x60) == 0) && ((board[(curY - 1)][curX] & 0x60) == 0))
				return (byte) (requestRedraw() % 2);
			if ((curY < 6) && ((board[(curY + 1)][curX] & 0x60) == 0))
				return 1;
			if ((curY > 0) && ((board[(curY - 1)][curX] & 0x60) == 0))
				return 0;
		}
		return (byte) action;
	}

	/**
	 * Codes 0-3 are as returned by pickDirection. Any other value, including -1, does nothing.
	 */
	private void applyAction(byte i, byte j, byte dir)
	{
		switch (dir)
		{
			case 0:
				moveLeft(i, j);
				break;
			case 1:
				moveRight(i, j);
				break;
			case 2:
				moveUp(i, j);
				break;
			case 3:
				moveDown(i, j);
		}
	}

	/**
	 * This only stores the route in the saved fields and starts moveTimer at 6; nothing moves
	 * here.
	 */
	private void setMoveRoute(byte unit, byte events, byte fromPos, byte toPos, boolean endTurnAfter)
	{
		savedMode = unit;
		savedX = events;
		brightness = fromPos;
		contrast = toPos;
		lastPlayerOne = endTurnAfter;
		moveTimer = 6;
	}
}
