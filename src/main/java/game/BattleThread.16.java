package game;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

// Battle turn logic: troop transfers, AI actions, damage rolls and saving.
public final class BattleThread extends Thread {

	public static final int FULL_ARMY = 200;

	public static final byte GEN_TOTAL = 37;

	public static final int ACT_ATTACK = 16;

	public static final int ACT_RECRUIT = 17;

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

	public byte[] cellSlot;

	public short[][] groupUnits;

	public short[][] attackTargets;

	public short[][] reserveUnits;

	public short[] bonus2;

	public short[] attacks;

	public byte[] maxEnergy;

	public byte[] energy;

	public byte[] actionPoints3;

	public byte[] animFrames;

	public byte[] dexterity;

	public byte[] eventIds;

	public short[] bonuses;

	public boolean[] unitAvailable;

	public byte mode;

	private Random random;

	public byte phase2;

	public byte playerIndex;

	public byte activeGroup;

	public byte activeUnit;

	public byte targetUnit;

	public short currentTarget;

	public short enemyIndex;

	public short[] baseTargets;

	public byte selectedCount2;

	public byte animStep2;

	public boolean finished2;

	public boolean active4;

	public short[] mapObjects;

	public byte menuCursor;

	public int actionCode;

	public int actionType;

	public short cellCode;

	public byte cameraMode;

	public short[] enemyIds;

	public short[] attackIds;

	public byte aliveCount;

	public byte[] enemyDef;

	public byte delay;

	public byte[][] adjacency2;

	public short[] boostA;

	public short[] boostB;

	public boolean bonusActive;

	private byte aggression;

	public byte[] auxFlags;

