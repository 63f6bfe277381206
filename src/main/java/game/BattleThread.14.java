package game;

public final class BattleThread extends Thread
{

    private void chooseLeader(byte groupIdx, short members[], byte memberCnt)
    {
        if(mode == 1)
        {
            leaders[groupIdx] = members[0];
            return;
        }
        if(mode == 2)
        {
            byte leaderIdx = 0;
            short p = members[0];
            for(byte i = 1; i < memberCnt; i++)
                if(eventIds[p] < eventIds[members[i]])
                {
                    p = members[i];
                    leaderIdx = i;
                }

            leaders[groupIdx] = p;
            // Moves the leader to the front and shifts the members before it up by one, keeping
            // their order.
            for(byte i = leaderIdx; i > 0; i--)
                members[i] = members[i - 1];

            members[0] = p;
            return;
        }
        // Prefer the strongest member whose event id is at least 70, else the one with the highest event id
        byte leaderIdx = 0;
        int highestFoeAbilities = 0;
        short p = 0;
        for(byte i = 0; i < memberCnt; i++)
            if(eventIds[members[i]] >= 70 && highestFoeAbilities < animFrames[members[i]] + actionPoints3[members[i]])
            {
                highestFoeAbilities = animFrames[members[i]] + actionPoints3[members[i]];
                p = members[i];
                leaderIdx = i;
            }

        if(highestFoeAbilities == 0)
        {
            leaderIdx = 0;
            p = members[0];
            for(byte i = 1; i < memberCnt; i++)
                if(eventIds[p] < eventIds[members[i]])
                {
                    p = members[i];
                    leaderIdx = i;
                }

        }
        leaders[groupIdx] = p;
        for(byte i = leaderIdx; i > 0; i--)
            members[i] = members[i - 1];

        members[0] = p;
    }

    /**
     * Values are truncated by integer division. For 1000: level 96 gives 2000, 92 gives 1800, 87
     * gives 1500, 60 gives 1200, and 50 or below leaves 1000.
     */
    private static int scaleByLevel(byte level, int value)
    {
        if(level > 95)
            value <<= 1;
        else if(level > 90)
            value = value * 18 / 10;
        else if(level > 85)
            value = value * 15 / 10;
        else if(level > 50)
            value = value * 12 / 10;
        return value;
    }

    private void rollCooldown(short bIdx, int cap)
    {
        // Attacks can only be lowered. The roll lies in 0..300 above a floor of min(attacks, cap)
        // - 300, clamped at 0. For attacks 500 and cap 400 the floor is 100, so the result is
        // 100..400.
        if(attacks[bIdx] > 0)
        {
            if(attacks[bIdx] < cap)
                cap = attacks[bIdx];
            int floor;
            if((floor = cap - 300) < 0)
                floor = 0;
            int rolled;
            if((rolled = requestRedraw() % 301 + floor) < attacks[bIdx])
                attacks[bIdx] = (short)rolled;
        }
        if(energy[bIdx] > 0)
            energy[bIdx] = (byte)(requestRedraw() % energy[bIdx] + 1);
    }

    /**
     * Expects at least one target, because targets[i] is read after the loop even when it does not
     * run. Each earlier target takes part of the remaining count, so the shares add up to the
     * starting count.
     */
    private void spreadDamage(short targets[], byte targetCount, short partCount)
    {
        byte i;
        for(i = 0; i < targetCount - 1; i++)
        {
            short bonus;
            if(partCount <= 0)
                partCount = 0;
            else
            {
                bonus = (short)(requestRedraw() % partCount);
                short share = (short)(partCount - bonus);
                partCount = share;
                bonuses[targets[i]] += bonus;
                loadAvatar(targets[i]);
            }
        }
        // The last target receives whatever is left
        bonuses[targets[i]] += partCount;
        loadAvatar(targets[i]);
    }

    private void queueTarget(short attackerIdx)
    {
        randomizeMood(attackerIdx);
        // The mode 2 boost comes first, so 5 becomes 35 and then 50.
        if(mode == 2 && eventIds[attackerIdx] < 70)
            eventIds[attackerIdx] += 30;
        if(eventIds[attackerIdx] < 40)
            eventIds[attackerIdx] += 15;
        // No bounds check here; callers only queue while the group holds fewer than ten members.
        groupUnits[targetUnit][memberCount[targetUnit]] = attackerIdx;
        memberCount[targetUnit]++;
    }

