package game;

// Battle thread. The class is split over several files; this one covers loading saved state,
// the scripted command loop, and the handlers that move units between groups and apply costs.
// Members used here but declared in other parts:
//   private byte[][] scriptCommands
//   public final int requestRedraw()
//   private void refresh(byte phase)
//   private int rollSlots(int value)
//   private int rollDamage(short id)
//   private int rollBonus(short id)
//   private int rollDuration(short id)
//   private void earnMoney(byte group, short id, int amount)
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
    public short[][] groupUnits;
    public short[][] attackTargets;
    public short[][] reserveUnits;
    public byte[] tileTerrain;
    public short[] attacks;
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
    public boolean[] unitAvailable;
    public byte allyCount;
    public byte[] allyGroups;
    private byte[] handKinds;
    public byte mode;
    /// Reinforcement prices by unit class.
    public short[] unitCosts = {
            50,70,120,180,250,
            0,0,0,60,
            100,150,200,240,260,
            0,500,80,100,120,
            200,250,300,500,500,
            50,80,100,150,200,
            250,500,0
    };

    public byte[][] frameSeqA = {
            { 0,1,2,3 },
            { 1,2,3,4 },
            { 1,2,3,4 },
            { 0,1,2,3 },
            { 0,1,2,3 },
            { 0,1,2,3 }
    };
    public byte[][] frameSeqB = {
            { 8,9,10,11 },
            { 10,11,12,13 },
            { 10,11,12,13 },
            { 8,9,10,11 },
            { 8,9,10,15 },
            { 8,9,10,11 }
    };
    public byte[][] frameSeqC = {
            { 16,17,18,19 },
            { 18,19,20,21 },
            { 18,19,20,21 },
            { 16,17,18,23 },
            { 17,18,19,20 },
            { 16,17,18,22 }
    };
    public BattleCanvas view;
    public byte actorUnit;
    public byte targetSlot;
    public byte activeUnit;
    public byte targetUnit;
    public byte phase2;
    public short currentTarget;
    public byte playerIndex;
    public short enemyIndex;
    public short[] baseTargets;
    public byte selectedCount2;
    private byte[] headerMagic;
    public byte animStep2;
    public short gameSeed;
    private byte battleRound;
    public byte focusedCharacter;
    public boolean finished2;
    public boolean dirty;
    public short encounterRate;
    public String currentMap;
    public boolean active4;
    public short[] mapObjects;
    public byte menuCursor;
    public int actionCode;
    /**
     * One-shot input gate: takeFlag clears it, so each handler acts once per arming. Code that
     * needs the next handler to run sets it to true first.
     */
    private boolean dirty2;
    public short bonusAttack;
    public short attackLimit;
    public byte activeGroup;
    public byte delay;
    public byte planCounter;
    public byte[][] adjacency2;
    private boolean isConnected;
    private byte connectionState;
    public byte[] auxLevels;

    private synchronized void loadSave()
    {
        byte[] scratch = auxLevels;
        // The save is little-endian. 16-bit fields mask only the low byte, so the high byte keeps
        // the sign. Example: bytes 0x34, 0x12 read as 0x1234 = 4660.
        int cursor = 4;    // Skip the 4-byte header
        // Starts at -1, so battleRound is one less than the number of zero flags. Example: three
        // zero flags give 2.
        battleRound = -1;

        // Read 8 slot flags
        for (byte i = 0; i < 8; i++) {
            headerMagic[i] = scratch[cursor++];
            if (headerMagic[i] == 0) {
                battleRound++;
            }
        }

        // Read player configuration
        playerIndex = scratch[cursor++];
        activeGroup = playerIndex;
        connectionState = playerIndex;
        activeUnit = scratch[cursor++];
        focusedCharacter = scratch[cursor++];
        animStep2 = scratch[cursor++];
        gameSeed = (short) (scratch[cursor+1] << 8 | scratch[cursor] & 0xFF);
        cursor += 2;
        mode = scratch[cursor++];

        // Load unit data (36 units, starting from index 1)
        for (byte k = 1; k < 37; k++) {
            unitGroup[k] = (short)(scratch[cursor+1] << 8 | scratch[cursor] & 0xFF);
            leaders[k] = (short)(scratch[cursor+3] << 8 | scratch[cursor+2] & 0xFF);
            levels[k] = scratch[cursor+4];
            int cursor1 = cursor + 5;

            attackPoints[k] = (short)(scratch[cursor1+1] << 8 | scratch[cursor1] & 0xFF);
            unitMorale[k] = (short)(scratch[cursor1+3] << 8 | scratch[cursor1+2] & 0xFF);
            cellRange[k] = (short)(scratch[cursor1+5] << 8 | scratch[cursor1+4] & 0xFF);
            bonuses2[k] = (short)(scratch[cursor1+7] << 8 | scratch[cursor1+6] & 0xFF);

            cursor1 += 8;
            // The middle bytes are masked so sign extension cannot overwrite the higher bits. The
            // top byte needs no mask.
            experience[k] =
                    scratch[cursor1+3] << 24 |
                            scratch[cursor1+2] << 16 & 0xFF0000 |
                            scratch[cursor1+1] << 8 & 0xFF00 |
                            scratch[cursor1] & 0xFF;

            cursor1 += 4;
            cellRows[k] = scratch[cursor1];
            memberCount[k] = scratch[cursor1+1];
            overflowCounts[k] = scratch[cursor1+2];
            altCount[k] = scratch[cursor1+3];
            unitScores[k] = (short)(scratch[cursor1+5] << 8 | scratch[cursor1+4] & 0xFF);
            attacks2[k] = (short)(scratch[cursor1+7] << 8 | scratch[cursor1+6] & 0xFF);
            cellTerrain[k] = scratch[cursor1+8];
            flags2[k] = scratch[cursor1+9];
            cellWeight[k] = scratch[cursor1+10];

            // Each unit record has a fixed 28-byte part, then 2 bytes per member, reserve and
            // target entry. The lists come in member, reserve, target order, which differs from
            // the order of their counts.
            cursor = cursor1 + 11;
            // Load the group's member list
            for (short j = 0; j < memberCount[k]; j++) {
                // groupUnits[k] is not reallocated, so it must already hold memberCount[k]
                // entries.
                groupUnits[k][j] = (short)(scratch[cursor+1] << 8 | scratch[cursor] & 0xFF);
                cursor += 2;
            }

            // Load the reserve list
            if (altCount[k] > 0) {
                // A new array is made only for a positive count. With a count of zero, the
                // previous array is left in place.
                reserveUnits[k] = new short[altCount[k]];
            }
            for (short j = 0; j < altCount[k]; j++) {
                reserveUnits[k][j] = (short) (scratch[cursor + 1] << 8 | scratch[cursor] & 0xFF);
                cursor += 2;
            }

            // Load the attack target list
            if (overflowCounts[k] > 0) {
                attackTargets[k] = new short[overflowCounts[k]];
            }
            for (short j = 0; j < overflowCounts[k]; j++) {
                attackTargets[k][j] = (short) (scratch[cursor + 1] << 8 | scratch[cursor] & 0xFF);
                cursor += 2;
            }
        }

        // Read 228 records of 13 bytes, starting from index 1
        for (short w = 1; w < 229; w++) {
            tileTerrain[w] = scratch[cursor];
            actionPoints3[w] = scratch[cursor + 1];
            attacks[w] = (short) (scratch[cursor + 3] << 8 | scratch[cursor + 2] & 0xFF);
            energy[w] = scratch[cursor + 4];
            healBonus[w] = scratch[cursor + 5];
            agilities[w] = scratch[cursor + 6];
            animFrames[w] = scratch[cursor + 7];
            eventIds[w] = scratch[cursor + 8];
            bonuses[w] = (short) (scratch[cursor + 10] << 8 | scratch[cursor + 9] & 0xFF);
            rewardLevels[w] = scratch[cursor + 11];
            colors[w] = scratch[cursor + 12];
            cursor += 13;
        }

        // Read unit list and initialize unit groups
        int cursorNext = readSlots(scratch, cursor);
        // Group records start at the offset readSlots returns.
        for (byte k = 1; k <= 8; k++) {
            unitIds[k] = (short) (scratch[cursorNext + 1] << 8 | scratch[cursorNext] & 0xFF);
            // Every count is reset, but flags[k] is rewritten only for a positive id, so a zero
            // slot keeps its old flag.
            groupCount[k] = 0;
            cursorNext += 2;

            if (unitIds[k] > 0) {
                // Collect the units belonging to this group
                for (short u = 1; u < 37; u++) {
                    if (unitGroup[u] == unitIds[k]) {
                        groupMembers[k][groupCount[k]++] = (byte)u;
                    }
                }

                // Mark the group active when it has members
                if (groupCount[k] != 0 && unitIds[k] > 0) {
                    this.flags[k] = (byte) k;
                }
                else {
                    this.flags[k] = 0;
                }
            }
        }

        // Read the trailing pair list
        cursor = cursorNext;
        // A count of zero or less reads no pairs.
        allyCount = scratch[cursor++];
        for (byte k = 0; k < allyCount; k++) {
            allyGroups[k] = scratch[cursor++];
            handKinds[k] = scratch[cursor++];
        }
    }

    public final void markFirstCall()
    {
        while (true) {
            // Each pass reads the step at planCounter in script row delay. Almost every case
            // returns after one step; only 99 and 100 fall through to the loop and run the next
            // step in the same call. Unlisted values, 7 included, return without advancing, so the
            // script waits there until a handler changes planCounter.
            byte step = scriptCommands[delay][planCounter];
            Runtime.getRuntime().gc();
            switch (step) {
                case 0:
                   resetView();
                    return;
                case 1:
                   advance();
                    return;
                case 2:
                   view.locateCursor();
                   refresh((byte)4);
                    return;
                case 3:
                    enemyIndex = currentTarget;
                   refresh((byte)7);
                    return;
                case 4:
                    planCounter++;
                   refresh((byte)10);
                    return;
                case 5:
                   refresh((byte)8);
                    return;
                case 6:
                   refresh((byte)14);
                    return;
                case 8:
                   refresh((byte)5);
                    return;
                case 9:
                   refresh((byte)15);
                    return;
                case 10:
                   applyAction(activeUnit, currentTarget);
                   refresh((byte)11);
                    planCounter++;
                    return;
                case 11:
                   refresh((byte)12);
                    return;
                case 12:
                    actionCode = rollDamage(currentTarget);
                   clampCount();
                    return;
                case 13:
                    actionCode = rollBonus(currentTarget);
                   clampCount();
                    return;
                case 14:
                   refresh((byte)16);
                    return;
                case 15:
                   refresh((byte)17);
                    return;
                case 16:
                   refresh((byte)9);
                    return;
                case 17:
                   refresh((byte)18);
                    return;
                case 83:
                   moveToFront(currentTarget, activeUnit);
                   setMessage(this.currentTarget, GameText.eventMessages[2][3]);
                    // After promoting the unit, the script jumps to step 6 with the first selected
                    // unit as the target.
                    currentTarget = baseTargets[0];
                    planCounter = 6;
                    return;
                case 84:
                    // If currentTarget is among the selected units, swap it into slot 0. If it is
                    // already first, nothing changes.
                    for (int k = 0; k < selectedCount2; k++) {
                        if (baseTargets[k] == currentTarget) {
                            baseTargets[k] = baseTargets[0];
                            baseTargets[0] = currentTarget;
                        }
                    }
                    planCounter++;
                   setMessage(this.currentTarget, GameText.eventMessages[0][2]);
                    return;
                case 85:
                    // The cost is taken from the active band before checking the target slot. If
                    // the slot is already occupied, the cost stays deducted and only phase2 is set
                    // to 4.
                    attackPoints[activeUnit] -= bonusAttack;
                    unitMorale[activeUnit] -= attackLimit;
                    // An empty slot becomes a new band of the player. The first selected unit is
                    // its leader, the selected units are its members, and it receives the stored
                    // cost. The script then skips two steps and runs straight on through the
                    // recursive call.
                    if (unitGroup[targetUnit] == 0) {
                        groupMembers[playerIndex][groupCount[playerIndex]++] = (byte)targetUnit;
                        unitGroup[targetUnit] = unitIds[playerIndex];
                        leaders[targetUnit] = baseTargets[0];
                        memberCount[targetUnit] = selectedCount2;
                        for (byte k = 0; k < selectedCount2; k++) {
                            groupUnits[targetUnit][k] = baseTargets[k];
                        }
                        unitScores[targetUnit] = sumCosts(baseTargets, selectedCount2);
                        attackPoints[targetUnit] += bonusAttack;
                        unitMorale[targetUnit] += attackLimit;
                        activeUnit = targetUnit;
                        planCounter += 2;
                        markFirstCall();
                        return;
                    }
                    phase2 = 4;
                    return;
                case 86:
                   loadSave();
                    isConnected = true;
                   resetView();
                    // After loading, the view is rebuilt from the new state.
                    return;
                case 87:
                   saveCurrent();
                    return;
                case 88:
                   restoreEnergy();
                   setMessage(this.currentTarget, GameText.eventMessages[4][4]);
                    planCounter++;
                    return;
                case 89:
                    // The price falls as animFrames rises: below 30 costs 30, below 60 costs 20,
                    // otherwise 10. Example: animFrames 45 costs 20.
                    int heal = 10;
                    if (animFrames[currentTarget] < 30) {
                        heal = 30;
                    } else if (animFrames[currentTarget] < 60) {
                        heal = 20;
                    }
                    if (attackPoints[activeUnit] >= heal) {
                        animFrames[currentTarget] += rollDuration(currentTarget);
                        attackPoints[activeUnit] -= heal;
                       setMessage(this.currentTarget, GameText.eventMessages[4][3]);
                        planCounter++;
                    }
                    else {
                       // Not enough funds sends the script back to step 3.
                       setMessage(this.currentTarget, "资财不足");
                        planCounter = 3;
                    }
                    return;
                case 90:
                    if (moveMember(activeUnit, targetUnit, currentTarget, enemyIndex)) {
                       setMessage(this.currentTarget, GameText.eventMessages[5][3]);
                    }
                    else {
                       setMessage(this.currentTarget, GameText.eventMessages[5][2]);
                    }
                    planCounter++;
                    return;
                case 91:
                    short target = unitIds[targetSlot];
                    short follower = currentTarget;
                    // Success chance is dexterity squared over 100 minus the target's animFrames.
                    // Example: dexterity 80 and animFrames 20 give 64 - 20 = 44, which beats any
                    // roll from 0 to 43.
                    int chance = dexterity[follower] * dexterity[follower] / 100 - animFrames[target];
                    if (chance > (requestRedraw() % 100)) {
                        // On success a new pair with kind 12 is appended after the current
                        // allyCount entries.
                        allyGroups[allyCount] = targetSlot;
                        handKinds[allyCount] = (byte) 12;
                        allyCount++;
                        setMessage(this.currentTarget, GameText.eventMessages[1][0]);
                    }
                    else {
                        setMessage(this.currentTarget, GameText.eventMessages[1][1]);
                    }
                    planCounter++;
                    return;
                case 92:
                    if (rollHit2(currentTarget, enemyIndex)) {
                       setMessage(this.currentTarget, GameText.eventMessages[5][1]);
                    } else {
                       setMessage(this.currentTarget, GameText.eventMessages[5][0]);
                    }
                    planCounter++;
                    return;
                case 93:
                    earnMoney(activeUnit, currentTarget, actionCode);
                   setMessage(this.currentTarget, GameText.eventMessages[3][4]);
                    planCounter++;
                    return;
                case 94:
                    train(activeUnit, currentTarget, actionCode);
                   setMessage(this.currentTarget, GameText.eventMessages[3][3]);
                    planCounter++;
                    return;
                case 95:
                    hydrate(activeUnit, currentTarget, actionCode);
                   setMessage(this.currentTarget, GameText.eventMessages[3][1]);
                    planCounter++;
                    return;
                case 96:
                    feed(activeUnit, currentTarget, actionCode);
                   setMessage(this.currentTarget, GameText.eventMessages[3][0]);
                    planCounter++;
                    return;
                case 97:
                   moveToFrontIfReady(currentTarget, activeUnit);
                    planCounter++;
                   setMessage(this.currentTarget, GameText.eventMessages[2][3]);
                    return;
                case 98:
                    if (recruit(activeUnit, currentTarget,enemyIndex)) {
                       setMessage(this.currentTarget, GameText.eventMessages[2][0]);
                    }
                    else {
                       setMessage(this.currentTarget, GameText.eventMessages[2][1]);
                    }
                    planCounter++;
                    return;
                case 99:
                   moveToFront(currentTarget, activeUnit);
                    planCounter++;
                    break;
                case 100:
                    activeUnit = targetUnit;
                    planCounter++;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Returns true at most once per time dirty2 is set, and clears it. A handler that gets false
     * returns without doing anything.
     */
    private boolean takeFlag()
    {
        if (dirty2) {
            dirty2 = false;
            return true;
        }
        return false;
    }

    public final void confirmTarget(byte p, int o)
    {
        // Check the flag
        if (!takeFlag()) {
            return;
        }
        if (o == 1) {
           resetView();
            return;
        }
        else {
            if (delay == 1 || delay == 3) {
                actorUnit = activeUnit;
            }
            else {
                actorUnit = p;
            }
            // In phases 1 and 3 the actor stays the active band; otherwise the chosen slot also
            // acts.
            targetUnit = p;
            planCounter++;
           markFirstCall();
        }
    }

    public final void isColumnVisible(int o)
    {
        short[] list;
        byte count;
        if (delay == 22) {
            // Phase 22 skips the flag check
        }
        else {
            if (!this.takeFlag()) {
                return;
            }
        }
        // The first call after applyMove walks the parked list in mapObjects. Later calls walk the
        // actor band's members.
        if (!active4) {
            list = mapObjects;
            count = menuCursor;
            active4 = true;
        }
        else {
            list = this.groupUnits[actorUnit];
            count = (byte)(memberCount[actorUnit]);
        }
        if (o != 1) {
            // Takes the first still-marked unit and clears its mark, so repeated calls step
            // through the list. If none is marked, currentTarget keeps its old value.
            for (byte k = 0; k < count; k++) {
                if (unitAvailable[list[k]]) {
                    currentTarget = list[k];
                    unitAvailable[currentTarget] = false;
                    break;
                }
            }
            // Phase 22 reports through phase2 and leaves the script position alone.
            if (delay == 22) {
                phase2 = 2;
                return;
            }
            // Phase 9 re-arms the gate so the next selection is accepted without new input.
            if (delay == 9) {
                dirty2 = true;
            }
            planCounter++;
            actorUnit = activeUnit;
           markFirstCall();
            return;
        }
        else {
            releaseTargets(list, count);
            if (delay == 22) {
                phase2 = 1;
                return;
            }
            else {
               resetView();
                return;
            }
        }
    }

    private void moveToFront(short u, byte g)
    {
        byte p;
        for (p = 0; p < memberCount[g]; p++) {
            if (groupUnits[g][p] == u) {
                break;
            }
        }
        // Shifts the entries ahead of u right by one and puts u first as the new leader. The
        // others keep their order. Example: [5,7,9] with u = 9 gives [9,5,7].
        for (byte k = p; k > 0; k--) {
            groupUnits[g][k] = groupUnits[g][k - 1];
        }
        groupUnits[g][0] = u;
        leaders[g] = u;
    }

    private void moveToFrontIfReady(short u, byte g)
    {
        if (!takeFlag()) {
            return;
        }
        moveToFront(u,g);
    }

    private void recalcTotal(byte g)
    {
        unitScores[g] = 0;
        for (byte k = 0; k < memberCount[g]; k++) {
            unitScores[g] += attacks[groupUnits[g][k]];
        }
    }

    // Add selected units to selected band
    private void addUnitsToGroup()
    {
        for (byte k = 0; k < selectedCount2; k++) {
            groupUnits[targetUnit][memberCount[targetUnit]++] = baseTargets[k];
        }
        if (unitGroup[targetUnit] == baseTargets[0]) {
            // Arms the gate so moveToFrontIfReady's takeFlag succeeds. The gate is consumed there,
            // so a later handler still needs fresh input.
            dirty2 = true;
            moveToFrontIfReady(baseTargets[0], targetUnit);
        }
        // The band total is the sum of its members' attacks, held in a short.
        recalcTotal(targetUnit);
    }

    // Remove selected units from source band
    private void removeUnitsFromGroup()
    {
        byte i = 0;
        byte k1 = 0;
        // One-pass merge that keeps unselected members in order. It only works because baseTargets
        // lists the selected units in the same order as the band, which adjustMenuDepth
        // guarantees. Example: members [3,5,8,9] with selected [5,9] gives [3,8] and a count of 2.
        for (byte j = 0; j < memberCount[activeUnit]; j++) {
            if (i < selectedCount2 && groupUnits[activeUnit][j] == baseTargets[i]) {
                i++;
            } else {
                groupUnits[activeUnit][k1++] = groupUnits[activeUnit][j];
            }
        }
        memberCount[activeUnit] = k1;
        recalcTotal(activeUnit);
    }

    // Dissolve the band entirely
    private void disbandGroup()
    {
        memberCount[activeUnit] = 0;
        leaders[activeUnit] = 0;
        unitGroup[activeUnit] = 0;
        unitScores[activeUnit] = 0;

        byte id = activeUnit;
        short a = playerIndex;
        // The count is decremented first, so the shift reads index k + 1 only up to the old last
        // entry. This closes the gap left by the disbanded slot.
        groupCount[a]--;
        byte j;
        for (j = 0; j < groupCount[a]; j++) {
            if (groupMembers[a][j] == id) {
                break;
            }
        }
        for (byte k = j; k < groupCount[a]; k++) {
            groupMembers[a][k] = groupMembers[a][k + 1];
        }
    }

    public final void moveOption(int o)
    {
        if (!takeFlag()) {
            return;
        }
        else {
            if (o == 1) {
               resetView();
                return;
            }
            else {
                // In phase 1 confirming merges the whole active band into the target, empties the
                // source, and makes the target active.
                if (delay == 1) {
                    addUnitsToGroup();
                    disbandGroup();
                    activeUnit = targetUnit;
                    planCounter = 4;
                }
                else {
                    currentTarget = baseTargets[0];
                    planCounter = 2;
                }
               markFirstCall();
            }
        }
    }

    private void releaseTargets(short[] t, byte count)
    {
        for (byte k = 0; k < count; k++) {
            unitAvailable[t[k]] = false;
        }
    }

    public final void adjustMenuDepth(int o)
    {
        if (!this.takeFlag()) {
            return;
        }
        if (o != 1) {
            boolean capture = false;
            this.finished2 = true;
            selectedCount2 = 0;
            // Collects the marked units in member order and clears their marks. capture records
            // that the leader (index 0) was among them.
            for (byte k = 0; k < this.memberCount[activeUnit]; k++) {
                if (this.unitAvailable[groupUnits[activeUnit][k]]) {
                    if (k == 0) {
                        capture = true;
                    }
                    baseTargets[selectedCount2++] = this.groupUnits[activeUnit][k];
                    this.unitAvailable[this.groupUnits[activeUnit][k]] = false;
                }
            }
            this.encounterRate = baseTargets[0];
            if (delay == 1) {
                // In phase 1 the combined band may hold at most 10 units. Example: 4 selected plus
                // 7 already in the target is refused.
                if (selectedCount2 + memberCount[targetUnit] > 10) {
                    setMessage(baseTargets[0], "移动武将数过多!");
                    planCounter = 6;
                    return;
                } else {
                    currentMap = GameText.eventMessages[0][0];
                }
            }
            // Partial move: the leader's presence decides whether the script resumes at step 2 or
            // step 4. The units are added to the target before the source list is compacted.
            if (selectedCount2 != this.memberCount[this.activeUnit]) {
                if (delay == 1) {
                    if (capture) {
                        actorUnit = activeUnit;
                        dirty = false;
                        this.planCounter = 2;
                    }
                    else {
                        this.planCounter = 4;
                    }
                    addUnitsToGroup();
                    removeUnitsFromGroup();
                }
                else {
                    ++this.planCounter;
                }
                markFirstCall();
                return;
            }
            // Everything was selected, so ask first. Re-arming the gate lets the confirmation
            // handler pass takeFlag.
            view.requestRedraw();
            dirty2 = true;
            view.repaint();
            return;
        }
        // Cancelling clears the marks on every member of the active band.
        releaseTargets(groupUnits[activeUnit], memberCount[activeUnit]);
        this.resetView();
    }

    public final void getStatusMessage(int o)
    {
        if (!takeFlag()) {
            return;
        }
        if (o == 1) {
           resetView();
            return;
        }
        else {
            planCounter++;
           markFirstCall();
        }
    }

    public final void cycleSelection(int o)
    {
        getStatusMessage(o);
    }

    public final void buildEventMessage()
    {
        if (!takeFlag()) {
            return;
        }
        else {
           markFirstCall();
        }
    }

    public final void applyCost(int o, short[] t)
    {
        if (!takeFlag()) {
            return;
        }
        if (o == 1) {
           resetView();
            return;
        }
        else {
            // t needs at least three entries; each amount moves from the active band to the
            // target.
            attackPoints[activeUnit] -= t[0];
            unitMorale[activeUnit] -= t[1];
            cellTerrain[activeUnit] -= t[2];
            attackPoints[targetUnit] += t[0];
            unitMorale[targetUnit] += t[1];
            cellTerrain[targetUnit] += t[2];
            planCounter++;
           setMessage(this.leaders[activeUnit], GameText.eventMessages[0][0]);
        }
    }

    public final void applyMove(short v, short w, int o)
    {
        if (!takeFlag()) {
            return;
        }
        if (o == 1) {
           resetView();
            return;
        }
        else {
            // Stored for step 85, which applies them after the target slot is checked.
            bonusAttack = v;
            attackLimit = w;
            planCounter = 6;
            currentMap = GameText.eventMessages[0][2];
            if (selectedCount2 != memberCount[activeUnit]) {
                // The leader stays behind. The moved units are parked in mapObjects, and active4
                // is cleared, so the next isColumnVisible call walks that list instead of a band's
                // members.
                if (baseTargets[0] != leaders[activeUnit]) {
                    dirty = false;
                    active4 = false;
                    for (int k = 0; k < selectedCount2; k++) {
                        mapObjects[k] = baseTargets[k];
                    }
                    menuCursor = selectedCount2;
                    planCounter = 5;
                } else {
                    actorUnit = activeUnit;
                    dirty = false;
                    planCounter = 3;
                }
                removeUnitsFromGroup();
            } else {
                // The whole band moved, so the source slot is emptied.
                disbandGroup();
            }
           markFirstCall();
        }
    }

    public final void applyResourceChange(short c, int o)
    {
        if (!takeFlag()) {
            return;
        }
        if (o == 1) {
           resetView();
            return;
        } else {
            eventIds[currentTarget] += rollSlots(c);
            // Any result above 99 or at or below 0 becomes 99, including a byte that wrapped past
            // 127.
            if (eventIds[currentTarget] > 99 || eventIds[currentTarget] <= 0) {
                eventIds[currentTarget] = 99;
            }
            // A value of 200 costs one cellTerrain instead of attack points.
            if (c == 200) {
                cellTerrain[activeUnit]--;
            }
            else {
                attackPoints[activeUnit] -= c;
            }
            planCounter++;
           setMessage(this.currentTarget, GameText.eventMessages[2][2]);
        }
    }

    public final void moveCursor(int o)
    {
        getStatusMessage(o);
    }

    public final void confirmIndex(byte p, int o)
    {
        if (!takeFlag()) {
            return;
        }
        if (o == 1) {
           resetView();
            return;
        } else {
            targetSlot = p;
            planCounter++;
           markFirstCall();
        }
    }

    public final void executeOrder()
    {
        if (!takeFlag()) {
            return;
        } else {
            planCounter = 0;
           markFirstCall();
        }
    }

    public final void moveChoice(int o)
    {
        if (!takeFlag()) {
            return;
        }
        if (o == 1) {
           resetView();
            return;
        } else {
           setMessage(this.leaders[activeUnit], GameText.eventMessages[4][0]);
            planCounter++;
        }
    }

    public final void moveMenuCursor(int o)
    {
        if (!takeFlag()) {
            return;
        }
        // Codes 0 to 3 are handled; any other code still consumes the gate.
        switch (o) {
            case 0:
               setMessage(this.currentTarget, GameText.eventMessages[4][1]);
                planCounter++;
                break;
            case 1:
               resetView();
                break;
            case 2:
               setMessage(this.leaders[activeUnit], "资财不足");
                planCounter = 3;
                break;
            case 3:
               setMessage(this.currentTarget, "启禀主公,属下无法使用此武器");
                planCounter = 3;
                break;
        }
    }

    public final void loadImage(int o)
    {
        if (!takeFlag()) {
            return;
        }
        // 5 cancels; any other code becomes actionCode for steps 93 to 96.
        if (o == 5) {
           resetView();
            return;
        } else {
            actionCode = o;
            planCounter++;
           markFirstCall();
        }
    }

    public final void setPhase(byte b)
    {
        // planCounter is not reset, so the new row resumes at the current position; executeOrder
        // restarts at step 0.
        delay = b;
       markFirstCall();
    }

    public final boolean handleKeyPress()
    {
        // A band with no attack points is stopped, and the script returns to step 4.
        if (attackPoints[activeUnit] == 0) {
           setMessage(this.leaders[activeUnit], "资财不足");
            planCounter = 4;
            return true;
        } else {
            return false;
        }
    }

    // Compact non-zero entries to the front and recompute the total
    private void collapseList(byte slot, short[] list, int size)
    {
        int e;
        // Finds the first zero within the 10 entries, then pulls later non-zero entries into the
        // gaps until size entries are filled. Example: [4,0,0,7,9] with size 3 gives [4,7,9,0,0].
        for (e = 0; e < 10 && list[e] != 0; e++) {
        }
        int w = e, j = e + 1;
        while (j < 10 && w < size) {
            if (list[j] != 0) {
                list[w] = list[j];
                list[j] = 0;
                w++;
            }
            j++;
        }
        unitScores[slot] = sumCosts(list, (byte) size);
    }
}
