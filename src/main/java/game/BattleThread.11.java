package game;

import java.io.InputStream;

/**
 * This thread loads three data files and runs a menu input loop until phase changes. It then plays
 * rounds of turns that apply random unit events, growth, healing and scheduled group changes.
 */
public final class BattleThread extends Thread {

    public byte[] flags;
    public short[] unitIds;
    public byte[] groupCount;
    public byte[][] groupMembers;
    public byte[] unitFlags;
    public short[] unitGroup;
    public byte[] levels;
    public short[] attackPoints;
    public short[] unitMorale;
    public short[] cellRange;
    public short[] bonuses2;
    public int[] experience;
    public byte[] cellRows;
    public byte[] memberCount;
    public byte[] overflowCounts;
    public short[] unitScores;
    public short[] attacks2;
    public short[][] groupUnits;
    public short[][] attackTargets;
    public short[] bonus2;
    public short[] attacks;
    public byte[] maxEnergy;
    public byte[] energy;
    public byte[] actionPoints3;
    public byte[] animFrames;
    public byte[] healBonus;
    public byte[] dexterity;
    public byte[] eventIds;
    public short[] bonuses;
    public byte[] rewardLevels;
    private short[] dueTurn;
    private byte[] linkedIndex;
    public boolean[] unitAvailable;
    public byte allyCount;
    public byte[] allyGroups;
    private byte[] handKinds;
    public byte mode;

    private short[] eventTurns = {
            192, 192, 194, 195, 196, 197, 197, 198, 199, 199,
            200, 201, 202, 203, 203, 203, 204, 204, 205, 205,
            208, 208, 209, 210, 210, 210
    };
    private short[] eventIds2 = {
            138, 140, 160, 172, 179, 190, 191, 194, 200, 201,
            204, 210, 211, 212, 213, 214, 215, 216, 217, 218,
            219, 220, 222, 225, 226, 227
    };
    private short[] eventTargets = {
            0x0045, 0x0001, 0x0001, 0x0001, 0x0039, 0x0001,
            0x0045, 0x0005, 0x0004, 0x0045, 0x003D, 0x003D,
            0x003D, 0x0006, 0x003D, 0x003F, 0x003D, 0x0005,
            0x003D, 0x0005, 0x00A2, 0x003F, 0x00A2, 0x00D3,
            0x00A1, 0x00A4
    };
    public byte[][] skillTable = {
            {24, 25, 26, 27},
            {26, 27, 28, 29},
            {26, 27, 28, 30},
            {24, 25, 26, 27},
            {24, 25, 26, 27},
            {24, 25, 26, 27},
    };

    public BattleCanvas view;
    public byte phase2;
    public byte playerIndex;
    public byte targetSlot;
    public short currentTarget;
    public short enemyIndex;
    private byte[] headerMagic;
    public byte animStep2;
    public short gameSeed;
    private byte battleRound;
    public int actionCode;
    public byte[] candidates;
    public byte candidateCount;
    public byte[][] adjacency2;

    /**
     * uVal is halved before scaling, so a weight just under max removes almost half. Example: 200
     * with weight 45 and max 90 gives 45*100/90 = 50.
     */
    private static int proportion(int uVal, byte weight, int max)
    {
        return weight * (uVal / 2) / max;
    }

    /**
     * run() calls this after refresh(19) for each announcement.
     */
    private void refreshState()
    {
        refreshLoop();
        refresh((byte) 4);
    }

    private void lowerFatigue(byte unit)
    {
        // A result below 0 is clamped, so levels is never left negative by this call.
        levels[unit] -= requestRedraw() % 15;
        if (levels[unit] < 0)
        {
            levels[unit] = 0;
        }
    }

    private short feed(short hp, int uVal, int decay)
    {
        int loss;

        // When loss is 0 or less, hp comes back unchanged and requestRedraw() % loss is never
        // evaluated, so small or zero values can't divide by zero. Example: hp 90 with uVal 2 and
        // decay 3 gives loss 60, so at most 59 is removed.
        if ((loss = hp * uVal / decay) > 0)
        {
            return (short) (hp - (requestRedraw() % loss));
        }
        return hp;
    }