    private byte joinGroup(short candidate, byte candidates[], byte candidateCount, byte targetGroup, short attackGroup)
    {
        // An unowned group is claimed for the attacker. The candidate becomes its only member and
        // leader, and the score restarts from that unit's attacks.
        if(unitGroup[targetGroup] == 0)
        {
            byte groupIdx = findGroupIndex(attackGroup);
            groupMembers[groupIdx][groupCount[groupIdx]] = targetGroup;
            groupCount[groupIdx]++;
            unitGroup[targetGroup] = unitIds[groupIdx];
            leaders[targetGroup] = candidate;
            memberCount[targetGroup] = 1;
            groupUnits[targetGroup][0] = candidate;
            unitScores[targetGroup] = attacks[candidate];
            return candidateCount;
        }
        // The attacking group's own unit goes in front and leads.
        if(candidate == attackGroup)
        {
            for(int i = memberCount[targetGroup]; i > 0; i--)
                groupUnits[targetGroup][i] = groupUnits[targetGroup][i - 1];

            groupUnits[targetGroup][0] = candidate;
            leaders[targetGroup] = candidate;
        } else
        {
            groupUnits[targetGroup][memberCount[targetGroup]] = candidate;
        }
        memberCount[targetGroup]++;
        unitScores[targetGroup] += attacks[candidate];
        // A full group is removed from the candidate list
        if(memberCount[targetGroup] == 10 && --candidateCount != 0)
        {
            for(byte i = 0; i < candidateCount; i++)
                if(candidates[i] == targetGroup)
                {
                    candidates[i] = candidates[candidateCount];
                    return candidateCount;
                }

            return candidateCount;
        } else
        {
            return candidateCount;
        }
    }

    private void addBonus(byte groupIndex, int morale, int attackPts)
    {
        attackPoints[groupIndex] += attackPts;
        unitMorale[groupIndex] += morale;
        // Only an upper clamp is applied; the sums are kept within short range.
        if(attackPoints[groupIndex] > 9999)
            attackPoints[groupIndex] = 9999;
        if(unitMorale[groupIndex] > 9999)
            unitMorale[groupIndex] = 9999;
    }

    private boolean selectTargets(short targetList[], byte targetCnt, short attackGroup, int morale, int totalScore)
    {
        boolean isSplit = false;
        byte chosenGroupId = 0;
        byte avail[] = new byte[adjacencyCounts[targetUnit]];
        int reviveLeader = 0;
        byte availCnt = 0;
        for(int k = 0; k < adjacencyCounts[targetUnit]; k++)
        {
            byte neighbourGroupId;
            // By operator precedence an unowned neighbour is always available, whatever its member
            // count; one owned by the attacking group is available only below ten members.
            if(unitGroup[neighbourGroupId = adjacency[targetUnit][k]] == 0 || unitGroup[neighbourGroupId] == attackGroup && memberCount[neighbourGroupId] < 10)
            {
                avail[availCnt] = avail[availCnt] = neighbourGroupId;
                availCnt++;
            }
        }

        for(int j = 0; j < targetCnt; j++)
            if(availCnt == 0)
            {
                if(j == 0)
                {
                    reviveLeader = 1;
                    if(targetList[j] == attackGroup)
                    {
                        isSplit = true;
                        continue;
                    }
                }
                if(memberCount[targetUnit] == 10)
                {
                    attackTargets[targetUnit] = appendShort(attackTargets[targetUnit], overflowCounts[targetUnit], targetList[j]);
                    overflowCounts[targetUnit]++;
                } else
                {
                    queueTarget(targetList[j]);
                }
            } else
            if(memberCount[targetUnit] == 10)
            {
                byte picked = pickTarget(attackGroup, avail, availCnt, targetUnit);
                if(j == 0)
                    chosenGroupId = picked;
                availCnt = joinGroup(targetList[j], avail, availCnt, picked, attackGroup);
            } else
            {
                boolean revive;
                if(energy[targetList[j]] <= 35 && attacks[targetList[j]] <= 150)
                {
                    // The roll passes when requestRedraw() % 100 is at most the chance, so each
                    // threshold lets through one more outcome than its number. Only units with
                    // energy up to 35 and attacks up to 150 get the roll at all.
                    int reviveChance = animFrames[targetList[j]] >= 95 || animFrames[targetList[j]] >= 95 ? 10 : animFrames[targetList[j]] >= 90 || animFrames[targetList[j]] >= 90 ? 20 : animFrames[targetList[j]] >= 80 || animFrames[targetList[j]] >= 80 ? 40 : 80;
                    revive = requestRedraw() % 100 <= reviveChance;
                } else
                {
                    revive = false;
                }
                if(revive)
                {
                    if(j == 0)
                    {
                        if(targetList[j] == attackGroup)
                        {
                            chosenGroupId = pickTarget(attackGroup, avail, availCnt, targetUnit);
                            availCnt = joinGroup(targetList[j], avail, availCnt, chosenGroupId = chosenGroupId = chosenGroupId, attackGroup);
                            continue;
                        }
                        reviveLeader = 1;
                    }
                    queueTarget(targetList[j]);
                } else
                {
                    byte picked = pickTarget(attackGroup, avail, availCnt, targetUnit);
                    if(j == 0)
                        chosenGroupId = picked;
                    availCnt = joinGroup(targetList[j], avail, availCnt, picked, attackGroup);
                }
            }

        // The bonus follows the first target: it goes to targetUnit if that target stayed, else to
        // the group picked for it.
        if(reviveLeader > 0)
            addBonus(targetUnit, morale, totalScore);
        else
            addBonus(chosenGroupId, morale, totalScore);
        return isSplit;
    }