	/**
	 * 把部队从 targetUnit 组移到 activeUnit 组
	 */
	private void transferTroops(int amount) {
		if (mode == 1) {
			for (int moved = 0; moved < amount; moved++) {
				memberCount[targetUnit]--;
				// The decrement comes first, so the source's last troop is taken and memberCount
				// keeps pointing at the next free slot.
				groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][memberCount[targetUnit]];
				// Scores move with the troop, so unitScores stays the sum of attacks over a
				// group's members, as setupGroup and recruit also keep it.
				short cost = attacks[groupUnits[activeUnit][memberCount[activeUnit]]];
				unitScores[activeUnit] += cost;
				unitScores[targetUnit] -= cost;
				groupUnits[targetUnit][memberCount[targetUnit]] = 0;
				memberCount[activeUnit]++;
				if (memberCount[activeUnit] >= 10) {
					break;
				}
			}
			return;
		}
		if (mode == 2) {
			// Below 50, amount is a plain troop count, as in mode 1.
			if (amount < 50) {
				try {
					for (int moved = 0; moved < amount; moved++) {
						memberCount[targetUnit]--;
						groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][memberCount[targetUnit]];
						short cost = attacks[groupUnits[activeUnit][memberCount[activeUnit]]];
						unitScores[activeUnit] += cost;
						unitScores[targetUnit] -= cost;
						groupUnits[targetUnit][memberCount[targetUnit]] = 0;
						memberCount[activeUnit]++;
						if (memberCount[activeUnit] >= 10) {
							return;
						}
					}
				} catch (Exception e) {
					System.out.println("move error" + e.toString());
				}
				return;
			}
			try {
				// amount is a budget: each moved troop costs its value plus 200
				int moved = 0;
				// Mode 2 with amount of 50 or more treats amount as a budget: each troop moved
				// adds its attacks value plus 200, and the source always keeps one troop. With
				// amount 500 and troops worth 100, the first move makes 300 and the second 600, so
				// two troops move.
				while (moved < amount && memberCount[targetUnit] > 1 && memberCount[activeUnit] < 10) {
					memberCount[targetUnit]--;
					groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][memberCount[targetUnit]];
					short cost = attacks[groupUnits[activeUnit][memberCount[activeUnit]]];
					unitScores[activeUnit] += cost;
					unitScores[targetUnit] -= cost;
					moved += cost + 200;
					groupUnits[targetUnit][memberCount[targetUnit]] = 0;
					memberCount[activeUnit]++;
				}
				return;
			} catch (Exception e) {
				System.out.println("move error2" + e.toString());
				try {
					wait();
					return;
				} catch (Exception e1) {
					return;
				}
			}
		}
		// Any mode other than 1 or 2 goes to transferGenerals.
		transferGenerals(amount);
	}

	public final int selectUnitAtCursor() {
		return 35 + requestRedraw() % 17;
	}

	private void restoreEnergy() {
		energy[currentTarget] = (byte) (selectUnitAtCursor() + energy[currentTarget]);
		// The byte sum can wrap, for example 100 + 40 gives -116, so a value of zero or below is
		// treated like one over the cap.
		if (energy[currentTarget] > maxEnergy[currentTarget]
				|| energy[currentTarget] <= 0) { // 超过上限或溢出时恢复到上限
			energy[currentTarget] = maxEnergy[currentTarget];
		}
		attackPoints[activeUnit] = (short) (attackPoints[activeUnit] - 50); // 攻击值变少
	}

	private int rollSlots(int size) {
		int n1;
		if (size == FULL_ARMY) {
			// A full army gives 11 to 18 for a non-negative roll.
			return 11 + requestRedraw() % 8;
		}
		// Size 20 gives 2, or 3 when the roll modulo 8 is below 4. Results above 7 may drop by
		// one.
		n1 = size / 8;
		if (requestRedraw() % 8 < size % 8) {
			n1++;
		}
		if (n1 > 7) {
			n1 += requestRedraw() % 2 - 1;
		}
		return n1;
	}

	/**
	 * 调整各项属性
	 */
	private void balanceStats(int mode) {
		int n2;
		int n3;
		if (mode == 0) {
			n2 = attackPoints[targetUnit] - 100;
			n3 = unitMorale[targetUnit] - 100;
		} else {
			// Mode 1 moves half the difference, so 100 and 300 both become 200. Mode 0 moves
			// everything above 100.
			n2 = attackPoints[targetUnit] - (attackPoints[activeUnit] + attackPoints[targetUnit]) / 2;
			n3 = unitMorale[targetUnit] - (unitMorale[activeUnit] + unitMorale[targetUnit]) / 2;
		}
		if (n2 > 0) {
			attackPoints[activeUnit] += n2;
			attackPoints[targetUnit] -= n2;
		}
		// Morale also moves on an equal split, which changes nothing.
		if (n3 >= 0) {
			unitMorale[activeUnit] += n3;
			unitMorale[targetUnit] -= n3;
		}
	}

	private void trainUnit(byte unit, short attacker) {
		// Fewer animFrames cost more: 30, 20 or 10.
		if (animFrames[unit] < 30) {
			attackPoints[unit] -= 30;
		} else if (animFrames[unit] < 60) {
			attackPoints[unit] -= 20;
		} else {
			attackPoints[unit] -= 10;
		}
		animFrames[attacker] += rollDuration(attacker);
	}

	private boolean tryHeal(byte group) {
		short furthest = 0;
		short index = 0;
		// Flag 8 allows trading between attack and morale. Flag 2 and at least 50 attack allow
		// training.
		if ((flags2[group] & 8) == 8) {
			if (attackPoints[group] < 100 && unitMorale[group] > 500) {
				unitMorale[group] = (short) (unitMorale[group] - 200);
				attackPoints[group] = (short) (attackPoints[group] + 150);
				return true;
			} else if (unitMorale[group] < 200 && attackPoints[group] > 500) {
				attackPoints[group] = (short) (attackPoints[group] - 200);
				unitMorale[group] = (short) (unitMorale[group] + 266);
				return true;
			}
		}
		if (attackPoints[group] < 50 || (flags2[group] & 2) != 2) {
			return false;
		}
		byte i = 0;
		while (i < memberCount[group]) {
			// Picks the member with the highest actionPoints3 among those with animFrames below
			// 80.
			if (furthest < actionPoints3[groupUnits[group][i]]
					&& animFrames[groupUnits[group][i]] < 80) {
				index = groupUnits[group][i];
				furthest = actionPoints3[index];
			}
			i = (byte) (i + 1);
		}
		if (furthest <= 0) {
			return false;
		}
		trainUnit(group, index);
		return true;
	}

	private void attackTarget(byte group, short target, short attacker) {
		if (unitGroup[group] == unitIds[playerIndex]) {
			actionCode = ACT_ATTACK;
			enemyIndex = attacker;
			refresh((byte) 19);
			refreshState();
		}
		rollHit2(target, attacker);
	}

	private void attackFrom(byte group, byte unit, short target, short attacker) {
		if (moveMember(group, unit, target, attacker)
				&& unitGroup[unit] == unitIds[playerIndex]) {
			actionCode = ACT_RECRUIT;
			activeUnit = group;
			enemyIndex = attacker;
			refresh((byte) 19);
			refreshState();
		}
	}

	private boolean seekEnemy(byte genUnit) {
		// 100 marks that nothing has been found yet, so only enemy troops below 100 can be chosen.
		// The scan starts at group 1, so group 0 is never a target.
		byte status = 100;
		byte gen2 = 1;
		while (true) {
			if (gen2 < GEN_TOTAL) {
				if (unitGroup[gen2] != unitGroup[genUnit]) {
					byte troopIdx = 0;
					while (troopIdx < memberCount[gen2]) {
						if (status > eventIds[groupUnits[gen2][troopIdx]]) {
							targetUnit = gen2;
							enemyIndex = groupUnits[gen2][troopIdx];
							status = eventIds[enemyIndex];
						}
						troopIdx = (byte) (troopIdx + 1);
					}
				}
				gen2 = (byte) (gen2 + 1);
			} else {
				break;
			}
		}
		if (status == 100) {
			return false;
		}
		short unit = groupUnits[genUnit][0];
		currentTarget = unit;
		byte level = animFrames[unit];
		byte troopIdx2 = 1;
		while (troopIdx2 < memberCount[genUnit]) {
			if (level < animFrames[groupUnits[genUnit][troopIdx2]]) {
				unit = groupUnits[genUnit][troopIdx2];
				currentTarget = unit;
				level = animFrames[currentTarget];
			}
			troopIdx2 = (byte) (troopIdx2 + 1);
		}
		// A recruit attempt needs room below 10. It always happens under 15 and half the time
		// under 35.
		if (memberCount[genUnit] < 10
				&& (status < 15 || (status < 35 && requestRedraw() % 2 > 0))) {
			attackFrom(genUnit, targetUnit, currentTarget, enemyIndex);
		} else {
			attackTarget(targetUnit, currentTarget, enemyIndex);
		}
		return true;
	}

	/**
	 * Expects unitId exactly once among the first unitCount entries and returns the others in
	 * order. A count of one or less returns null.
	 */
	private static short[] removeValue(short[] unitArray, byte unitCount, short unitId) {
		if (unitCount <= 1) {
			return null;
		}
		short[] newUnitArray = new short[unitCount - 1];
		byte i = 0;
		short count = 0;
		while (i < unitCount) {
			if (unitArray[i] != unitId) {
				newUnitArray[count] = unitArray[i];
				count = (short) (count + 1);
			}
			i = (byte) (i + 1);
		}
		return newUnitArray;
	}

	private boolean recruit(byte index, short unitId, short targetId) {
		int attack;
		byte group = index;
		short troop = targetId;
		short leaderId = unitId;

		int attributeDiff = dexterity[leaderId];
		byte a2 = (byte) (animFrames[troop] > actionPoints3[troop] ? animFrames[troop] : actionPoints3[troop]);
		byte attrB = (byte) (a2 > dexterity[troop] ? a2 : dexterity[troop]);
		Math.abs(random.nextInt());
		int n = requestRedraw() % 40;
		// Succeeds when the roll is above attrB minus the leader's dexterity. With attrB 50 and
		// dexterity 30, rolls of 21 to 39 succeed.
		if (attrB - attributeDiff < n) {
			attack = 1;
		} else {
			attack = 0;
		}
		if (attack != 0) {
			groupUnits[group][memberCount[group]] = targetId;
			unitScores[group] += attacks[targetId];
			memberCount[group] = (byte) (memberCount[group] + 1);
			// The recruited troop leaves the reserve list, and altCount is kept equal to its
			// length.
			reserveUnits[group] = removeValue(reserveUnits[group],
					(byte) altCount[group], targetId);
			altCount[group] = (byte) (altCount[group] - 1);
			return true;
		}
		return false;
	}

	private void applyAction(byte index, short unitId) {
		byte troopding = overflowCounts[index];
		short unitId2 = unitId;
		int rollIdx = requestRedraw() % 120;
		byte n = animFrames[unitId2];
		byte upgrade = dexterity[unitId2];

		int i22, encoded;
		// No action when the roll exceeds the unit's animFrames. Rolls of 80 and up give type 4
		// with value 1 to 4, weighted 60, 25, 10 and 5 percent. Rolls of 60 to 79 give type 3 when
		// overflowCounts is nonzero. All other rolls give type 1 or 2, depending on the roll's
		// parity.
		if (rollIdx > n) {
			encoded = 0;
		} else {
			int i1;
			if (rollIdx > 79) {
				int r = requestRedraw() % 100;
				if (r < 5) {
					i1 = 4;
				} else if (r < 15) {
					i1 = 3;
				} else if (r < 40) {
					i1 = 2;
				} else {
					i1 = 1;
				}
				i22 = 4;
			} else if (rollIdx > 59 && troopding != 0) {
				i1 = requestRedraw() % troopding;
				i22 = 3;
			} else {
				// The range must be non-empty, so dexterity needs to be at least 2. Dexterity 50
				// gives 60 to 84, scaled to 36 to 50.
				int minVal = upgrade * 12 / 10;
				int maxVal = upgrade * 17 / 10;
				i1 = (minVal + requestRedraw() % (maxVal - minVal)) * 6 / 10;
				if (rollIdx % 2 == 1) {
					i22 = 2;
				} else {
					i22 = 1;
				}
			}
			// 低 8 位是行动类型，其余位是数值
			encoded = i22 + (i1 << 8);
		}

		actionCode = encoded;
		actionType = actionCode & 0xFF;
		actionCode >>= 8;
		if (actionType == 1) {
			unitMorale[index] = (short) (unitMorale[index] + actionCode);
			if (unitMorale[index] > 9999) {
				unitMorale[index] = (short) 9999;
			} else {
				return;
			}
		} else if (actionType == 2) {
			attackPoints[index] = (short) (actionCode + attackPoints[index]);
			if (attackPoints[index] > 9999) {
				attackPoints[index] = (short) 9999;
			} else {
				return;
			}
		} else if (actionType == 3) {
			reserveUnits[index] = appendShort(reserveUnits[index],
					altCount[index], attackTargets[index][actionCode]);
			attackTargets[index] = removeValue(attackTargets[index],
					overflowCounts[index], attackTargets[index][actionCode]);
			altCount[index] = (byte) (altCount[index] + 1);
			overflowCounts[index] = (byte) (overflowCounts[index] - 1);
			return;
		} else if (actionType == 4) {
			cellTerrain[index] += actionCode;
			if (cellTerrain[index] > 99) {
				cellTerrain[index] = (byte) 99;
			} else {
				return;
			}
		} else {
			return;
		}

	}

	private short pickLeader(byte group) {
		short[] leaders = new short[memberCount[group]];
		byte leaderCount = 0;
		byte maxLevel = 0;
		byte i = 0;
		while (i < memberCount[group]) {
			if (maxLevel < animFrames[groupUnits[group][i]]) {
				// Side effect: currentTarget becomes the member with the highest animFrames, first
				// on a tie. If no member is above 0, currentTarget keeps its earlier value.
				currentTarget = groupUnits[group][i];
				maxLevel = animFrames[currentTarget];
			}
			// Members at 70 or more form the pool for a random pick.
			if (animFrames[groupUnits[group][i]] >= 70) {
				leaders[leaderCount] = groupUnits[group][i];
				leaderCount = (byte) (leaderCount + 1);
			}
			i = (byte) (i + 1);
		}
		if (leaderCount == 0) {
			return currentTarget;
		}
		return leaders[requestRedraw() % leaderCount];
	}

	private void attackWithLeader(byte group) {
		currentTarget = pickLeader(group);
		if (memberCount[group] < 10 && altCount[group] > 0) {
			enemyIndex = reserveUnits[group][requestRedraw()
					% altCount[group]];
			recruit(group, currentTarget, enemyIndex);
		} else {
			applyAction(group, currentTarget);
		}
	}

	private int rollDamage(short attacker) {
		byte bonus;
		byte level = animFrames[attacker];
		int power = 10;
		// Gives 10, 14 or 18, plus an even bonus from 0 to 8.
		if (level > 70) {
			power += 8;
		} else if (level > 50) {
			power += 4;
		}
		bonus = (byte) (requestRedraw() % 5);
		return power + 2 * bonus;
	}

	private int rollCost(short attacker, int base) {
		byte level = animFrames[attacker];
		// Level 50 with base 40 gives 14 to 20.
		if (level < 12) {
			return 1;
		}
		int maxCost = level * base / 100;
		int minCost = maxCost * 7 / 10;
		return minCost + requestRedraw() % (maxCost - minCost + 1);
	}

	private int rollBonus(short attacker) {
		byte difficulty = animFrames[attacker];
		int bonus = 10;
		if (difficulty > 70) {
			bonus += 6;
		} else if (difficulty > 50) {
			bonus += 3;
		}
		return bonus + requestRedraw() % 4;
	}

	private void attackUnit(byte group, short target) {
		feed(group, target, rollDamage(target));
	}

	private void rangedAttack(byte group, short target) {
		hydrate(group, target, rollDamage(target));
	}

	private void meleeAttack(byte group, short target) {
		earnMoney(group, target, rollDamage(target));
	}

	private void guardUnit(byte group, short target) {
		train(group, target, rollBonus(target));
	}

	private void chooseAttack(byte group) {
		currentTarget = pickLeader(group);
		// A stat at or above its limit of 999 or 990000 is skipped, and guardUnit is the last
		// fallback.
		if (cellRows[group] < 60) {
			guardUnit(group, currentTarget);
		} else if (requestRedraw() % 2 > 0) {
			if (cellRange[group] < 999 && bonuses2[group] < 999) {
				// When both stats are open, animStep2 from 4 to 9 prefers rangedAttack.
				if (animStep2 >= 4 && animStep2 < 10) {
					rangedAttack(group, currentTarget);
				} else {
					attackUnit(group, currentTarget);
				}
			} else if (cellRange[group] < 999) {
				attackUnit(group, currentTarget);
			} else if (bonuses2[group] < 999) {
				rangedAttack(group, currentTarget);
			} else if (experience[group] < 990000) {
				meleeAttack(group, currentTarget);
			} else {
				guardUnit(group, currentTarget);
			}
		} else if (experience[group] < 990000) {
			meleeAttack(group, currentTarget);
		} else {
			guardUnit(group, currentTarget);
		}
	}

	private void takeTurn() {
		int mode;
		byte unitId, attempt;
		unitId = groupMembers[activeGroup][requestRedraw() % groupCount[activeGroup]];
		if (attackPoints[unitId] < 50
				|| (cellRange[unitId] >= 999 && bonuses2[unitId] >= 999
						&& experience[unitId] >= 990000 && cellRows[unitId] >= 99)) {
			// With mode 150, only healing, seeking and leader actions can be rolled. With 350, the
			// weights are 10, 40, 100 and 200.
			mode = 150;
		} else {
			mode = 350;
		}
		attempt = 0;
		while (attempt < 10) {
			int roll;
			roll = requestRedraw() % mode;
			if (roll < 10) {
				if (tryHeal(unitId)) {
					break;
				}
			} else if (roll < 50) {
				if (seekEnemy(unitId)) {
					break;
				}
			} else if (roll < 150) {
				attackWithLeader(unitId);
				break;
			} else if (roll < 350) {
				chooseAttack(unitId);
				break;
			}
			attempt = (byte) (attempt + 1);
		}
		// Ten failed heal or seek rolls fall back to a leader action.
		if (attempt == 10) {
			attackWithLeader(unitId);
		}
	}

	public final boolean canRetreat(short id, short id2) {
		if (eventIds[id2] > 99) {
			return false;
		}
		// Dexterity 80 and animFrames 90 give (830 * 10 / 99 - 70) / 5 = 2. Results of 4 and 5 are
		// raised to 6 and 8.
		int i = ((dexterity[id] * 7 + animFrames[id] * 3) * 10 / 99 - 70) / 5;
		if (i == 4) {
			i = 6;
		} else if (i == 5) {
			i = 8;
		}
		if (energy[id2] + eventIds[id2] - i + random.nextInt() % 4 < 100) {
			return true;
		}
		return false;
	}

	/**
	 * 按比例缩放伤害，限制在 1/3 到 2 倍之间，再加一成
	 */
	private int scaleDamage(short n, short n2, short n3) {
		// n3 must be nonzero. With actionPoints3 60, n2 300 and n3 100, the 180 is capped to 120
		// and returned as 132.
		int n4 = actionPoints3[n] * n2 / n3;
		if (n4 > 2 * actionPoints3[n]) {
			n4 = 2 * actionPoints3[n];
		}
		if (n4 < actionPoints3[n] / 3) {
			n4 = actionPoints3[n] / 3;
		}
		return n4 + n4 / 10;
	}

	public final byte damagePoints(short n, short n2, short n3) {
		byte points = (byte) (scaleDamage(n, n2, n3) / 20);
		// Never returns less than 1.
		if (points > 0) {
			return points;
		}
		return 1;
	}

	public final byte rollStrike(short n, short n2, short n3) {
		if (bonusActive && enemyIndex == 4 && n != 4) {
			bonusActive = false;
		}
		byte aggressionChance;
		if (n == currentTarget) {
			aggressionChance = (byte) (7 + aggression);
		} else {
			aggressionChance = (byte) (7 - aggression);
		}
		// The hit chance in tenths is 7 plus aggression against currentTarget and 7 minus
		// aggression against others.
		if (requestRedraw() % 10 < aggressionChance) {
			return (byte) (scaleDamage(n, n2, n3) / 5);
		}
		return (byte) 0;
	}

	public final byte rollCounter(short n, short n2, short n3) {
		this.delay = 3;
		if (this.bonusActive && this.enemyIndex == 4 && n != 4) {
			this.bonusActive = false;
		}
		byte n4;
		if (n == this.currentTarget) {
			n4 = (byte) (2 + this.aggression);
		} else {
			n4 = (byte) (2 - this.aggression);
		}
		if (this.requestRedraw() % 10 < n4) {
			return (byte) (this.scaleDamage(n, n2, n3) / 2);
		}
		// A miss returns a negative value from -22 to -14.
		return (byte) (this.random.nextInt() % 5 - 18);
	}

	public final short sumPower(boolean b) {
		short n = 0;
		if (b) {
			// Index 0 is excluded from the sum.
			for (byte b2 = 1; b2 < 4; ++b2) {
				n += this.boostA[b2];
			}
		} else {
			for (byte b3 = 1; b3 < 4; ++b3) {
				n += this.boostB[b3];
			}
		}
		return n;
	}

	public final boolean selectGeneralAtCursor() {
		this.menuCursor = 0;
		short n;
		// Takes ids 229 to 231 in order and stops at the first one whose bonus2 is not positive.
		for (n = 229; n < 232 && this.bonus2[n] > 0; ++n) {
			this.unitAvailable[n] = false;
			this.mapObjects[this.menuCursor++] = n;
		}
		if (n > 229) {
			this.active4 = false;
			this.finished2 = false;
			return true;
		}
		return false;
	}

	public final void setupGroup(byte b) {
		// Slot 8 is always used for this group.
		this.playerIndex = 8;
		this.flags[8] = 8;
		this.unitIds[8] = this.baseTargets[0];
		this.groupCount[8] = 1;
		this.groupMembers[8][0] = b;
		this.unitGroup[b] = this.baseTargets[0];
		this.leaders[b] = this.baseTargets[0];
		this.memberCount[b] = this.selectedCount2;
		this.unitScores[b] = 0;
		for (byte b2 = 0; b2 < this.selectedCount2; ++b2) {
			this.eventIds[this.baseTargets[b2]] = 99;
			this.groupUnits[b][b2] = this.baseTargets[b2];
			this.unitScores[b] += this.attacks[this.baseTargets[b2]];
		}
		// This runs after the loop so the leader's 99 is overwritten with 100. seekEnemy only
		// considers values below 100, and canRetreat returns false above 99.
		this.eventIds[this.baseTargets[0]] = 100;
	}

	public final void executePlan() {
		short recordSize = writeSlots(auxFlags, (short) 0);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("newPs", true, 1, true);
			// The data is always in record 1. It is overwritten when present and added otherwise.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, auxFlags, 0, recordSize);
			} else {
				store.addRecord(auxFlags, 0, recordSize);
			}
			// close every nested open of the store
			try {
				// Each open of a record store needs its own close. The loop ends when
				// RecordStoreNotOpenException reports the store fully closed.
				for (int recordNumber = 0; recordNumber < 100; recordNumber++) {
					store.closeRecordStore();
				}
				return;
			} catch (RecordStoreNotOpenException recordNotOpen) {
				return;
			}
		} catch (Exception exc) {
			if (store != null) {
				try {
					for (int recordNumber = 0; recordNumber < 100; recordNumber++) {
						store.closeRecordStore();
					}
					return;
				} catch (RecordStoreNotOpenException recordNotOpen) {
					return;
				} catch (Exception exc2) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * 动态矩阵窗口算法
	 * 
	 * @param base       目标值
	 * @param cursor     当前光标
	 * @param windowSize 窗口大小
	 * @return 窗口左边的位置
	 */
	private static byte clampWindow(byte base, byte cursor, byte windowSize) {
		// The window is 8 wide. With base 10, cursor 12 and windowSize 20, left is 23 / 2 - 4 = 7,
		// so the window shows 7 to 14.
		int left;
		if (cursor - base > 6) {
			left = base - 1;
			if (left < 0) {
				left = 0;
			}
		} else if (cursor - base >= 0) {
			left = (base + cursor + 1) / 2 - 4;
			if (left < 0) {
				left = 0;
			} else if (left + 7 >= windowSize) {
				left = windowSize - 8;
			}
		} else if (cursor - base > -7) {
			left = (base + cursor) / 2 - 3;
			if (left < 0) {
				left = 0;
			} else if (left + 7 >= windowSize) {
				left = windowSize - 8;
			}
		} else {
			left = base - 6;
			if (left + 7 >= windowSize) {
				left = windowSize - 8;
			}
		}
		return (byte) left; // 返回左边的值
	}

	private static void linkNeighbors(byte row, byte col, int maxDist, byte[][] links, short[][] weights) {
		// The grid is 8 by 8 with k = row * 8 + col, so row 2, col 3 gives 19. Each neighbour
		// stores k and the cost in its own direction slot, and directions off the edge get 255 and
		// a link to k itself.
		byte k = (byte) ((row << 3) + col);
		// 如果格子不是从最左边所在的列开始，可向左走一格，权重是移动到左边的格子的消耗
		if (col > 0) {
			weights[k - 1][0] = (byte) maxDist;
			links[k - 1][0] = k;
		} else {
			weights[k][1] = 255; // 无法向这个方向移动，赋为最大值
			links[k][1] = k;
		}
		// 如果格子不是到最右边为止的列，可向右走一格，权重是移动到右边的格子的消耗
		if (col < 7) // col是列坐标
		{
			weights[k + 1][1] = (byte) maxDist;
			links[k + 1][1] = k;
		} else {
			weights[k][0] = 255; // 无法向这个方向移动，赋为最大值
			links[k][0] = k;
		}
		// 如果格子不是最上面的一行，可向上走一行，权重是移动到上面的格子的消耗
		if (row > 0) // row是行坐标
		{
			weights[k - 8][2] = (byte) maxDist;
			links[k - 8][2] = k;
		} else {
			weights[k][3] = 255;
			links[k][3] = k;
		}
		// 如果格子不是最下面的一行，可向下走一行，权重是移动到下面的格子的消耗
		if (row < 7) {
			weights[k + 8][3] = (byte) maxDist;
			links[k + 8][3] = k;
		} else {
			weights[k][2] = 255;
			links[k][2] = k;
		}
	}

	private boolean canRaid(int enemyIndex) {
		if (!this.hasCandidate(this.cameraMode, this.cellCode)) {
			return false;
		}
		// Targets with attacks of 400 or more are never raided.
		if (this.attacks[this.attackIds[enemyIndex]] >= 400) {
			return false;
		}
		short n = 0;
		for (byte b = 0; b < this.aliveCount; ++b) {
			if (this.enemyDef[b] <= 0 || this.enemyDef[b] >= 4) {
				// Enemies with enemyDef outside 1 to 3 add 500 plus their attacks. The short total
				// wraps past 32767.
				n += 500;
				n += this.attacks[this.enemyIds[b]];
			}
		}
		// One such enemy worth 160 gives 660 * 2 / 33 = 40, so the raid goes ahead when the
		// target's attacks are below 40.
		if ((n << 1) / 33 > this.attacks[this.attackIds[enemyIndex]]) {
			return true;
		}
		return false;
	}
}