    /**
     * v7 always starts at 0, so each branch adds 4/5, 3/5, 2/5 or 1/5 of total. With experience
     * capped at 990000, uVal3*125 stays well inside int.
     */
    private static int computeBonus(int uVal, int uVal2, int uVal3)
    {
        int bonusA;
        // The multiply binds before the shift, so this is (bonusA*uVal)*2/5/125. Example:
        // experience 40000 gives bonusA 250. With a uVal of 100 that adds 80, so total is 330. A
        // uVal2 above 90 adds 4/5 of that (264), returning 594. With uVal2 50 or below it returns
        // 330.
        int uVal5 = ((bonusA = uVal3 * 125 / 20000) * uVal << 1) / 5 / 125;
        int total = bonusA + uVal5;
        int v7 = 0;
        if (uVal2 > 90)
        {
            v7 = (v7 + (total << 2)) / 5;
        }
        else if (uVal2 > 80)
        {
            v7 = (v7 + total * 3) / 5;
        }
        else if (uVal2 > 70)
        {
            v7 = (v7 + (total << 1)) / 5;
        }
        else if (uVal2 > 50)
        {
            v7 = (v7 + total) / 5;
        }
        return total + v7;
    }

    public final void run() {
        try {
            for (byte army = 0; army < 8; army++) {
                headerMagic[army] = 1;
            }
            // Slot 8 is cleared separately from armies 0..7. Its row of 37 matches unit ids 0..36,
            // so these arrays need at least 9 entries.
            flags[8] = 0;
            unitIds[8] = 0;
            groupCount[8] = 0;
            groupMembers[8] = new byte[37];

            parseData(readResource("/lib114.jg"), 3);
            parseData(readResource("/lib115.jg"), 1);
            String data116 = readResource("/lib116.jg");
            // Collection is requested after the third read and before its parse, so buffers from
            // the earlier reads can be reclaimed first.
            System.gc();
            parseData(data116, 2);

            // Commands 229..231 become due at turn 189 and, once due, are moved to the overflow
            // list of group 1.
            for (short commandId = 229; commandId < 232; commandId++) {
                bonus2[commandId] = 0;
                dueTurn[commandId] = 189;
                linkedIndex[commandId] = 1;
                unitAvailable[commandId] = false;
            }

            loadRecords();

            pause(1);
            view.setScreen((byte) 1);
            // handle input until the phase changes
            long timePrev = System.currentTimeMillis();
            while (true) {
                if (view.keyAction > 0) {
                    view.handleKey3();
                }
                if (phase2 > 0) {
                    break;
                }
                // Clearing after each pass means a key is handled at most once.
                view.keyAction = 0;
                long timeDelta = System.currentTimeMillis() - timePrev;
                // This keeps the menu loop to at most one pass per 100 ms. An interrupted sleep is
                // ignored and the loop simply goes on.
                if (timeDelta < 100) {
                    try {
                        synchronized (this) {
                            sleep(100 - timeDelta);
                        }
                    } catch (Exception e) {
                    }
                }
                view.repaint();
                timePrev = System.currentTimeMillis();
            }
            // Phase 1 from the menu is consumed so the turn loop can run. Any other non-zero phase
            // ends that loop at its first phase check.
            if (phase2 == 1) {
                phase2 = 0;
            }
            for (; ; ) {
                while (animStep2 <= 12) {
                    playTurns();
                    if (phase2 != 0) {
                        break;
                    }

                    battleRound = 0;
                    candidateCount = 0;
                    // every unit belongs to the player's commander
                    boolean ready = true;
                    for (byte unit = 1; unit < 37; unit++) {
                        if (unitGroup[unit] != unitIds[playerIndex]) {
                            ready = false;
                            break;
                        }
                    }
                    // The victory check runs before the defeat check, so a turn that meets both
                    // reports code 0.
                    if (ready) {
                        actionCode = 0;
                        refresh((byte) 23);
                        pumpFrames();
                        phase2 = 1;
                        break;
                    }

                    if (groupCount[playerIndex] == 0) {
                        actionCode = 1;
                        refresh((byte) 23);
                        pumpFrames();
                        phase2 = 1;
                        break;
                    }

                    animStep2++;
                    for (short unit = 1; unit < 37; unit++) {
                        // After the increment, turns 3..10 of a round give each unit 1..36 a
                        // 4-in-500 chance. Outside that window, or when nobody is picked, the
                        // fallback below gives each unit a 2-in-1000 chance.
                        if ((animStep2 > 2 && animStep2 < 11 && (requestRedraw() % 500 < 4))) {
                            candidates[candidateCount++] = (byte) (unit);
                        }
                    }
                    if (candidateCount <= 0) {
                        for (short unit = 1; unit < 37; unit++) {
                            if ((requestRedraw() % 1000) <= 1) {
                                candidates[candidateCount++] = (byte) (unit);
                            }
                        }
                    } else {
                        for (short unit = 0; unit < candidateCount; unit++) {
                            byte enemyCommanderCandidate = candidates[unit];
                            if (cellRows[enemyCommanderCandidate] < 90) {
                                attackPoints[enemyCommanderCandidate] -= proportion(attackPoints[enemyCommanderCandidate], cellRows[enemyCommanderCandidate], 90);
                                unitMorale[enemyCommanderCandidate] -= proportion(unitMorale[enemyCommanderCandidate], cellRows[enemyCommanderCandidate], 90);
                                levels[enemyCommanderCandidate] -= proportion(levels[enemyCommanderCandidate], cellRows[enemyCommanderCandidate], 90);
                            }
                            if (cellRows[enemyCommanderCandidate] < 99) {
                                bonuses2[enemyCommanderCandidate] -= proportion(bonuses2[enemyCommanderCandidate], cellRows[enemyCommanderCandidate], 99);
                                cellRange[enemyCommanderCandidate] -= proportion(cellRange[enemyCommanderCandidate], cellRows[enemyCommanderCandidate], 99);
                            }
                            if (cellRows[enemyCommanderCandidate] > 0) {
                                // This subtracts x/10+1, which never exceeds x for x of 1 or more.
                                // So a positive value can reach 0 but never goes below it, for
                                // example 45 becomes 40 and 1 becomes 0. The stats above are
                                // scaled with the value from before this drop.
                                cellRows[enemyCommanderCandidate] -= cellRows[enemyCommanderCandidate] / 10 + 1;
                            }
                        }
                        actionCode = requestRedraw() % 3 + 6;
                        refresh((byte) 19);
                        refreshState();
                        candidateCount = 0;
                    }

                    // Only fallback picks from the second draw reach this block, because the else
                    // branch above already cleared candidateCount. The first set is announced with
                    // code 6..8 and this set with code 9.
                    if (candidateCount > 0) {
                        for (short unit = 0; unit < candidateCount; unit++) {
                            byte enemyCommanderCandidate = candidates[unit];
                            if (cellRows[enemyCommanderCandidate] < 90) {
                                unitScores[enemyCommanderCandidate] = 0;
                                for (byte unit2 = 0; unit2 < memberCount[enemyCommanderCandidate]; unit2++) {
                                    attacks[groupUnits[enemyCommanderCandidate][unit2]] -= proportion(attacks[groupUnits[enemyCommanderCandidate][unit2]], cellRows[enemyCommanderCandidate], 90);
                                    unitScores[enemyCommanderCandidate] += attacks[groupUnits[enemyCommanderCandidate][unit2]];
                                }
                                attacks2[enemyCommanderCandidate] -= proportion(attacks2[enemyCommanderCandidate], cellRows[enemyCommanderCandidate], 90);
                                levels[enemyCommanderCandidate] -= proportion(levels[enemyCommanderCandidate], cellRows[enemyCommanderCandidate], 90);
                            }
                            if (cellRows[enemyCommanderCandidate] < 99) {
                                experience[enemyCommanderCandidate] -= proportion(experience[enemyCommanderCandidate], cellRows[enemyCommanderCandidate], 99);
                            }
                            if (cellRows[enemyCommanderCandidate] > 0) {
                                cellRows[enemyCommanderCandidate] -= cellRows[enemyCommanderCandidate] / 10 + 1;
                            }
                        }
                        actionCode = 9;
                        refresh((byte) 19);
                        refreshState();
                        candidateCount = 0;
                    }
                    boolean canBeWounded = false;
                    for (short unit = 1; unit < 37; unit++) {
                        if (unitGroup[unit] > 0) {
                            byte enemyCommanderCandidate = (byte) (unit);
                            if (levels[enemyCommanderCandidate] < 15) {
                                // Chance falls as levels rises. At 0 it is 20 in 100, at 14 it is
                                // 11. At 15..29 it is 10 down to 6. At 30..39 it is 2 then 1. At
                                // 40..59 it is per thousand: 2 at 40..44, 1 at 45..49, and none
                                // from 50, where the threshold reaches 1000. From 60 on, units are
                                // never picked.
                                canBeWounded = ((requestRedraw() % 100) >= (80 + ((levels[enemyCommanderCandidate] * 10) / 15)));
                            } else if (levels[enemyCommanderCandidate] < 30) {
                                canBeWounded = ((requestRedraw() % 100) >= (90 + ((levels[enemyCommanderCandidate] - 15) / 3)));
                            } else if (levels[enemyCommanderCandidate] < 40) {
                                canBeWounded = ((requestRedraw() % 100) >= (98 + ((levels[enemyCommanderCandidate] - 30) / 5)));
                            } else if (levels[enemyCommanderCandidate] < 60) {
                                canBeWounded = ((requestRedraw() % 1000) >= (998 + ((levels[enemyCommanderCandidate] - 40) / 5)));
                            } else {
                                canBeWounded = false;
                            }
                            if (canBeWounded) {
                                candidates[candidateCount++] = (byte) unit;
                            }
                        }
                    }
                    // The tier is chosen by levels before lowerFatigue lowers it. Lower tiers lose
                    // more: 100 attacks can end anywhere in 35..100 below 15, 51..100 at 15..29,
                    // and 81..100 from 30.
                    if (candidateCount > 0) {
                        for (short unit = 0; unit < candidateCount; unit++) {
                            byte enemyCommanderCandidate = candidates[unit];
                            int damageMax = 0;
                            if (levels[enemyCommanderCandidate] < 15) {
                                experience[enemyCommanderCandidate] /= 3;
                                cellRange[enemyCommanderCandidate] /= 3;
                                bonuses2[enemyCommanderCandidate] /= 3;
                                attackPoints[enemyCommanderCandidate] /= 2;
                                unitMorale[enemyCommanderCandidate] /= 2;
                                lowerFatigue(enemyCommanderCandidate);
                                attacks2[enemyCommanderCandidate] = feed(attacks2[enemyCommanderCandidate], 2, 3);
                                for (byte unit2 = 0; unit2 < memberCount[enemyCommanderCandidate]; unit2++) {
                                    attacks[groupUnits[enemyCommanderCandidate][unit2]] = feed(attacks[groupUnits[enemyCommanderCandidate][unit2]], 2, 3);
                                    damageMax += attacks[groupUnits[enemyCommanderCandidate][unit2]];
                                }
                                unitScores[enemyCommanderCandidate] = (short) damageMax;
                            } else if (levels[enemyCommanderCandidate] < 30) {
                                experience[enemyCommanderCandidate] /= 2;
                                cellRange[enemyCommanderCandidate] /= 2;
                                bonuses2[enemyCommanderCandidate] /= 2;
                                attackPoints[enemyCommanderCandidate] = (short) ((attackPoints[enemyCommanderCandidate] * 3) / 7);
                                unitMorale[enemyCommanderCandidate] = (short) ((unitMorale[enemyCommanderCandidate] * 3) / 7);
                                lowerFatigue(enemyCommanderCandidate);
                                attacks2[enemyCommanderCandidate] = feed(attacks2[enemyCommanderCandidate], 1, 2);
                                for (byte unit2 = 0; unit2 < memberCount[enemyCommanderCandidate]; unit2++) {
                                    attacks[groupUnits[enemyCommanderCandidate][unit2]] = feed(attacks[groupUnits[enemyCommanderCandidate][unit2]], 1, 2);
                                    damageMax += attacks[groupUnits[enemyCommanderCandidate][unit2]];
                                }
                                unitScores[enemyCommanderCandidate] = (short) damageMax;
                            } else {
                                experience[enemyCommanderCandidate] = (experience[enemyCommanderCandidate] << 1) / 3;
                                cellRange[enemyCommanderCandidate] = (short) (((cellRange[enemyCommanderCandidate] << 1) / 3));
                                bonuses2[enemyCommanderCandidate] = (short) (((bonuses2[enemyCommanderCandidate] << 1) / 3));
                                attackPoints[enemyCommanderCandidate] = (short) (attackPoints[enemyCommanderCandidate] / 7);
                                unitMorale[enemyCommanderCandidate] = (short) (unitMorale[enemyCommanderCandidate] / 7);
                                lowerFatigue(enemyCommanderCandidate);
                                attacks2[enemyCommanderCandidate] = feed(attacks2[enemyCommanderCandidate], 1, 5);
                                for (byte unit2 = 0; unit2 < memberCount[enemyCommanderCandidate]; unit2++) {
                                    attacks[groupUnits[enemyCommanderCandidate][unit2]] = feed(attacks[groupUnits[enemyCommanderCandidate][unit2]], 1, 5);
                                    damageMax += attacks[groupUnits[enemyCommanderCandidate][unit2]];
                                }
                                unitScores[enemyCommanderCandidate] = (short) damageMax;
                            }
                        }
                        actionCode = 13;
                        refresh((byte) 19);
                        refreshState();
                        candidateCount = 0;
                    }
                    // armies other than the player's grow each turn
                    if (mode >= 2) {
                        for (int enemyCommanderIndex = 1; enemyCommanderIndex < 8; enemyCommanderIndex++) {
                            if (flags[enemyCommanderIndex] > 0 && flags[enemyCommanderIndex] != playerIndex) {
                                for (int unit = 0; unit < groupCount[enemyCommanderIndex]; unit++) {
                                    byte enemyRandom = groupMembers[enemyCommanderIndex][unit];
                                    int stat = requestRedraw() % 4;
                                    int gain = requestRedraw() % 5 + 1;
                                    switch (stat) {
                                        case 0:
                                            cellRange[enemyRandom] += gain;
                                            if (cellRange[enemyRandom] > 999) {
                                                cellRange[enemyRandom] = 999;
                                            }
                                            break;
                                        case 1:
                                            bonuses2[enemyRandom] += gain;
                                            if (bonuses2[enemyRandom] > 999) {
                                                bonuses2[enemyRandom] = 999;
                                            }
                                            break;
                                        case 2:
                                            experience[enemyRandom] += gain * 500;
                                            if (experience[enemyRandom] > 990000) {
                                                experience[enemyRandom] = 990000;
                                            }
                                            break;
                                        case 3:
                                            // Gains of 1..5 become 1..3 here. Since byte holds up
                                            // to 127, 99+3 can't wrap before the cap check.
                                            cellRows[enemyRandom] += gain / 2 + 1;
                                            if (cellRows[enemyRandom] > 99) {
                                                cellRows[enemyRandom] = 99;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // This growth stops once levels reaches 60, so from this
                                    // source levels tops out at 60. That lines up with the wound
                                    // check, which never picks 60 and above.
                                    int uVal = requestRedraw();
                                    if (levels[enemyRandom] < 30) {
                                        levels[enemyRandom] += (uVal % 4) + 2;
                                    } else if (levels[enemyRandom] < 40) {
                                        levels[enemyRandom] += (uVal % 2) + 1;
                                    } else if (levels[enemyRandom] < 60) {
                                        levels[enemyRandom] += uVal % 2;
                                    }
                                }
                            }
                        }
                    }
                    if (animStep2 == 4) {
                        for (byte unit = 1; unit < 37; unit++) {
                            int addHp;
                            // The sum is built in int so the 9999 cap is applied before narrowing
                            // to short. These checks fire once per round, since animStep2 passes
                            // through 4 and 10 exactly once.
                            if ((addHp = attackPoints[unit] + computeBonus(bonuses2[unit], levels[unit], experience[unit]))
                                    > 9999) {
                                attackPoints[unit] = 9999;
                            } else {
                                attackPoints[unit] = (short) (addHp);
                            }
                        }
                        actionCode = 10;
                        refresh((byte) 19);
                        refreshState();
                    } else if (animStep2 == 10) {
                        for (byte unit = 1; unit < 37; unit++) {
                            int addHp;
                            if ((addHp = unitMorale[unit] + computeBonus(cellRange[unit], levels[unit], experience[unit]))
                                    > 9999) {
                                unitMorale[unit] = 9999;
                            } else {
                                unitMorale[unit] = (short) (addHp);
                            }
                        }
                        actionCode = 11;
                        refresh((byte) 19);
                        refreshState();
                    }
                    for (short unit = 1; unit < 232; unit++) {
                        if (energy[unit] < maxEnergy[unit]) {
                            // Refill is a tenth of the maximum, so a maxEnergy below 10 gives 0
                            // and never refills. Values set to 99 elsewhere reach at most 98+9,
                            // which still fits in a byte before the cap.
                            energy[unit] += (maxEnergy[unit] / 10);
                            if (energy[unit] > maxEnergy[unit]) {
                                energy[unit] = maxEnergy[unit];
                            }
                        }
                    }
                    for (short allyIndex = (short) (allyCount - 1); allyIndex >= 0; allyIndex--) {
                        handKinds[allyIndex]--;
                        // Each entry counts down once per round. On reaching 0 it is announced
                        // only when its group is in 1..7, and it is removed either way.
                        if (handKinds[allyIndex] <= 0) {
                            for (byte enemyCommanderCandidate = 1; enemyCommanderCandidate <= 7; enemyCommanderCandidate++) {
                                if (enemyCommanderCandidate == allyGroups[allyIndex]) {
                                    actionCode = 14;
                                    targetSlot = enemyCommanderCandidate;
                                    refresh((byte) 19);
                                    refreshState();
                                    break;
                                }
                            }
                            // allynum decrements
                            allyGroups[allyIndex] = allyGroups[allyCount];
                            handKinds[allyIndex] = handKinds[allyCount];
                            allyCount--;
                        }
                    }
                    // From turn 210 on, these are random per-turn checks. Each applies only while
                    // the player commands that group and the literal member id is present.
                    if (gameSeed >= 210) {
                        if ((requestRedraw() % 100) < 2 && unitIds[playerIndex] == unitGroup[14]) {
                            for (int enemyCommanderCandidate = 0; enemyCommanderCandidate < memberCount[14]; enemyCommanderCandidate++)
                            {
                                short unit;
                                if ((unit = groupUnits[14][enemyCommanderCandidate]) == 55)
                                {
                                    animFrames[unit] = 99;
                                    dexterity[unit] = 99;
                                    actionPoints3[unit] = 99;
                                    maxEnergy[unit] = 99;
                                }
                            }
                        }

                        if ((requestRedraw() % 100) < 3 && unitIds[playerIndex] == unitGroup[2]) {
                            for (int enemyCommanderCandidate = 0; enemyCommanderCandidate < memberCount[2]; enemyCommanderCandidate++) {
                                short unit;
                                if ((unit = groupUnits[2][enemyCommanderCandidate]) == 193) {
                                    animFrames[unit] = 99;
                                    dexterity[unit] = 99;
                                    actionPoints3[unit] = 99;
                                    maxEnergy[unit] = 99;
                                }
                            }
                        }
                    }
                    for (short army = 0; army < 8; army++) {
                        headerMagic[army] = 1;
                    }
                }
                if (phase2 != 0) {
                    break;
                }
                // start the next round
                animStep2 = 1;
                gameSeed++;
                short seednow1 = gameSeed;

                // Commands whose dueTurn equals the new gameSeed lose their attacks. When
                // linkedIndex is above 0, they are also appended to that group's overflow list.
                for (short commandId = 1; commandId < 232; commandId++) {
                    if (dueTurn[commandId] == seednow1) {
                        attacks[commandId] = 0;
                        if (linkedIndex[commandId] > 0) {
                            byte enemyRundom = linkedIndex[commandId];
                            attackTargets[enemyRundom] = appendShort(attackTargets[enemyRundom], overflowCounts[enemyRundom], commandId);
                            overflowCounts[enemyRundom]++;
                        }
                    }
                }
                byte enemyCommanderCandidate;
                // The three event arrays are parallel and must all keep 26 entries to match this
                // bound. eventTurns is non-decreasing, so several events can fire on one turn.
                for (byte event = 0; event < 26; event++) {
                    enemyCommanderCandidate = 0;

                    if (eventTurns[event] == gameSeed) {
                        short event2 = eventIds2[event];
                        short target = 0;
                        // The search stops at the first group from 1 to 36 whose members include
                        // the target. An event whose target sits in no group is skipped.
                        for (byte unit = 1; unit < 37; unit++) {
                            for (byte unit2 = 0; unit2 < memberCount[unit]; unit2++) {
                                if (groupUnits[unit][unit2] == eventTargets[event]) {
                                    target = eventTargets[event];
                                    enemyCommanderCandidate = unit;
                                    break;
                                }
                            }
                            if (enemyCommanderCandidate > 0) {
                                break;
                            }
                        }
                        if (enemyCommanderCandidate == 0) {
                            continue;
                        }
                        // Groups hold at most 10 members, so each groupUnits row needs at least 10
                        // slots. Any further arrival goes to the overflow list instead, and is
                        // announced only when the first branch is taken and the group's unitGroup
                        // equals the player's id.
                        if (memberCount[enemyCommanderCandidate] < 10) {
                            groupUnits[enemyCommanderCandidate][memberCount[enemyCommanderCandidate]++] = event2;
                            if (unitGroup[enemyCommanderCandidate] == unitIds[playerIndex]) {
                                actionCode = 12;
                                currentTarget = event2;
                                enemyIndex = target;
                                refresh((byte) 19);
                                refreshState();
                            }
                        } else {
                            attackTargets[enemyCommanderCandidate] = appendShort(attackTargets[enemyCommanderCandidate], overflowCounts[enemyCommanderCandidate], event2);
                            overflowCounts[enemyCommanderCandidate]++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends run() and with it the thread.
            e.toString();
        }
    }

    // reads a UTF-8 resource of at most 12000 bytes; null on failure
    private String readResource(String fileName) {
        // Only the bytes from this single read call are decoded. A missing or empty resource
        // throws inside the try, which leaves fileData null.
        byte[] i = new byte[12000];
        int l;
        String fileData = null;
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/" + fileName);
            l = inputStream.read(i, 0, 12000);
            inputStream.close();
            fileData = new String(i, 0, l, "UTF-8");
        } catch (Exception e) {
        }
        return fileData;
    }
}