    private void reassignUnit(short targetList[], byte targetCnt, int morale, int totalScore)
    {
        byte oldMemberCnt = memberCount[targetUnit];
        short oldGroupId = unitGroup[targetUnit];
        byte oldGroupIdx = findGroupIndex(oldGroupId);
        // The old members and totals are copied out first because the lines below overwrite this
        // unit's member list, points and morale.
        short oldMembers[] = new short[10];
        byte oldGroupMemberCnt = oldMemberCnt;
        for(int j = 0; j < oldGroupMemberCnt; j++)
            oldMembers[j] = groupUnits[targetUnit][j];

        byte attackerGroupIdx = findGroupIndex(unitGroup[activeUnit]);
        byte defenderGroupIdx = findGroupIndex(unitGroup[targetUnit]);
        groupMembers[attackerGroupIdx][groupCount[attackerGroupIdx]] = targetUnit;
        groupCount[attackerGroupIdx]++;
        // The count is lowered before the search, so the entry being removed is swapped with the
        // old last entry at index groupCount.
        groupCount[defenderGroupIdx]--;
        if(groupCount[defenderGroupIdx] > 0)
        {
            int defenderGroupMemberIdx = 0;
            while(defenderGroupMemberIdx <= groupCount[defenderGroupIdx] && groupMembers[defenderGroupIdx][defenderGroupMemberIdx] != targetUnit)
                defenderGroupMemberIdx++;
            groupMembers[defenderGroupIdx][defenderGroupMemberIdx] = groupMembers[defenderGroupIdx][groupCount[defenderGroupIdx]];
        }
        for(int i = 0; i < targetCnt; i++)
            groupUnits[targetUnit][i] = targetList[i];

        memberCount[targetUnit] = targetCnt;
        unitGroup[targetUnit] = unitGroup[activeUnit];
        leaders[targetUnit] = targetList[0];
        short savedAttackPts = attackPoints[targetUnit];
        attackPoints[targetUnit] = (short)totalScore;
        short savedTotalScore = savedAttackPts;
        short savedMorale = unitMorale[targetUnit];
        unitMorale[targetUnit] = (short)morale;
        // Old members are handed out again under their former group id with that group's old
        // morale and points.
        if(selectTargets(oldMembers, oldGroupMemberCnt, oldGroupId, savedMorale, savedTotalScore))
            if(groupCount[oldGroupIdx] > 0)
                pickTarget(oldGroupIdx);
            else
                flags[oldGroupIdx] = 0;
        if(flags[oldGroupIdx] > 0)
            splitFrontier(flags[oldGroupIdx]);
    }

    private int rateUnit(short unitIdx)
    {
        // Example: frames 80, points 70, attacks 50 give 150 * 200 = 30000. Scaling by 80 gives
        // 36000, then by 70 gives 43200.
        int score = (animFrames[unitIdx] + actionPoints3[unitIdx]) * (attacks[unitIdx] + 150);
        score = scaleByLevel(animFrames[unitIdx], score);
        score = scaleByLevel(actionPoints3[unitIdx], score);
        return score;
    }

    private int sumRatings(short unitIndices[], int count)
    {
        int totalScore = 0;
        for(int idx = 0; idx < count; idx++)
            totalScore += rateUnit(unitIndices[idx]);

        return totalScore;
    }

    // Repaints the view about every 100 ms until a key action is set
    private void refreshLoop()
    {
        long l = System.currentTimeMillis();
        for(; view.keyAction == 0; l = System.currentTimeMillis())
        {
            long l1 = System.currentTimeMillis() - l;
            if(l1 < 100L)
                try
                {
                    synchronized(this)
                    {
                        // Sleeps for what is left of 100 ms. An interrupt is ignored and the key
                        // check simply repeats.
                        Thread.sleep(100L - l1);
                    }
                }
                catch(Exception exception) { }
            view.repaint();
        }

    }

    public byte flags[];
    public short unitIds[];
    public byte groupCount[];
    public byte groupMembers[][];
    public byte unitFlags[];
    public short unitGroup[];
    public short leaders[];
    public byte levels[];
    public short attackPoints[];
    public short unitMorale[];
    public short cellRange[];
    public byte memberCount[];
    public byte overflowCounts[];
    public byte altCount[];
    public short unitScores[];
    public byte flags2[];
    /**
     * Each row holds at most ten units; memberCount gives the length used.
     */
    public short groupUnits[][];
    public short attackTargets[][];
    public short attacks[];
    public byte energy[];
    public byte actionPoints3[];
    public byte animFrames[];
    public byte eventIds[];
    public short bonuses[];
    public byte skillTable[][];
    public byte mode;
    public BattleCanvas view;
    public byte activeUnit;
    public byte targetUnit;
    public byte adjacency2[][];
}
