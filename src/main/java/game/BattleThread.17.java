package game;

/**
 * Shared game tables held as parallel arrays indexed by region or general id; the methods change
 * them in place and report their choices through activeUnit, targetUnit, reserveTwo and
 * cooldownCounter.
 */
public final class BattleThread extends Thread {
    public byte[] flags;
    public short[] unitIds;
    public byte[] groupCount;
    public byte[][] groupMembers;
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
    public byte[] cellTerrain;
    public byte[] flags2;
    public short[][] groupUnits;
    public short[][] reserveUnits;
    public short[] bonus2;
    public String[] names;
    public byte[] tileTerrain;
    public byte[] guards;
    public short[] attacks;
    public byte[] actionPoints3;
    public byte[] animFrames;
    public byte[] dexterity;
    public byte[] eventIds;
    public byte playerIndex;
    public byte activeGroup;
    public byte targetSlot;
    public byte activeUnit;
    public byte targetUnit;
    private byte[] activeUnitIds;
    private byte[] interiorUnits;
    private byte activeCount;
    private byte interiorCount;
    public byte homeUnits;
    public byte awayUnits;
    /**
     * The board is 7 rows by 16 columns, which is why tryBattleTactic keeps rows within 0..6 and
     * columns within 0..15.
     */
    public byte[][] board = {
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16],
            new byte[16]
    };
    private byte reserveTwo;
    public byte[][] rowPos;
    public byte[][] adjacency2;
    public byte[][] dialogTableC;
    public boolean[][] alive;
    public byte cooldownCounter;

    /**
     * Needs at least 7 tactic points. Below 8 only the 7-point tactic (event 51) is tried. From 8
     * up, the 7-point tactic also requires the own unit to have dialogTableC 2, and the 8-point
     * tactic (event 68) comes next. Each success deducts its cost and returns, so at most one
     * tactic fires per call and the points never go below zero.
     */
    private void tryBattleTactic() {
        if (reserveTwo < 7) {
            return;
        }
        if (reserveTwo < 8) {
            // Index 0 on each side is never examined.
            for (byte enemy = 1; enemy < awayUnits; enemy++) {
                if (alive[1][enemy] && dialogTableC[1][enemy] == 2) {
                    // Only cells 5 and 6 columns to the left are tried: an enemy at column 9
                    // checks columns 4 and 3. A negative column stops the scan, since a larger
                    // reach only moves further left.
                    for (byte reach = 5; reach < 7; reach++) {
                        byte col = (byte) (rowPos[1][enemy] - reach);
                        byte row = adjacency2[1][enemy];
                        if (col < 0) {
                            break;
                        }
                        // cells flagged with 0x40 are the ones the tactic can target
                        if ((board[row][col] & 0x40) != 0) {
                            for (byte own = 1; own < homeUnits; own++) {
                                if (alive[0][own] && rowPos[0][own] == col && adjacency2[0][own] == row) {
                                    reserveTwo -= 7;
                                    cooldownCounter = 51;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        for (byte enemy = 1; enemy < awayUnits; enemy++) {
            if (alive[1][enemy] && dialogTableC[1][enemy] == 2) {
                for (byte reach = 5; reach < 7; reach++) {
                    byte col = (byte) (rowPos[1][enemy] - reach);
                    byte row = adjacency2[1][enemy];
                    if (col < 0) {
                        break;
                    }
                    if ((board[row][col] & 0x40) != 0) {
                        for (byte own = 1; own < homeUnits; own++) {
                            if (alive[0][own] && rowPos[0][own] == col && adjacency2[0][own] == row
                                    && dialogTableC[0][own] == 2) {
                                reserveTwo -= 7;
                                cooldownCounter = 51;
                                return;
                            }
                        }
                    }
                }
            }
        }
        // any living enemy next to a flagged cell
        for (byte enemy = 1; enemy < awayUnits; enemy++) {
            if (alive[1][enemy]) {
                byte col = rowPos[1][enemy];
                byte row = adjacency2[1][enemy];
                // Each bound guards only its own neighbour because && binds tighter than ||, so
                // the board is never indexed outside 0..6 by 0..15.
                if (row > 0 && (board[row - 1][col] & 0x40) != 0 || row < 6 && (board[row + 1][col] & 0x40) != 0
                        || col > 0 && (board[row][col - 1] & 0x40) != 0 || col < 15 && (board[row][col + 1] & 0x40) != 0) {
                    reserveTwo -= 8;
                    cooldownCounter = 68;
                    return;
                }
            }
        }
    }

    /**
     * collapseList always runs; chooseLeader runs only when slot 0 holds id 0, which
     * transferGenerals can leave behind by zeroing moved slots.
     */
    private void refreshRegion(byte region) {
        if (groupUnits[region][0] == 0) {
            collapseList(region, groupUnits[region], (int) memberCount[region]);
            chooseLeader(region, groupUnits[region], memberCount[region]);
            return;
        }
        collapseList(region, groupUnits[region], (int) memberCount[region]);
    }

    /**
     * Each general counts as 200 strength. A neighbour with 1000 and 3 generals (1600) against a
     * region with 800 and 2 (1200) gives a gap of 400. Returns -20000 when the region has no
     * neighbours.
     */
    private int maxNeighborStrengthGap(byte region) {
        int best = -20000;
        for (byte n = 0; n < adjacencyCounts[region]; n++) {
            byte neighbor = adjacency[region][n];
            int gap = unitScores[neighbor] + memberCount[neighbor] * 200 - unitScores[region]
                    - memberCount[region] * 200;
            if (best < gap) {
                best = gap;
            }
        }
        return best;
    }

    /**
     * An interior unit is picked when requestRedraw() % 10 is 7 to 9 and one exists, or when there
     * are no active units. Mode 460 makes the chooseAttack band reachable; mode 220 does not.
     */
    private void chooseAction() {
        int mode = 0;
        byte unit = 0;
        try {
            if ((requestRedraw() % 10 > 6 && interiorCount > 0) || activeCount <= 0) {
                unit = interiorUnits[requestRedraw() % interiorCount];
            } else {
                unit = activeUnitIds[requestRedraw() % activeCount];
            }
            // The attack band requires attackPoints of at least 50 plus any one of these four
            // values below its cap.
            if (attackPoints[unit] >= 50
                    && (cellRange[unit] < 999 || bonuses2[unit] < 999
                    || experience[unit] < 990000 || cellRows[unit] < 99))
                mode = 460;
            else
                mode = 220;
        } catch (Exception ex) { System.out.println("other first"); }
        byte i;
        // Bands of r: below 40 heal, 40..119 seek, 120..219 leader attack, 220..459 chooseAttack.
        // Heal and seek end the loop only when they succeed, so after 10 failures the leader
        // attack runs.
        for (i = 0; i < 10; i++) {
            int r;
            if ((r = requestRedraw() % mode) < 40) {
                if (tryHeal(unit)) break;
            } else if (r < 120) {
                if (seekEnemy(unit)) break;
            } else if (r < 220) {
                attackWithLeader(unit);
                break;
            } else if (r < 460) {
                chooseAttack(unit);
                break;
            }
        }
        if (i == 10) attackWithLeader(unit);
    }

    // Splits the region's generals into three slot lists, each sorted best first; returns the three counts.
    private byte[] classifyGenerals(byte region, byte[] strongSlots, byte[] smartSlots, byte[] otherSlots) {
        byte[] counts = new byte[3];
        for (byte slot = 0; slot < memberCount[region]; slot++) {
            // Ties between the two stats go to the strong list. The three lists together never
            // hold more than memberCount[region] slots.
            if (actionPoints3[groupUnits[region][slot]] >= animFrames[groupUnits[region][slot]]
                    && actionPoints3[groupUnits[region][slot]] >= 80) {
                strongSlots[counts[0]++] = slot;
            } else if (animFrames[groupUnits[region][slot]] >= 80) {
                smartSlots[counts[1]++] = slot;
            } else {
                otherSlots[counts[2]++] = slot;
            }
        }
        // Exchange sort, best first. Equal keys are not swapped.
        for (byte i = 0; i < counts[0] - 1; i++) {
            for (int j = i + 1; j < counts[0]; j++) {
                if (actionPoints3[groupUnits[region][strongSlots[i]]] < actionPoints3[groupUnits[region][strongSlots[j]]]) {
                    byte tmp = strongSlots[i];
                    strongSlots[i] = strongSlots[j];
                    strongSlots[j] = tmp;
                }
            }
        }
        for (byte i = 0; i < counts[1] - 1; i++) {
            for (int j = i + 1; j < counts[1]; j++) {
                if (animFrames[groupUnits[region][smartSlots[i]]] < animFrames[groupUnits[region][smartSlots[j]]]) {
                    byte tmp = smartSlots[i];
                    smartSlots[i] = smartSlots[j];
                    smartSlots[j] = tmp;
                }
            }
        }
        for (byte i = 0; i < counts[2] - 1; i++) {
            for (int j = i + 1; j < counts[2]; j++) {
                if (animFrames[groupUnits[region][otherSlots[i]]] + actionPoints3[groupUnits[region][otherSlots[i]]]
                        < animFrames[groupUnits[region][otherSlots[j]]] + actionPoints3[groupUnits[region][otherSlots[j]]]) {
                    byte tmp = otherSlots[i];
                    otherSlots[i] = otherSlots[j];
                    otherSlots[j] = tmp;
                }
            }
        }
        return counts;
    }

    // Moves the chosen leader into slot 0; the region's lord always takes that slot.
    private void pickLeader(short[] generals, byte count) {
        short best = generals[0];
        byte bestIntellect = -1;
        int bestSum = -1;
        byte bestSlot = 0;
        for (byte slot = 0; slot < count; slot++) {
            // This compares against the lord of activeUnit, not a region passed in.
            if (generals[slot] == unitGroup[activeUnit]) {
                short tmp = generals[0];
                generals[0] = generals[slot];
                generals[slot] = tmp;
                return;
            }
            // Tiers: animFrames 90 and up ranks by animFrames, 80 and up by the sum of both stats
            // while no 90 is held, 70 and up while no 80 is held.
            if (animFrames[generals[slot]] >= 90) {
                if (animFrames[generals[slot]] > bestIntellect) {
                    best = generals[slot];
                    bestIntellect = animFrames[generals[slot]];
                    bestSlot = slot;
                }
            } else if (animFrames[generals[slot]] >= 80 && bestIntellect < 90) {
                if (animFrames[generals[slot]] + actionPoints3[generals[slot]] > bestSum) {
                    best = generals[slot];
                    bestIntellect = animFrames[generals[slot]];
                    bestSum = animFrames[generals[slot]] + actionPoints3[generals[slot]];
                    bestSlot = slot;
                }
            } else if (animFrames[generals[slot]] >= 70 && bestIntellect < 80) {
                if (animFrames[generals[slot]] + actionPoints3[generals[slot]] > bestSum) {
                    best = generals[slot];
                    bestIntellect = animFrames[generals[slot]];
                    bestSum = animFrames[generals[slot]] + actionPoints3[generals[slot]];
                    bestSlot = slot;
                }
            } else if (animFrames[generals[slot]] + actionPoints3[generals[slot]] > bestSum) {
                best = generals[slot];
                bestSum = animFrames[generals[slot]] + actionPoints3[generals[slot]];
                bestSlot = slot;
            }
        }
        generals[bestSlot] = generals[0];
        generals[0] = best;
    }

    /**
     * Only neighbours under a different lord count. Returns -10000000 when there are none.
     */
    private int maxEnemyThreat(byte region) {
        int best = -10000000;
        for (byte n = 0; n < adjacencyCounts[region]; n++) {
            byte neighbor = adjacency[region][n];
            if (unitGroup[neighbor] != unitGroup[region]) {
                int threat = scoreMove(neighbor, region);
                if (best < threat) {
                    best = threat;
                }
            }
        }
        return best;
    }

    /**
     * Moves generals from targetUnit to activeUnit and stops once activeUnit holds 10. Moved slots
     * are zeroed in place and left as gaps; both regions are refreshed at the end.
     */
    private void transferGenerals(int budget) {
        // Each list is sized to the full member count because classifyGenerals may put every
        // general into one list.
        byte[] smartSlots = new byte[memberCount[targetUnit]];
        byte[] strongSlots = new byte[memberCount[targetUnit]];
        byte[] otherSlots = new byte[memberCount[targetUnit]];
        byte[] counts;
        byte strongCount = (counts = classifyGenerals(targetUnit, strongSlots, smartSlots, otherSlots))[0];
        byte smartCount = counts[1];
        byte otherCount = counts[2];
        if (budget < 50) {
            int keep;
            // Scans each list from its lowest-ranked end for a general with loyalty 70 or more.
            for (keep = otherCount - 1; keep >= 0 && eventIds[groupUnits[targetUnit][otherSlots[keep]]] < 70; keep--) {}
            if (keep < 0) {
                for (keep = smartCount - 1; keep >= 0 && eventIds[groupUnits[targetUnit][smartSlots[keep]]] < 70; keep--) {}
            }
            if (keep < 0) {
                for (keep = strongCount - 1; keep >= 0 && eventIds[groupUnits[targetUnit][strongSlots[keep]]] < 70; keep--) {}
            }
            int keepSlot;
            // With no such general, the most loyal one wins; the first slot wins ties.
            if (keep < 0) {
                byte bestLoyalty = eventIds[groupUnits[targetUnit][0]];
                keepSlot = 0;
                for (int slot = 1; slot < memberCount[targetUnit]; slot++) {
                    if (bestLoyalty < eventIds[groupUnits[targetUnit][slot]]) {
                        keepSlot = slot;
                        bestLoyalty = eventIds[groupUnits[targetUnit][slot]];
                    }
                }
            } else {
                keepSlot = keep;
            }
            for (int n = 0; n < strongCount && memberCount[activeUnit] < 10; n++) {
                if (strongSlots[n] != keepSlot) {
                    memberCount[targetUnit]--;
                    groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][strongSlots[n]];
                    groupUnits[targetUnit][strongSlots[n]] = 0;
                    memberCount[activeUnit]++;
                }
            }
            for (int n = 0; n < smartCount && memberCount[activeUnit] < 10; n++) {
                if (smartSlots[n] != keepSlot) {
                    memberCount[targetUnit]--;
                    groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][smartSlots[n]];
                    groupUnits[targetUnit][smartSlots[n]] = 0;
                    memberCount[activeUnit]++;
                }
            }
            for (int n = 0; n < otherCount && memberCount[activeUnit] < 10; n++) {
                if (otherSlots[n] != keepSlot) {
                    memberCount[targetUnit]--;
                    groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][otherSlots[n]];
                    groupUnits[targetUnit][otherSlots[n]] = 0;
                    memberCount[activeUnit]++;
                }
            }
        } else {
            // Starting at index 1 and stepping by 2 leaves the top-ranked strong and smart
            // generals behind. The budget is checked before each subtraction, so the last move can
            // push it below zero.
            for (int n = 1; n < strongCount && memberCount[activeUnit] < 10 && budget > 0; n += 2) {
                memberCount[targetUnit]--;
                groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][strongSlots[n]];
                budget -= rateUnit(groupUnits[targetUnit][strongSlots[n]]);
                groupUnits[targetUnit][strongSlots[n]] = 0;
                memberCount[activeUnit]++;
            }
            for (int n = 1; n < smartCount && memberCount[activeUnit] < 10 && budget > 0; n += 2) {
                memberCount[targetUnit]--;
                groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][smartSlots[n]];
                budget -= rateUnit(groupUnits[targetUnit][smartSlots[n]]);
                groupUnits[targetUnit][smartSlots[n]] = 0;
                memberCount[activeUnit]++;
            }
            for (int n = 0; n < otherCount && memberCount[activeUnit] < 10 && budget > 0; n += 2) {
                memberCount[targetUnit]--;
                groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][otherSlots[n]];
                budget -= rateUnit(groupUnits[targetUnit][otherSlots[n]]);
                groupUnits[targetUnit][otherSlots[n]] = 0;
                memberCount[activeUnit]++;
            }
            // Keeps at least one general in targetUnit. The != 0 test skips slots that the loop
            // above already emptied.
            for (int n = otherCount - 1; n >= 0 && memberCount[activeUnit] < 10 && budget > 0
                    && memberCount[targetUnit] > 1; n--) {
                if (groupUnits[targetUnit][otherSlots[n]] != 0) {
                    memberCount[targetUnit]--;
                    groupUnits[activeUnit][memberCount[activeUnit]] = groupUnits[targetUnit][otherSlots[n]];
                    budget -= rateUnit(groupUnits[targetUnit][otherSlots[n]]);
                    groupUnits[targetUnit][otherSlots[n]] = 0;
                    memberCount[activeUnit]++;
                }
            }
        }
        refreshRegion(activeUnit);
        refreshRegion(targetUnit);
    }

    // Picks the strongest friendly neighbor as targetUnit; returns 1 for a border neighbor, 0 otherwise, -1 for none.
    private int pickSupportNeighbor(byte region) {
        byte safeBest = 0;
        byte borderBest = 0;
        int safePower = -1;
        int borderPower = -1;
        for (byte n = 0; n < adjacencyCounts[region]; n++) {
            byte neighbor = adjacency[region][n];
            if (unitIds[neighbor] == unitIds[region]) {
                if (!isFrontier(neighbor)) {
                    if (attackPoints[neighbor] + unitMorale[neighbor] > safePower) {
                        safePower = attackPoints[neighbor] + unitMorale[neighbor];
                        safeBest = neighbor;
                    }
                } else if (safePower < 1500 && attackPoints[neighbor] + unitMorale[neighbor] > borderPower) {
                    borderPower = attackPoints[neighbor] + unitMorale[neighbor];
                    borderBest = neighbor;
                }
            }
        }
        if (safePower >= 1500) {
            targetUnit = safeBest;
            return 0;
        }
        if (borderPower - safePower >= 800 && borderPower >= 1500) {
            targetUnit = borderBest;
            return 1;
        }
        if (safePower >= 800) {
            targetUnit = safeBest;
            return 0;
        }
        return -1;
    }

    /**
     * Same scheme with limits 2000, 3000 and 1000, but the border lead is measured against the
     * region's own power. A region at 1500 against a border neighbour at 3200 leads by 1700 and
     * returns 1.
     */
    private int pickStrongNeighbor(byte region) {
        byte safeBest = 0;
        byte borderBest = 0;
        int safePower = -1;
        int borderPower = -1;
        for (byte n = 0; n < adjacencyCounts[region]; n++) {
            byte neighbor = adjacency[region][n];
            if (unitIds[neighbor] == unitIds[region]) {
                if (!isFrontier(neighbor)) {
                    if (attackPoints[neighbor] + unitMorale[neighbor] > safePower) {
                        safePower = attackPoints[neighbor] + unitMorale[neighbor];
                        safeBest = neighbor;
                    }
                } else if (safePower < 2000 && attackPoints[neighbor] + unitMorale[neighbor] > borderPower) {
                    borderPower = attackPoints[neighbor] + unitMorale[neighbor];
                    borderBest = neighbor;
                }
            }
        }
        if (safePower >= 2000) {
            targetUnit = safeBest;
            return 0;
        }
        if (borderPower - attackPoints[region] - unitMorale[region] >= 1000 && borderPower >= 3000) {
            targetUnit = borderBest;
            return 1;
        }
        if (safePower >= 1000) {
            targetUnit = safeBest;
            return 0;
        }
        return -1;
    }

    /**
     * An interior region with more than one general that touches a border region sends all but one
     * general to it; only this path returns true.
     */
    private boolean planInteriorMove() {
        int bestSafe = 20000;
        int bestBorder = 20000;
        int foundBorder = 0;
        for (byte n = 0; n < interiorCount; n++) {
            if (memberCount[interiorUnits[n]] > 1) {
                for (byte m = 0; m < adjacencyCounts[interiorUnits[n]]; m++) {
                    byte neighbor = adjacency[interiorUnits[n]][m];
                    if (isFrontier(neighbor)) {
                        targetUnit = interiorUnits[n];
                        activeUnit = neighbor;
                        transferTroops(memberCount[interiorUnits[n]] - 1);
                        return true;
                    }
                }
                for (byte m = 0; m < adjacencyCounts[interiorUnits[n]]; m++) {
                    byte neighbor = adjacency[interiorUnits[n]][m];
                    for (byte f = 0; f < adjacencyCounts[neighbor]; f++) {
                        if (isFrontier(adjacency[neighbor][f])) {
                            targetUnit = interiorUnits[n];
                            activeUnit = neighbor;
                            transferTroops(memberCount[interiorUnits[n]] - 1);
                        }
                    }
                }
            }
        }
        for (byte n = 0; n < interiorCount; n++) {
            if (attackPoints[interiorUnits[n]] > 4000 || unitMorale[interiorUnits[n]] > 4000) {
                for (byte m = 0; m < adjacencyCounts[interiorUnits[n]]; m++) {
                    byte neighbor = adjacency[interiorUnits[n]][m];
                    if (attackPoints[neighbor] <= 3000 || unitMorale[neighbor] <= 3000) {
                        if (isFrontier(neighbor) && bestBorder > attackPoints[neighbor] + unitMorale[neighbor]) {
                            foundBorder = 1;
                            bestBorder = attackPoints[neighbor] + unitMorale[neighbor];
                            activeUnit = neighbor;
                            targetUnit = interiorUnits[n];
                        }
                        if (foundBorder <= 0 && bestSafe > attackPoints[neighbor] + unitMorale[neighbor]) {
                            bestSafe = attackPoints[neighbor] + unitMorale[neighbor];
                            activeUnit = neighbor;
                            targetUnit = interiorUnits[n];
                        }
                    }
                }
            }
            if (bestBorder < 20000 || bestSafe < 20000) {
                balanceStats(1);
            }
        }
        return false;
    }

    /**
     * Finds the least loyal general in regions 1..36 outside the active lord's rule. On ties the
     * first one found is kept. If no general's loyalty is below 100, nothing is tried.
     */
    private boolean tryPoachGeneral() {
        byte weakRegion = 0;
        byte smartRegion = 0;
        short weakGeneral = 0;
        short smartGeneral = 0;
        byte lowestLoyalty = 100;
        for (byte r = 1; r < 37; r++) {
            byte region = r;
            if (unitGroup[region] != unitIds[activeGroup]) {
                for (byte slot = 0; slot < memberCount[region]; slot++) {
                    if (lowestLoyalty > eventIds[groupUnits[region][slot]]) {
                        weakRegion = region;
                        weakGeneral = groupUnits[region][slot];
                        lowestLoyalty = eventIds[weakGeneral];
                    }
                }
            }
        }
        if (lowestLoyalty == 100) {
            return false;
        }
        byte bestIntellect = 0;
        for (byte n = 0; n < groupCount[activeGroup]; n++) {
            for (byte slot = 0; slot < memberCount[groupMembers[activeGroup][n]]; slot++) {
                if (animFrames[groupUnits[groupMembers[activeGroup][n]][slot]] > bestIntellect) {
                    smartRegion = groupMembers[activeGroup][n];
                    smartGeneral = groupUnits[smartRegion][slot];
                    bestIntellect = animFrames[smartGeneral];
                }
            }
        }
        // A direct swap needs loyalty below 35 and room for another general in the receiving
        // region.
        if (eventIds[weakGeneral] < 35 && memberCount[smartRegion] < 10) {
            attackFrom((byte) smartRegion, (byte) weakRegion, smartGeneral, (short) weakGeneral);
            return true;
        }
        short envoy = 0;
        byte bestWar = 0;
        for (byte n = 0; n < groupCount[playerIndex]; n++) {
            for (byte slot = 0; slot < memberCount[groupMembers[playerIndex][n]]; slot++) {
                short general = groupUnits[groupMembers[playerIndex][n]][slot];
                // Loyalty 100 never qualifies. At 97..99 the general's animFrames must be at least
                // 70 below bestIntellect, at 90..96 at least 40 below, and otherwise at least 20
                // below. With bestIntellect 95, a general at loyalty 92 with animFrames 50 passes,
                // since 50 + 40 = 90 is at most 95.
                if (actionPoints3[general] > bestWar && eventIds[general] < 100
                        && (eventIds[general] <= 96 || animFrames[general] + 70 <= bestIntellect)
                        && (eventIds[general] <= 89 || animFrames[general] + 40 <= bestIntellect)
                        && animFrames[general] + 20 <= bestIntellect) {
                    envoy = general;
                    bestWar = actionPoints3[general];
                }
            }
        }
        if (envoy != 0) {
            attackTarget((byte) weakRegion, smartGeneral, (short) envoy);
            return true;
        }
        return false;
    }

    /**
     * With room and candidates, the general with the highest dexterity is paired with a random
     * candidate. Otherwise the highest animFrames plus half of dexterity is chosen; integer
     * division makes dexterity 75 add 37. Ties keep the earlier slot.
     */
    private void reassignGovernor(byte region) {
        if (memberCount[region] < 10 && altCount[region] > 0) {
            short chosen = groupUnits[region][0];
            byte bestPolitics = dexterity[chosen];
            for (byte slot = 1; slot < memberCount[region]; slot++) {
                if (bestPolitics < dexterity[groupUnits[region][slot]]) {
                    chosen = groupUnits[region][slot];
                    bestPolitics = dexterity[chosen];
                }
            }
            recruit(region, chosen, reserveUnits[region][requestRedraw() % altCount[region]]);
            return;
        }
        short chosen = groupUnits[region][0];
        int bestScore = animFrames[chosen] + dexterity[chosen] / 2;
        for (byte slot = 1; slot < memberCount[region]; slot++) {
            if (bestScore < animFrames[groupUnits[region][slot]] + dexterity[groupUnits[region][slot]] / 2) {
                chosen = groupUnits[region][slot];
                bestScore = animFrames[chosen] + dexterity[chosen] / 2;
            }
        }
        applyAction(region, chosen);
    }
}
