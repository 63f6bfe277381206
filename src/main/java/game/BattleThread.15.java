package game;

public final class BattleThread extends Thread
{

    private void planTurn(int budget) {
        // 决策核心：根据战斗模式选择分组与移动策略
        short[] picked = this.baseTargets;
        byte pickedCount;
        // break selection leaves with pickedCount already set. Every path must set it before
        // reaching selectedCount2.
        selection:
        {
            if (mode == 1) {
                // Draw random units until their strength reaches a random threshold.
                byte[] available = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                byte remaining = memberCount[activeUnit];
                int strength = -1 * unitScores[targetUnit];
                byte count = 0;
                int slot = 0;
                int range = budget;
                range += 3;
                int threshold = requestRedraw() % range;
                threshold -= 2;
                // With budget 2, the range is 5 and the threshold is -2..2, so the limit is
                // -2000..2000. Strength starts at minus the target's score, so the drawn attack
                // must beat that score by the limit.
                int limit = threshold * 1000;
                // Stopping at one remaining member always leaves a unit behind. With fewer than
                // two members, nothing is picked and the count is 0.
                while (remaining > 1) {
                    int seen = 0;
                    int pick = requestRedraw() % remaining + 1;
                    // This walks cyclically from the last slot used, counting only still-available
                    // slots, until it reaches the pick-th one. Wrapping uses the starting member
                    // count because memberCount is only written back after the loop.
                    while ((seen += available[slot]) != pick) {
                        slot++;
                        if (slot == memberCount[activeUnit]) {
                            slot = 0;
                        }
                    }
                    picked[count] = groupUnits[activeUnit][slot];
                    groupUnits[activeUnit][slot] = 0;
                    strength += attacks[picked[count]];
                    count++;
                    available[slot] = 0;
                    remaining--;
                    if (strength >= limit) {
                        break;
                    }
                }
                memberCount[activeUnit] = remaining;
                collapseList(activeUnit, groupUnits[activeUnit], (int) remaining);
                chooseLeader(activeUnit, groupUnits[activeUnit], remaining);

                // The group's own leader, if chosen, goes first.
                for (int index = 0; index < count; index++) {
                    if (picked[index] == unitGroup[activeUnit]) {
                        short swap = picked[0];
                        picked[0] = picked[index];
                        picked[index] = swap;
                        break;
                    }
                }
                pickedCount = count;
            } else if (mode == 2) {
                // Like mode 1, but every unit also counts 200 and the threshold does not shift.
                byte[] available = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                byte remaining = memberCount[activeUnit];
                int strength = -1 * (unitScores[targetUnit] + memberCount[targetUnit] * 200);
                byte count = 0;
                int slot = 0;
                // The precedence is (requestRedraw() % budget) * 1000, so budget must be non-zero.
                // Mode 1 needs budget+3 non-zero.
                int limit = requestRedraw() % budget * 1000;
                while (remaining > 1) {
                    int seen = 0;
                    int pick = requestRedraw() % remaining + 1;
                    while ((seen += available[slot]) != pick) {
                        slot++;
                        if (slot == memberCount[activeUnit]) {
                            slot = 0;
                        }
                    }
                    picked[count] = groupUnits[activeUnit][slot];
                    groupUnits[activeUnit][slot] = 0;
                    strength += attacks[picked[count]];
                    strength += 200;
                    count++;
                    available[slot] = 0;
                    remaining--;
                    if (strength >= limit) {
                        break;
                    }
                }
                memberCount[activeUnit] = remaining;
                refreshRegion(activeUnit);

                // The leader goes first; without one, the highest ranked unit does.
                short best = picked[0];
                byte bestRank = -1;
                byte bestIndex = 0;
                byte index = 0;
                // The leader, if found, is swapped to the front at once. Otherwise the unit with
                // the highest animFrames value is moved there, and ties keep the earliest.
                // Starting bestRank at -1 lets any non-negative value win.
                while (true) {
                    if (index >= count) {
                        picked[bestIndex] = picked[0];
                        picked[0] = best;
                        break;
                    }
                    if (picked[index] == unitGroup[activeUnit]) {
                        short swap = picked[0];
                        picked[0] = picked[index];
                        picked[index] = swap;
                        break;
                    }
                    if (animFrames[picked[index]] > bestRank) {
                        best = picked[index];
                        bestIndex = index;
                        bestRank = animFrames[best];
                    }
                    index++;
                }
                pickedCount = count;
            } else {
                // 基于 classifyGenerals 的启发式：按评分预算依次派出单位
                byte[] middle = new byte[memberCount[activeUnit]];
                byte[] first = new byte[memberCount[activeUnit]];
                byte[] last = new byte[memberCount[activeUnit]];
                byte count = 0;
                int defense = 0;
                byte[] sizes;
                byte firstCount = (sizes = classifyGenerals(activeUnit, first, middle, last))[0];
                byte middleCount = sizes[1];
                byte lastCount = sizes[2];

                // Neutral target whose neighbours all belong to the active unit: send a single unit.
                if (unitGroup[targetUnit] == 0) {
                    byte n;
                    for (n = 0; n < adjacencyCounts[targetUnit] && unitGroup[adjacency[targetUnit][n]] == activeUnit; n++) {
                    }
                    if (n == adjacencyCounts[targetUnit]) {
                        if (lastCount > 0) {
                            picked[0] = groupUnits[activeUnit][last[lastCount - 1]];
                            groupUnits[activeUnit][last[lastCount - 1]] = 0;
                        } else if (middleCount > 0) {
                            picked[0] = groupUnits[activeUnit][middle[middleCount - 1]];
                            groupUnits[activeUnit][middle[middleCount - 1]] = 0;
                        } else {
                            picked[0] = groupUnits[activeUnit][first[firstCount - 1]];
                            groupUnits[activeUnit][first[firstCount - 1]] = 0;
                        }
                        memberCount[activeUnit]--;
                        refreshRegion(activeUnit);
                        pickedCount = 1;
                        break selection;
                    }
                }

                // 计算与活动单位相邻的异方格子数量
                int foreignNeighbours = 0;
                for (byte n = 0; n < adjacencyCounts[activeUnit]; n++) {
                    if (unitGroup[adjacency[activeUnit][n]] != activeUnit) {
                        foreignNeighbours++;
                    }
                }

                if (foreignNeighbours != 1) {
                    if (unitGroup[targetUnit] > 0) {
                        int rating = sumRatings(groupUnits[targetUnit], (int) memberCount[targetUnit]);
                        // Defense is the members' summed rating plus a level-scaled bonus taken
                        // from the first member only. scoreMove uses the same formula.
                        int bonus = actionPoints3[groupUnits[targetUnit][0]] * attacks[groupUnits[targetUnit][0]] * 3 / 2;
                        defense = rating + scaleByLevel(actionPoints3[groupUnits[targetUnit][0]], bonus);
                    }
                    int remainingBudget = defense + budget;
                    byte firstIndex = 0;
                    int middleIndex = 0;
                    while (true) {
                        // Picks stop one short of the member count so the active cell always keeps
                        // a unit. Each pick subtracts its rating from the defense-plus-budget
                        // total.
                        if (count < memberCount[activeUnit] - 1) {
                            if (firstIndex < firstCount) {
                                picked[count] = groupUnits[activeUnit][first[firstIndex]];
                                groupUnits[activeUnit][first[firstIndex]] = 0;
                                int rating = rateUnit(picked[count]);
                                count++;
                                if (firstIndex == 0) {
                                    firstIndex += 2;
                                } else {
                                    firstIndex++;
                                }
                                if ((remainingBudget -= rating) <= 0 || count >= memberCount[activeUnit] - 1) {
                                    memberCount[activeUnit] -= count;
                                    refreshRegion(activeUnit);
                                    pickLeader(picked, count);
                                    pickedCount = count;
                                    break selection;
                                }
                            }
                            if (middleIndex < middleCount) {
                                picked[count] = groupUnits[activeUnit][middle[middleIndex]];
                                groupUnits[activeUnit][middle[middleIndex]] = 0;
                                int rating = rateUnit(picked[count]);
                                if (middleIndex == 0) {
                                    middleIndex += 2;
                                } else {
                                    middleIndex++;
                                }
                                if ((remainingBudget -= rating) <= 0) {
                                    break;
                                }
                            }
                            if (firstIndex != firstCount || middleIndex != middleCount) {
                                continue;
                            }
                        }
                        byte lastIndex = 0;
                        while (count < memberCount[activeUnit] - 1 && lastIndex < lastCount) {
                            picked[count] = groupUnits[activeUnit][last[lastIndex]];
                            groupUnits[activeUnit][last[lastIndex]] = 0;
                            int rating = rateUnit(picked[count]);
                            count++;
                            lastIndex++;
                            if ((remainingBudget -= rating) <= 0) {
                                break;
                            }
                        }
                        break;
                    }
                    memberCount[activeUnit] -= count;
                    refreshRegion(activeUnit);
                    pickLeader(picked, count);
                    pickedCount = count;
                } else {
                    // Only one foreign neighbour: send everything but one unit.
                    byte keep;
                    // The kept slot is chosen by the same last, middle, first preference as the
                    // single-unit case.
                    if (lastCount > 0) {
                        keep = last[lastCount - 1];
                    } else if (middleCount > 0) {
                        keep = middle[middleCount - 1];
                    } else {
                        keep = first[firstCount - 1];
                    }
                    for (byte n = 0; n < memberCount[activeUnit]; n++) {
                        if (n != keep) {
                            picked[count++] = groupUnits[activeUnit][n];
                            groupUnits[activeUnit][n] = 0;
                        }
                    }
                    memberCount[activeUnit] -= count;
                    refreshRegion(activeUnit);
                    pickLeader(picked, count);
                    pickedCount = count;
                }
            }
        }
        this.selectedCount2 = pickedCount;

        short[] chosen = this.baseTargets;
        byte chosenCount = this.selectedCount2;
        int troops = (sumCosts(chosen, chosenCount) << 2) / 1000 + 1;
        int moraleLoss;
        // The base loss is troops*30 plus a random amount below that. With sumCosts 500, troops is
        // 2000/1000+1 = 3, giving 90..179. It is then clamped: never under half the morale, and
        // cut to two thirds of it if it would reach the full morale. With morale 200, that gives
        // 100 and 133.
        if ((moraleLoss = requestRedraw() % (troops * 30) + troops * 30) < unitMorale[activeUnit] / 2) {
            moraleLoss = unitMorale[activeUnit] / 2;
        } else if (moraleLoss >= unitMorale[activeUnit]) {
            moraleLoss = (unitMorale[activeUnit] << 1) / 3;
        }
        int pointsLoss;
        if (attackPoints[activeUnit] < 2) {
            pointsLoss = 0;
        } else {
            // The guard keeps the modulus at least 1, so the loss is always below half the points.
            pointsLoss = requestRedraw() % (attackPoints[activeUnit] / 2);
        }
        attackPoints[activeUnit] -= pointsLoss;
        unitMorale[activeUnit] -= moraleLoss;
        System.gc();

        // The player's own cell is only prepared here. Losses go into baseAttack and baseDefense,
        // and the early return skips the score recount and the pause below.
        if (unitGroup[targetUnit] == unitIds[playerIndex]) {
            actionCode = 1;
            refresh((byte) 19);
            refreshLoop();
            baseAttack = (short) pointsLoss;
            baseDefense = (short) moraleLoss;
            phase2 = 3;
            return;
        }

        if (unitGroup[targetUnit] == 0) {
            // The neutral target joins the active group.
            actionCode = 2;
            refresh((byte) 19);
            refreshState();
            short[] moved = this.baseTargets;
            byte movedCount = this.selectedCount2;
            groupMembers[activeGroup][groupCount[activeGroup]] = targetUnit;
            groupCount[activeGroup]++;
            for (int n = 0; n < movedCount; n++) {
                groupUnits[targetUnit][n] = moved[n];
            }
            memberCount[targetUnit] = movedCount;
            unitGroup[targetUnit] = unitGroup[activeUnit];
            // The target adopts the first moved unit as its leader. This is why each selection
            // branch reorders its picks before this point.
            leaders[targetUnit] = moved[0];
        } else {
            short defender = unitGroup[targetUnit];
            byte defenderIndex = findGroupIndex(defender);
            actionCode = 1;
            refresh((byte) 19);
            refreshState();
            short[] attackers = this.baseTargets;
            byte attackerCount = this.selectedCount2;
            int attackRating = sumRatings(attackers, (int) attackerCount);
            int defenseRating = sumRatings(groupUnits[targetUnit], (int) memberCount[targetUnit]);
            int bonus = actionPoints3[groupUnits[targetUnit][0]] * attacks[groupUnits[targetUnit][0]] * 3 / 2;
            defenseRating += scaleByLevel(actionPoints3[groupUnits[targetUnit][0]], bonus);
            int difference;
            int ratio;
            // The stronger rating is divided by the weaker one and scaled by 300, so equal ratings
            // give 300 and a 3:1 edge gives 900. The cap of 1000 is reached at about 3.3:1. This
            // relies on the weaker rating being non-zero.
            if ((difference = attackRating - defenseRating) > 0) {
                ratio = attackRating * 300 / defenseRating;
            } else {
                ratio = defenseRating * 300 / attackRating;
            }
            if (ratio > 1000) {
                ratio = 1000;
            }

            int lossRate;
            // A more lopsided fight gives a lower loss rate: above 600 it is 6..10, above 450 it
            // is 11..20, otherwise 21..30 (per mille of four times the cost).
            if (ratio > 600) {
                lossRate = requestRedraw() % 5 + 6;
            } else if (ratio > 450) {
                lossRate = requestRedraw() % 10 + 11;
            } else {
                lossRate = requestRedraw() % 10 + 21;
            }
            unitMorale[targetUnit] -= (unitScores[targetUnit] << 2) * lossRate / 1000;
            int remainingMorale;
            // The attacker keeps what is left of its morale loss after its own cost-based share,
            // floored at 0, and passes it on with pointsLoss.
            if ((remainingMorale = moraleLoss - (sumCosts(attackers, attackerCount) << 2) * lossRate / 1000) < 0) {
                remainingMorale = 0;
            }

            boolean attackerWon;
            // Defender morale below zero is a win for the attacker whatever the ratings. Otherwise
            // a non-positive rating difference means the defender holds.
            if (unitMorale[targetUnit] < 0) {
                unitMorale[targetUnit] = 0;
                short attackerCost = sumCosts(attackers, attackerCount);
                short defenderCost = sumCosts(groupUnits[targetUnit], memberCount[targetUnit]);
                for (int n = 0; n < memberCount[targetUnit]; n++) {
                    rollCooldown(groupUnits[targetUnit][n], 1000);
                }
                for (int n = 0; n < attackerCount; n++) {
                    rollCooldown(attackers[n], 1000);
                }
                // Each side takes damage equal to the cost the other side lost. The defenders'
                // drop in summed cost across their rollCooldown calls goes to the attackers first.
                // The attackers' drop, measured after that damage, then goes to the defenders, so
                // these calls must stay in this order.
                spreadDamage(attackers, attackerCount, (short) (defenderCost - sumCosts(groupUnits[targetUnit], memberCount[targetUnit])));
                short attackerCostAfter = sumCosts(attackers, attackerCount);
                spreadDamage(groupUnits[targetUnit], memberCount[targetUnit], (short) (attackerCost - attackerCostAfter));
                reassignUnit(attackers, attackerCount, remainingMorale, pointsLoss);
                attackerWon = true;
            } else if (difference <= 0) {
                short attackerCost = sumCosts(attackers, attackerCount);
                short defenderCost = sumCosts(groupUnits[targetUnit], memberCount[targetUnit]);
                for (int n = 0; n < memberCount[targetUnit]; n++) {
                    // In mode 2, the losing side's roll never uses less than 700. Modes other than
                    // 1 and 2 roll no cooldowns in these two branches.
                    if (mode == 1 || mode == 2 && ratio >= 700) {
                        rollCooldown(groupUnits[targetUnit][n], ratio);
                    } else if (mode == 2) {
                        rollCooldown(groupUnits[targetUnit][n], 700);
                    }
                }
                for (int n = 0; n < attackerCount; n++) {
                    if (mode == 1) {
                        rollCooldown(attackers[n], 300);
                    } else if (mode == 2) {
                        rollCooldown(attackers[n], 500);
                    }
                }
                spreadDamage(attackers, attackerCount, (short) (defenderCost - sumCosts(groupUnits[targetUnit], memberCount[targetUnit])));
                short attackerCostAfter = sumCosts(attackers, attackerCount);
                spreadDamage(groupUnits[targetUnit], memberCount[targetUnit], (short) (attackerCost - attackerCostAfter));
                selectTargets(attackers, attackerCount, unitGroup[activeUnit], remainingMorale, pointsLoss);
                attackerWon = false;
            } else {
                short attackerCost = sumCosts(attackers, attackerCount);
                short defenderCost = sumCosts(groupUnits[targetUnit], memberCount[targetUnit]);
                for (int n = 0; n < memberCount[targetUnit]; n++) {
                    if (mode == 1) {
                        rollCooldown(groupUnits[targetUnit][n], 300);
                    } else if (mode == 2) {
                        rollCooldown(groupUnits[targetUnit][n], 500);
                    }
                }
                for (int n = 0; n < attackerCount; n++) {
                    if (mode == 1 || mode == 2 && ratio >= 700) {
                        rollCooldown(attackers[n], ratio);
                    } else if (mode == 2) {
                        rollCooldown(attackers[n], 700);
                    }
                }
                spreadDamage(attackers, attackerCount, (short) (defenderCost - sumCosts(groupUnits[targetUnit], memberCount[targetUnit])));
                short attackerCostAfter = sumCosts(attackers, attackerCount);
                spreadDamage(groupUnits[targetUnit], memberCount[targetUnit], (short) (attackerCost - attackerCostAfter));
                reassignUnit(attackers, attackerCount, remainingMorale, pointsLoss);
                attackerWon = true;
            }

            if (attackerWon) {
                actionCode = 4;
            } else {
                actionCode = 5;
            }
            refresh((byte) 19);
            refreshState();
            // A defender whose flag is not positive gets an extra action 18 refresh. A slot whose
            // id no longer matches gets a refresh with the outcome code unchanged.
            if (flags[defenderIndex] <= 0) {
                enemyIndex = defender;
                targetSlot = defenderIndex;
                actionCode = 18;
                refresh((byte) 19);
                refreshState();
            } else if (unitIds[defenderIndex] != defender) {
                enemyIndex = defender;
                targetSlot = defenderIndex;
                refresh((byte) 19);
                refreshState();
            }
        }

        // The target's score is recounted from whatever units now hold it.
        unitScores[targetUnit] = sumCosts(groupUnits[targetUnit], memberCount[targetUnit]);

        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        System.gc();
    }

