package game;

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
    public byte[] memberCount;
    public byte[] overflowCounts;
    public short[] unitScores;
    public short[][] groupUnits;
    public short[][] attackTargets;
    public short[][] reserveUnits;
    public short[] bonus2;
    public byte[] tileTerrain;
    public short[] attacks;
    public byte[] energy;
    public byte[] actionPoints3;
    public byte[] animFrames;
    public short[] bonuses;
    public byte mode;
    public BattleCanvas view;
    public byte phase2;
    public byte playerIndex;
    public byte activeGroup;
    public short currentTarget;
    public byte[] candidates;
    public byte candidateCount;
    public short firstTarget;
    public short cellCode;
    public byte cameraMode;
    public short bonusAttack;
    public short attackLimit;
    public short baseAttack;
    public short baseDefense;
    public short[] enemyIds;
    public short[] attackIds;
    public byte aliveCount;
    public byte activeSlot2;
    public byte actionPoints2;
    public byte[][] occupancy;
    private boolean autoMove;
    public byte[] targetX;
    public byte[] targetY;
    public byte[] attackCols;
    public byte[] attackRows;
    public byte[] enemyDef;
    public byte[] attackStates;
    public byte cursor;
    public String message;
    private boolean attacking;
    public byte chapter;
    public byte[][] adjacency2;