    // Splits the group's cells into frontier and interior ones.
    private void splitFrontier(byte groupIndex) {
        if (mode >= 2) {
            byte target = groupIndex;
            // Each buffer holds 36 cells, so a group must not have more members than that.
            activeUnitIds = new byte[36];
            interiorUnits = new byte[36];
            activeCount = 0;
            interiorCount = 0;
            for (byte index = 0; index < groupCount[target]; ++index) {
                if (isFrontier(groupMembers[target][index])) {
                    activeUnitIds[activeCount] = groupMembers[target][index];
                    activeCount = (byte) (activeCount + 1);
                    continue;
                }
                interiorUnits[interiorCount] = groupMembers[target][index];
                interiorCount = (byte) (interiorCount + 1);
            }
        }
    }

    private boolean isFrontier(byte cell) {
        byte n = 0;
        // A cell with no neighbours is never frontier.
        while (n < this.adjacencyCounts[cell]) {
            if (this.unitGroup[this.adjacency[cell][n]] != this.unitGroup[cell]) {
                return true;
            }
            ++n;
        }
        return false;
    }

    // Score a directional relocation opportunity between source/target.
    private int scoreMove(byte source, byte target) {
        int score = 0;
        if (mode == 1) {
            // Division happens left to right, so morale 180 gives 45*1000/45 = 1000. The usable
            // score is the smaller of this cap and the source's own score.
            int moraleCap = this.unitMorale[source] / 4 * 1000 / 45;
            byte member = 0;
            while (member < this.memberCount[source]) {
                // Any member whose energy is below its maximum and at most 40 vetoes the move
                // outright.
                if (this.energy[this.groupUnits[source][member]] < this.maxEnergy[this.groupUnits[source][member]] && this.energy[this.groupUnits[source][member]] <= 40) {
                    return -2000;
                }
                ++member;
            }
            if (moraleCap >= this.unitScores[source]) {
                score = this.unitScores[source] - this.unitScores[target];
            } else {
                score = moraleCap - this.unitScores[target];
            }
            if (this.unitGroup[target] == 0) {
                score -= 2500;
            }
        } else if (mode == 2) {
            int moraleCap = this.unitMorale[source] / 4 * 1000 / 45;
            if (moraleCap >= this.unitScores[source]) {
                score = this.unitScores[source] - this.unitScores[target];
            } else {
                score = moraleCap - this.unitScores[target];
            }
            // Each extra member is worth 200, matching the per-unit 200 used in planTurn mode 2.
            score += (this.memberCount[source] - this.memberCount[target]) * 200;
        } else {
            // This matches the base morale cost in planTurn, troops*30 with troops = cost*4/1000.
            // With score 1000, needed is 120, and morale 60 halves the rating.
            int needed = (this.unitScores[source] << 2) * 30 / 1000;
            if (this.unitGroup[source] > 0) {
                score = this.sumRatings(this.groupUnits[source], (int) this.memberCount[source]);
            }
            if (needed > this.unitMorale[source]) {
                score = score * this.unitMorale[source] / needed;
            }
            if (this.unitGroup[target] > 0) {
                int defense = this.sumRatings(this.groupUnits[target], (int) this.memberCount[target]);
                int level = this.actionPoints3[this.groupUnits[target][0]];
                int attack = this.attacks[this.groupUnits[target][0]];
                int bonus = level * attack * 3 / 2;
                defense += this.scaleByLevel(this.actionPoints3[this.groupUnits[target][0]], bonus);
                score -= defense;
            }
        }
        return score;
    }

    // True when the active group is one of the allied groups.
    private boolean hasOwnSlot() {
        byte index = 0;
        while (index < this.allyCount) {
            if (this.allyGroups[index] == this.activeGroup) {
                return true;
            }
            ++index;
        }
        return false;
    }

    public byte flags[];
    public short unitIds[];
    public byte groupCount[];
    public byte groupMembers[][]; // 每组成员列表
    public short unitGroup[];
    public short leaders[];
    public byte levels[];
    public short attackPoints[];
    public short unitMorale[];
    public int experience[];
    public byte memberCount[];
    public short unitScores[];
    public short attacks2[];
    public byte cellWeight[];
    public byte flags2[];         // 辅助标记
    public short groupUnits[][];
    public short attacks[];
    public byte maxEnergy[];
    public byte energy[];
    public byte actionPoints3[];
    public byte animFrames[];
    public short bonuses[];
    public byte allyCount;    // 盟友数量
    public byte[] allyGroups;
    public byte mode;
    public byte[][] skillTable;
    public BattleCanvas view;
    public byte phase2;
    public byte playerIndex;
    public byte activeGroup;    // 当前组编号
    public byte targetSlot;
    public byte activeUnit;
    public byte targetUnit;
    public short enemyIndex;
    public short baseTargets[];
    public byte selectedCount2;
    public int actionCode;
    private byte activeUnitIds[];
    private byte interiorUnits[];
    private byte activeCount;
    private byte interiorCount;
    public short baseAttack;
    public short baseDefense;
    public byte adjacency2[][];
}