public final void showEvent(int event, byte target) {
        short value = (short)event;

        byte amount = (byte)(event >> 16);
        switch(target)
        {

        case 6: 
        case 4: 
        case 3: 
        case 7: 
        case 0: 
        case 13: 
        case 12: 
        case 14: 
        message = new StringBuffer().append("士兵数减少 ").append(value).toString();
        break;

        case 5: 
        message = new StringBuffer().append("粮食减少 ").append(value).toString();
        break;

        case 1: 
        message = new StringBuffer().append("武将体力减少 ").append(amount).toString();
        break;

        case 10: 
        message = "军队中计, 被困三天";
        break;

        case 11: 
        message = "军队埋伏完毕!";
        break;

        case 2: 
        message = "军队中计被困";
        break;

        case 8: 
        message = "成功笼络武将!";
        break;

        case 15: 
        message = "奇门遁甲施展成功!";
        break;

        case 9: 
        message = new StringBuffer().append("将体力减少 ").append(amount).append(",兵数减少 ").append(value).toString();
        break;

        }
    }

    // effect: amount in the low 16 bits, strength in bits 16-23, kind in bits 24-31
    public final void applyEffect(short unit, byte[] states, byte index, byte source, int effect, boolean enemySide) {
        // Worked example: effect 0x02050064 gives amount 100, strength 5 and kind 2. The strength
        // is cast to a signed byte, so the bits 0x80-0xFF arrive as negative values.
        short amount = (short) effect;
        int high = effect >> 16;
        byte strength = (byte) high;
        switch ((byte) (high >> 8)) {
            case 1:
                attacks[unit] -= amount;
                return;
            case 2:
                energy[unit] -= strength;
                return;
            case 3:
                if (enemySide) {
                    baseDefense -= amount;
                    return;
                }
                attackLimit -= amount;
                return;
            case 4:
                attacks[unit] -= amount;
                energy[unit] -= strength;
                return;
            case 5:
                // State 3 only marks the old slot. The slot stays in its list until submitLogin
                // compacts the list, and until then loops skip states 1 to 3.
                states[index] = 3;
                if (enemySide) {
                    if (aliveCount == 10) {
                        attackTargets[cameraMode] = appendShort(attackTargets[cameraMode], overflowCounts[cameraMode], unit);
                        overflowCounts[cameraMode]++;
                        // The top two bits of an occupancy cell mark which list holds the unit:
                        // 0x40 is the target list and 0x80 is the attack list. The low six bits
                        // are always kept. When the receiving list already holds 10 units, the
                        // unit goes to the overflow list and its cell is left with neither bit
                        // set.
                        occupancy[attackRows[index]][attackCols[index]] &= 0x3f;
                        return;
                    }
                    enemyIds[aliveCount] = attackIds[index];
                    targetX[aliveCount] = attackCols[index];
                    targetY[aliveCount] = attackRows[index];
                    enemyDef[aliveCount] = 0;
                    occupancy[attackRows[index]][attackCols[index]] &= 0x3f;
                    occupancy[attackRows[index]][attackCols[index]] |= 0x40;
                    aliveCount++;
                    return;
                }
                if (activeSlot2 == 10) {
                    attackTargets[cameraMode] = appendShort(attackTargets[cameraMode], overflowCounts[cameraMode], unit);
                    overflowCounts[cameraMode]++;
                    occupancy[targetY[index]][targetX[index]] &= 0x3f;
                    return;
                }
                attackIds[activeSlot2] = enemyIds[index];
                attackCols[activeSlot2] = targetX[index];
                attackRows[activeSlot2] = targetY[index];
                occupancy[targetY[index]][targetX[index]] &= 0x3f;
                occupancy[targetY[index]][targetX[index]] |= 0x80;
                attackStates[activeSlot2] = 0;
                activeSlot2++;
                return;
            case 6:
                attacks[unit] -= amount;
                if (enemySide) {
                    for (byte n = 0; n < activeSlot2; n++) {
                        // A neighbour here is a unit at Manhattan distance exactly 1 whose state
                        // is not 1, 2 or 3. Its attack is floored at zero, while the unit itself
                        // (line 173) is reduced without a floor.
                        if ((attackStates[n] <= 0 || attackStates[n] >= 4)
                                && Math.abs(attackCols[n] - attackCols[index]) + Math.abs(attackRows[n] - attackRows[index]) == 1) {
                            if (attacks[attackIds[n]] >= amount) {
                                attacks[attackIds[n]] -= amount;
                            } else {
                                attacks[attackIds[n]] = 0;
                            }
                        }
                    }
                    return;
                }
                for (byte n = 0; n < aliveCount; n++) {
                    if ((enemyDef[n] <= 0 || enemyDef[n] >= 4)
                            && Math.abs(targetX[n] - targetX[index]) + Math.abs(targetY[n] - targetY[index]) == 1) {
                        if (attacks[enemyIds[n]] >= amount) {
                            attacks[enemyIds[n]] -= amount;
                        } else {
                            attacks[enemyIds[n]] = 0;
                        }
                    }
                }
                return;
            case 7:
                states[index] = 4;
                return;
            case 8:
                states[index] = 7;
                if (enemySide) {
                    for (byte n = 0; n < activeSlot2; n++) {
                        if ((attackStates[n] <= 0 || attackStates[n] >= 4)
                                && Math.abs(attackCols[n] - attackCols[index]) + Math.abs(attackRows[n] - attackRows[index]) == 1) {
                            attackStates[n] = 7;
                        }
                    }
                    return;
                }
                for (byte n = 0; n < aliveCount; n++) {
                    if ((enemyDef[n] <= 0 || enemyDef[n] >= 4)
                            && Math.abs(targetX[n] - targetX[index]) + Math.abs(targetY[n] - targetY[index]) == 1) {
                        enemyDef[n] = 7;
                    }
                }
                return;
            case 9:
                states[index] = 17;
                return;
            case 11:
                if (enemySide) {
                    for (byte n = 0; n < activeSlot2; n++) {
                        if ((attackStates[n] <= 0 || attackStates[n] >= 4)
                                && Math.abs(targetX[source] - attackCols[n]) + Math.abs(targetY[source] - attackRows[n]) == 1) {
                            if (attacks[attackIds[n]] >= amount) {
                                attacks[attackIds[n]] -= amount;
                            } else {
                                attacks[attackIds[n]] = 0;
                            }
                        }
                    }
                    return;
                }
                for (byte n = 0; n < aliveCount; n++) {
                    if ((enemyDef[n] <= 0 || enemyDef[n] >= 4)
                            && Math.abs(attackCols[source] - targetX[n]) + Math.abs(attackRows[source] - targetY[n]) == 1) {
                        if (attacks[enemyIds[n]] >= amount) {
                            attacks[enemyIds[n]] -= amount;
                        } else {
                            attacks[enemyIds[n]] = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

public final void loadAvatar(short id) {
        // A negative experience value is treated as the maximum. Experience at 30000 or above is
        // clamped to 30000 at level 8.
        if(bonuses[id] < 0)
            bonuses[id]=30000;
        int total;
        if(bonuses[id] < 2000)
        {
            total = 1;

        }
        else if(bonuses[id] < 4000)
          {
            total = 2;
        }
        else if(bonuses[id] < 7000)
        {
            total = 3;
        }
        else if(bonuses[id] < 10000)
        {
            total = 4;
        }
        else if(bonuses[id] < 15000)
        {
            total = 5;
        }
        else if(bonuses[id] < 20000)
        {
            total = 6;
        }
        else if(bonuses[id] < 30000)
        {
            total = 7;
        }
        else
        {
            total = 8;
            bonuses[id] = 30000;
             
        }
        // The level only ever rises. One call raises actionPoints3 once, even when several levels
        // are gained at once. Worked example: 73 is in the 70s tier, so it gains 3 and becomes 76.
        // Scores in the 90s gain nothing.
        if(tileTerrain[id] < total)
        {
            tileTerrain[id] = (byte)total;
            switch(actionPoints3[id]/10) {
                case 5: actionPoints3[id] += 5;
                break;

                case 6: actionPoints3[id] += 4;
                break;

                case 7: actionPoints3[id] += 3;
                break;

                case 8: actionPoints3[id] += 2;
                break;

                case 9:
                break;

                default: actionPoints3[id] += 6;
                break;

            }
      }
    }


    /**
     * Only slots 1 to 8 are searched. The return value 0 means not found, so unknown ids all share
     * slot 0.
     */
    public final byte findGroupIndex(short id) {
        for (short i = 1; i <= 8; i++) {
            if (this.unitIds[i] == id) return (byte) i;
        }
        return 0;
    }

    private void addUnit(short unit, byte group, short leader) {
        // There is no capacity check here. Callers only offer groups with fewer than 10 members,
        // or unowned groups.
        this.groupUnits[group][this.memberCount[group]++] = unit;
        this.unitScores[group] += this.attacks[unit];
        // An unowned group is registered under the leader's owner slot, and this unit becomes the
        // group's leader.
        if (this.unitGroup[group] == 0) {
            byte gi = this.findGroupIndex(leader);
            this.groupMembers[gi][this.groupCount[gi]] = group;
            this.groupCount[gi]++;
            this.unitGroup[group] = leader;
            this.leaders[group] = unit;
            return;
        }
        // The leader was just appended at the end, so it is rotated to slot 0. Worked example:
        // [a,b,c,L] becomes [L,a,b,c].
        if (unit == leader) {
            this.leaders[group] = unit;
            byte g = group, howmany = 0;
            BattleThread __this = this;
            for (byte i = 0; i < __this.memberCount[g]; i++) {
                if (__this.groupUnits[g][i] == __this.leaders[g]) {
                    howmany = i;
                    break;
                }
            }
	        short freeone = __this.leaders[g];
			for (byte i = (byte)howmany; i > 0; i--) {
			    __this.groupUnits[g][i] = __this.groupUnits[g][i - 1];
			}
			__this.groupUnits[g][0] = freeone;
        }
    }


private void handleKey() {
        // The count is decremented before the search. If cameraMode is the last entry, index stays
        // at the new count and the shift loop does nothing, so the entry simply drops. The shift
        // reads i+1 only up to the old count minus one.
        groupCount[playerIndex]--;
        byte index = groupCount[playerIndex];
        for(byte i = 0; i < groupCount[playerIndex]; i++) {
            if(groupMembers[playerIndex][i] == cameraMode) {
                index = i;
                break;
            }
        }
        for(byte i = index; i < groupCount[playerIndex]; i++) groupMembers[playerIndex][i] = groupMembers[playerIndex][i + 1];

        groupMembers[activeGroup][groupCount[activeGroup]] = cameraMode;
        groupCount[activeGroup]++;
        unitGroup[cameraMode] = unitIds[activeGroup];
        leaders[cameraMode] = attackIds[0];
    }

private void submitLogin() {
        byte c= 0;
        for(int i = 0; i < activeSlot2; i++) {
            // Only attackIds is compacted. The state, column and row arrays keep their old order,
            // so they must not be read by the new indices after this point.
            if(attackStates[i] == 0 || attackStates[i] > 3) attackIds[c++] = attackIds[i];
        }

        activeSlot2 = c;
        for(int j = 0; j < aliveCount; j++) {
            if(enemyDef[j] == 2) {
                if(activeSlot2 < 10) {
                    randomizeMood(enemyIds[j]);
                    attackIds[activeSlot2++] = enemyIds[j];

                }
                else {
                    attackTargets[cameraMode] = appendShort(attackTargets[cameraMode], overflowCounts[cameraMode], enemyIds[j]);
                    overflowCounts[cameraMode]++;
                }
            }
        }
  
        attackPoints[cameraMode] = baseAttack;
        unitMorale[cameraMode] = baseDefense;
        if(attacking) {
            attackPoints[cameraMode] += bonusAttack;
            unitMorale[cameraMode] += attackLimit;
            // The cap is applied only after the bonus is added. Without the bonus, the base values
            // are stored unchanged.
            if(attackPoints[cameraMode] > 9999) attackPoints[cameraMode] = 9999;
            if(unitMorale[cameraMode] > 9999) unitMorale[cameraMode] = 9999;
        }
        setUnits(attackIds, activeSlot2);
        // From chapter 2 onward, the thread blocks in uploadSaveData until phase2 becomes
        // positive, then resets phase2. It sets chapter 3 once the player owns no groups.
        if(chapter <= 1) return;

            view.screenId=8;
            uploadSaveData();
            phase2 = 0;
            if(groupCount[ playerIndex ] <= 0)
                chapter = 3;
    }

public final void incrementLevel(byte group) {
        if(group > 0) addUnit(currentTarget, group, firstTarget);
        else {
            attackTargets[cameraMode] = appendShort(attackTargets[cameraMode], overflowCounts[cameraMode], currentTarget);
            overflowCounts[cameraMode]++;
        }

            if(cursor == 0 && group > 0) {

            attackPoints[group] += bonusAttack;
            unitMorale[group] += attackLimit;
            if(attackPoints[group] > 9999) attackPoints[group] = 9999;
            if(unitMorale[group] > 9999) unitMorale[group] = 9999;
        }
        // cursor walks one combined range. The values 0 to aliveCount-1 index the target list and
        // pick entries whose state is 0 or 4 and above. The values from aliveCount upward index
        // the attack list and pick entries whose state is 2. A negative cursor ends the walk after
        // this unit.
        if(cursor < 0) {
            view.active2 = false;
        }
        else {
           view.active3 = true;

          cursor++;
            int k;
            for(k = cursor; k < aliveCount && enemyDef[k] != 0 && enemyDef[k] <= 3;k++);

            if(k < aliveCount) {
                decrementLevel(cameraMode);
                cursor = (byte)k;
                currentTarget = enemyIds[cursor];
            }
            else {
                if(cursor < aliveCount)
                    cursor = aliveCount;
                for(k = cursor - aliveCount;k < activeSlot2 && attackStates[k] != 2;k++);

                // When nothing is left to place, the group may be moved to another owner first,
                // and then the lists are committed. This order lets handleKey use attackIds[0] as
                // the leader before submitLogin compacts the list.
                if(k >= activeSlot2) {
                    view.active2 = false;
                   if(autoMove)
                      handleKey();
                    submitLogin();
                    phase2 = 4;
                    return;
                }
                decrementLevel(cameraMode);
                if(candidateCount > 0)
                    randomizeMood(attackIds[k]);
                cursor = (byte)(k + aliveCount);
                currentTarget = attackIds[k];
            }
        }
        if(Math.abs(cursor) < aliveCount)
        {
            enemyDef[Math.abs(cursor)] = 1;
            occupancy[targetY[Math.abs(cursor)]] [targetX[Math.abs(cursor)]] &= 63;
        } else
        {
            attackStates[Math.abs(cursor) - aliveCount] = 1;
              occupancy[attackRows[Math.abs(cursor) - aliveCount]][attackCols[Math.abs(cursor) - aliveCount]] &= 63;
        }
    }

public final void decrementLevel(byte group) {
        byte j = 0;
        for(int i = 0; i < adjacencyCounts[group]; i++) {
            // && binds tighter than ||. An unowned group is therefore accepted whatever its member
            // count, and an owned group needs firstTarget as owner and fewer than 10 members.
            if(firstTarget == unitGroup[adjacency[group][i]] && memberCount[adjacency[group][i]] < 10 || unitGroup[adjacency[group][i]] == 0)
                candidates[j++] = adjacency[group][i];
        }

        // The -1 sentinel needs candidates to be longer than the number of neighbours.
        candidates[j] = -1;
        candidateCount = j;
    }

private void uploadSaveData() {
        long timer = System.currentTimeMillis();
        do {
            if(view.keyAction != 0) {
                view.updateState();
                if(!view.isConfirming) view.keyAction = 0;
            }
            // The loop exits only here. The exit check comes after key handling, so a key that
            // sets phase2 ends the wait without another repaint.
            if(phase2 > 0) break;
            long delta = System.currentTimeMillis() - timer;
            if(delta < 100L) {
                try
                {
                    // Thread.sleep does not release the monitor, so the lock on this is held for
                    // up to 100 ms on each frame. Interrupts are swallowed.
                    synchronized(this) {
                        Thread.sleep(100L - delta);
                    }
                }
                catch(Exception _ex) { }
            }
            view.repaint();
            timer = System.currentTimeMillis();
		} while(true);
    }

    private void decayStatus(short[] ids, byte count, byte[] status) {
        for(int i = 0; i < count; i++) {
            // States 1 to 3 are never touched here. States 4, 5 and 8 clear to 0 in one step, and
            // higher states count down. Worked example: 7 goes to 6, then 5, then 0, giving three
            // ticks. State 17 loses 100 attack on each tick from 17 down to 8, which is ten ticks,
            // and then becomes 0.
            if(status[i] >= 4) {
                if(status[i] > 7) {
                    attacks[ids[i]] -= 100;
                    if(attacks[ids[i]] < 0)
                        attacks[ids[i]] = 0;
                }
                if(status[i] == 4 || status[i] == 5 || status[i] == 8)
                    status[i] = 0;
                else
					status[i]--;
            }
        }
    }

    private boolean hasCandidate(byte group, short leader) {
        for (int i = 0; i < adjacencyCounts[group]; i++) {
            byte near = adjacency[group][i];
            if (unitGroup[near] == leader && memberCount[near] < 10 || unitGroup[near] == 0) {
                return true;
            }
        }
        return false;
    }

	private boolean downloadSaveData() {
        if(mode == 1) {
            if(hasCandidate(cameraMode, cellCode) && attacks[ attackIds[ 0 ] ] < 100 && energy[ attackIds[ 0 ] ] < 40) return true;
            else return false;
        } else
        if(mode == 2) {
            if(hasCandidate(cameraMode, cellCode)) {
                short enemySum = 0, mySum = 0;
                BattleThread __this = this;
                for(int i = 0; i < __this.aliveCount; i++) {
                    // Each unit counts as 500 plus its attack. Worked example: targets with
                    // attacks 1000 and 600 sum to 3100, a quarter of that is 775, and one own unit
                    // with attack 200 counts as 700. Since 700 is below 775, this returns true.
                    if(__this.enemyDef[i] <= 0 || __this.enemyDef[i] >= 4)
                        enemySum += (short)(500 + __this.attacks[ __this.enemyIds[i] ]);
                }

                __this = this;
                for(int i = 0; i < __this.activeSlot2; i++) {
                    if(__this.attackStates[i] <= 0 || __this.attackStates[i] >= 4)
                        mySum += (short)(500 + __this.attacks[ __this.attackIds[i] ]);
                }

                if(mySum < enemySum / 4) return true;
                if(attacks[ attackIds[ 0 ] ] < 100 && energy[ attackIds[ 0 ] ] < 40) return true;
            }
            return false;
        } else {
            // Modes other than 1 and 2 always return true.
            return true;
        }
    }

    private int pickMove(byte me, byte enemy){
        BattleThread __this;
        if(mode == 1) {
            __this = this;
            byte actionCount = __this.createAvatar(__this.attackIds[ me ]);
            byte[] available = new byte[16];
            byte j = 0;
            for(int i = 0; i < actionCount; i++) {
                // Actions 8 and 11 are never chosen here. Actions 0, 3 and 4 are skipped when the
                // target's attack is already 0. available holds 16 entries, so actionCount must
                // not exceed 16.
                if(i != 8 && i != 11 &&
                   (__this.attacks[ __this.enemyIds[ enemy ] ] != 0 || i != 0 && i != 3 && i != 4) &&
                   __this.canAttack(me, enemy, (byte)i, false) && beginAction((byte)i) <= __this.actionPoints2)
                    available[j++] = (byte)i;
            }

            if(j == 0) return -1;
            else return available[ __this.requestRedraw() % j];
        } else
        if(mode == 2) {
            __this = this;
            byte actionCount = __this.createAvatar(__this.attackIds[ me ]);
            byte[] available = new byte[16];
            byte j = 0;
            for(int i = 0; i < actionCount; i++) {
                if(i != 8 && i != 11 &&
                   (__this.attacks[ __this.enemyIds[ enemy ] ] != 0 || i != 0 && i != 3 && i != 4) &&
                   __this.animFrames[ __this.attackIds[ me ] ] > __this.animFrames[ __this.enemyIds[ enemy ] ]
                   && __this.canAttack(me, enemy, (byte)i, false) && beginAction((byte)i) <= __this.actionPoints2)
                    available[j++] = (byte)i;
            }

            if(j == 0) return -1;
            else return available[ __this.requestRedraw() % j];
        }
        // Any other mode returns 0, which callers treat as a valid action.
        return 0;
    }

    private void buildMoves(byte me, byte[][] moves, byte[] counts) {
        moves[me] = new byte[aliveCount];
        for(int j = 0; j < aliveCount; j++) {
            if(enemyDef[j] > 0 && enemyDef[j] < 4) continue;
            // The reach is a 5-by-5 box in columns and rows, not a Manhattan distance. counts[me]
            // is appended to and not reset, so the caller supplies it at zero.
            int dx = Math.abs(attackCols[me] - targetX[j]),
            dy = Math.abs(attackRows[me] - targetY[j]);
            if(dx <= 5 && dy <= 5 && pickMove(me, (byte)j) >= 0) {
                moves[me][counts[me]] = (byte)j;
                counts[me]++;
            }
        }
    }

    private void decideAction(byte[] results, byte[][] moves, byte[] counts) {
        if(downloadSaveData()) {
            // Result 3 takes precedence over any move. Result 2 means at least one target was
            // found, and otherwise results[0] is left unchanged.
            results[0] = 3;
            return;
        }

        buildMoves((byte)0, moves, counts);
        if(counts[0] > 0) results[0] = 2;
    }

    private byte pickTarget(short carrier, byte[] movables, byte howmany, byte me) {
        // howmany must be positive here, since it is used as a modulus.
        if(mode == 1)
            return movables[ requestRedraw() % howmany];
        else if(mode == 2) {
            // 优先选择已归属该武将的军队
            byte[] carrierOnly = new byte[howmany];
            byte j = 0;
            BattleThread __this = this;
            for(int i = 0; i < howmany; i++) {
                // Groups already owned by carrier are preferred. Other candidates are used only
                // when none is owned.
                if(__this.unitGroup[ movables[i] ] == carrier)
                    carrierOnly[j++] = movables[i];
            }
            if(j > 0) return carrierOnly[ requestRedraw() % j];
            if(howmany > 0) return movables[ requestRedraw() % howmany];
            return -1;
        }
        return 0;
    }

    public final byte releaseImages() {
        byte groups[];
        byte i1;
        groups = new byte[adjacencyCounts[cameraMode]];
        byte count = 0;
        for (i1 = 0; i1 < adjacencyCounts[cameraMode]; i1++) {
            byte near_group = adjacency[cameraMode][i1];
            if (cellCode == unitGroup[near_group] && memberCount[near_group] < 10 || unitGroup[near_group] == 0) {
                groups[count++] = near_group;
            }
        }
        if (count > 0) {
            return pickTarget(cellCode, groups, count, cameraMode);
        }
        return -1;
    }

	public final void attackTarget(short target, byte group) {
		if (group > 0) {
			BattleThread __this2 = this;
			__this2.addUnit(target, group, cellCode);
		} else {
			BattleThread __this2 = this;
			__this2.attackTargets[cameraMode] = appendShort(__this2.attackTargets[cameraMode], __this2.overflowCounts[cameraMode], target);
			__this2.overflowCounts[cameraMode]++;
		}
		BattleThread __this = this;
		short id = target;
		// Only the first matching slot is marked state 1 and has its occupancy side bits cleared.
		for (int j = 0; j < __this.activeSlot2; j++) {
			if (__this.attackIds[j] == id) {
				__this.attackStates[j] = 1;
				__this.occupancy[__this.attackRows[j]][__this.attackCols[j]] &= 63;
				return;
			}
		}
	}

    public final void setUnits(short[] units, byte howmany) {
        unitScores[cameraMode] = sumCosts(units, howmany);
        memberCount[cameraMode] = howmany;
        for (int i = 0; i < howmany; i++) {
            groupUnits[cameraMode][i] = units[i];
        }
    }

    private boolean playMusic(int i) {
	if(!hasCandidate(cameraMode, cellCode)) return false;
	// This uses the same check as mode 1 of downloadSaveData, but with an energy limit of 50 and
	// any slot i instead of slot 0.
	if(attacks[attackIds[i]] < 100 && energy[attackIds[i]] < 50)
		return true;
	return false;
    }
}
