package game;

public final class BattleThread extends Thread {
    public byte[] flags;
    public short[] unitIds;
    public byte[] groupCount;
    public byte[][] groupMembers;
    /**
     * Each count equals the length of the matching enemyTypes row: row 1 has 5, row 2 has 11, and
     * so on up to row 7 with 5. Row 0 is null and its count is 0, so pickTarget never reads it.
     */
    private byte[] groupRounds = {0, 5, 11, 3, 5, 6, 1, 5};
    private short[][] enemyTypes = {null, {161, 5, 6, 181, 200}, {211, 225, 215, 213, 217, 56, 58, 204, 210, 63, 57},
            {37, 8, 34}, {191, 138, 201, 155, 208}, {26, 25, 18, 19, 28, 21}, {40}, {140, 2, 172, 190, 160}};
    public String[] labels2;
    public short[] unitGroup;
    public short[] leaders;
    public byte[] levels;
    public short[] attackPoints;
    public short[] unitMorale;
    public short[] cellRange;
    public byte[] memberCount;
    public byte[] overflowCounts;
    public byte[] altCount;
    public short[] unitScores;
    public short[][] groupUnits;
    public short[][] attackTargets;
    public short[][] reserveUnits;
    public String[] names;
    public byte[] maxEnergy;
    public byte[] energy;
    public byte[] actionPoints3;
    public byte[] animFrames;
    public byte[] healBonus;
    public byte[] agilities;
    public byte[] dexterity;
    public byte[] eventIds;
    public byte mode;
    public BattleCanvas view;
    public byte phase2;
    public byte playerIndex;
    public byte activeGroup;
    public byte targetSlot;
    public byte activeUnit;
    public byte targetUnit;
    public byte actorUnit;
    public short currentTarget;
    public short enemyIndex;
    public short[] baseTargets;
    public byte selectedCount2;
    public byte focusedCharacter;
    public boolean active4;
    public short firstTarget;
    public short cellCode;
    public byte cameraMode;
    public short bonusAttack;
    public short attackLimit;
    public short[] enemyIds;
    public short[] attackIds;
    public byte aliveCount;
    public byte activeSlot2;
    public byte comboCount;
    public byte actionPoints2;
    public byte[][] occupancy;
    private boolean autoMove;
    public byte[] targetX;
    public byte[] targetY;
    public byte[] attackCols;
    public byte[] attackRows;
    public byte[] enemyDef;
    public byte[] attackStates;
    private byte focusOrder;
    private byte colStep;
    public byte attackSteps;
    public byte colBase;
    public byte depthC;
    public boolean focusReady;
    public byte cursor;
    private boolean attacking;
    public byte chapter;
    public byte delay;
    public byte commandCode;

    public final boolean chooseTarget(short target, boolean enemySide) {
        if (enemySide) {
            if (target == enemyIds[0]) {
                phase2 = 2;
                attacking = true;
                enemyDef[0] = 3;
                // Clears the two high bits of the occupancy cell and keeps the low six.
                occupancy[targetY[0]][targetX[0]] &= 0x3F;
                if (enemyIds[0] == firstTarget)
                    chapter = 2;
                for (byte idx = 0; idx < activeSlot2; ++idx) {
                    if (attackStates[idx] == 2)
                        attackStates[idx] = 0;
                }
                cursor = 1;
                byte idx;
                // Stops at the first slot from 1 whose state is 0 or above 3. Reaching aliveCount
                // means every other enemy unit is already in state 1 to 3, so no slot is left to
                // move the cursor to, and false is returned.
                for (idx = 1; idx < aliveCount && enemyDef[idx] != 0 && enemyDef[idx] <= 3; ++idx) ;
                if (idx >= aliveCount) {
                    if (autoMove)
                        handleKey();
                    submitLogin();
                    // A false result goes back through runMode, and initBattle then sets phase 4,
                    // which ends its loop.
                    return false;
                }
                decrementLevel(cameraMode);
                cursor = idx;
                currentTarget = enemyIds[cursor];
                view.resetWarFlags();
                view.active2 = true;
                view.garrisonCount = false;
                view.inSubmenu = true;
            }
            // Index 0 was handled above, so this search starts at 1. When the leader matched, no
            // later slot does, and the method ends with true.
            for (byte idx = 1; idx < aliveCount; ++idx) {
                if (enemyIds[idx] == target) {
                    enemyDef[idx] = 3;
                    occupancy[targetY[idx]][targetX[idx]] &= 0x3F;
                    return true;
                }
            }
        } else {
            if (target == attackIds[0]) {
                phase2 = 2;
                attackStates[0] = 3;
                occupancy[attackRows[0]][attackCols[0]] &= 0x3F;
                for (byte idx = 1; idx < aliveCount; ++idx) {
                    if (enemyDef[idx] == 2)
                        enemyDef[idx] = 0;
                }
                view.cityNames = 5;
                return true;
            }
            for (byte idx = 1; idx < activeSlot2; ++idx) {
                if (attackIds[idx] == target) {
                    attackStates[idx] = 3;
                    occupancy[attackRows[idx]][attackCols[idx]] &= 0x3F;
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Same flow as chooseTarget, but units are put in state 2 instead of 3.
     */
    private boolean chooseAltTarget(short target, boolean enemySide) {
        if (enemySide) {
            if (target == enemyIds[0]) {
                phase2 = 2;
                attacking = true;
                enemyDef[0] = 2;
                occupancy[targetY[0]][targetX[0]] &= 0x3F;
                for (byte idx = 0; idx < activeSlot2; ++idx) {
                    if (attackStates[idx] == 2)
                        attackStates[idx] = 0;
                }
                cursor = 1;
                byte idx;
                for (idx = 1; idx < aliveCount && enemyDef[idx] != 0 && enemyDef[idx] <= 3; ++idx) ;
                if (idx >= aliveCount) {
                    if (autoMove)
                        handleKey();
                    submitLogin();
                    return false;
                }
                decrementLevel(cameraMode);
                cursor = idx;
                currentTarget = enemyIds[cursor];
                view.resetWarFlags();
                view.active2 = true;
                view.garrisonCount = false;
                view.inSubmenu = true;
            }
            for (byte idx = 1; idx < aliveCount; ++idx) {
                if (enemyIds[idx] == target) {
                    enemyDef[idx] = 2;
                    occupancy[targetY[idx]][targetX[idx]] &= 0x3F;
                    return true;
                }
            }
        } else {
            if (target == attackIds[0]) {
                phase2 = 2;
                attackStates[0] = 2;
                occupancy[attackRows[0]][attackCols[0]] &= 0x3F;
                for (byte idx = 1; idx < aliveCount; ++idx) {
                    if (enemyDef[idx] == 2)
                        enemyDef[idx] = 0;
                }
                view.cityNames = 5;
                return true;
            }
            for (byte idx = 1; idx < activeSlot2; ++idx) {
                if (attackIds[idx] == target) {
                    attackStates[idx] = 2;
                    occupancy[attackRows[idx]][attackCols[idx]] &= 0x3F;
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Commands 1 and 3 act on the attacking side by enemyIndex, and 2 and 4 act on the enemy side
     * by currentTarget. Any other code changes nothing and returns true.
     */
    private boolean runMode() {
        switch (commandCode) {
            case 1:
                return chooseTarget(enemyIndex, false);
            case 2:
                return chooseTarget(currentTarget, true);
            case 3:
                return chooseAltTarget(enemyIndex, false);
            case 4:
                return chooseAltTarget(currentTarget, true);
            default:
                return true;
        }
    }

    private void showNotice() {
        view.isPlayerTurn = true;
        view.setScreen((byte) 17);
        phase2 = 0;
        pumpFrames();
    }

    private void showWarning() {
        view.isPlayerTurn = true;
        view.setScreen((byte) 16);
        phase2 = 0;
        pumpFrames();
    }

    private void sendCommand(byte command) {
        view.setScreen((byte) 20);
        view.cityNames = command;
        phase2 = 0;
        uploadSaveData();
    }

    private void initBattle() {
        BattleThread self;
        self = this;
        phase2 = 0;
        self.cellCode = self.unitIds[self.activeGroup];
        self.cameraMode = self.targetUnit;
        self.firstTarget = self.unitGroup[self.cameraMode];
        self.activeSlot2 = self.selectedCount2;
        self.aliveCount = self.memberCount[self.cameraMode];
        for (byte idx = 0; idx < self.activeSlot2; ++idx)
            self.attackIds[idx] = self.baseTargets[idx];
        for (byte idx = 0; idx < self.aliveCount; ++idx)
            self.enemyIds[idx] = self.groupUnits[self.cameraMode][idx];
        self.bonusAttack = self.attackPoints[self.cameraMode];
        self.attackLimit = self.unitMorale[self.cameraMode];
        self.autoMove = true;
        for (byte idx = 0; idx < self.aliveCount; ++idx)
            self.enemyDef[idx] = 0;
        for (byte idx = 0; idx < self.activeSlot2; ++idx)
            self.attackStates[idx] = 0;
        self.focusOrder = 1;
        self.colStep = 1;
        self.attackSteps = 1;
        self.colBase = 1;
        self.depthC = 0;
        self.comboCount = 0;
        self.actionPoints2 = 0;
        self.focusReady = true;
        self.cursor = -1;
        // comboCount is zeroed just above, so the call starts from 0.
        self.comboCount = self.computeInitiative(self.enemyIds, self.aliveCount, self.enemyDef, self.comboCount);
        self.findFreeGeneralSlot();
        self.view.clearWarFlag();
        self.view.initCenterPos();
        self.view.showStartInfo();
        currentTarget = 0;
        uploadSaveData();
        this.phase2 = 0;
        while (true) {
            playTurn();
            if (this.phase2 == 2 || this.phase2 == 3) {
                // runBattle and the screen change may overwrite phase2, so the saved value is put
                // back before runMode, which can replace it with 4.
                byte savedPhase = this.phase2;
                runBattle();
                view.setScreen((byte) 20);
                view.resetWarFlags();
                this.phase2 = savedPhase;
                if (!runMode()) {
                    this.phase2 = 4;
                }
                continue;
            }
            if (this.phase2 == 5) {
                // Cleared so that pumpFrames inside showNotice waits for a fresh choice, which the
                // switch below then reads.
                this.phase2 = 0;
                showNotice();
                // Only choices 1 to 4 send a command; any other value sends nothing.
                switch (this.phase2) {
                    case 1:
                        sendCommand((byte) 11);
                        break;
                    case 2:
                        sendCommand((byte) 10);
                        break;
                    case 3:
                        sendCommand((byte) 12);
                        break;
                    case 4:
                        sendCommand((byte) 13);
                        break;
                }
                this.phase2 = 5;
                view.resetWarFlags();
                continue;
            }
            if (this.phase2 == 6) {
                showWarning();
                // Only choices 1 and 2 send a command.
                switch (this.phase2) {
                    case 1:
                        sendCommand((byte) 14);
                        break;
                    case 2:
                        sendCommand((byte) 10);
                        break;
                }
                this.phase2 = 6;
                view.resetWarFlags();
                continue;
            }
            // Phase 0 repeats the turn; any other positive phase, such as 1, 4 or 99, ends the
            // loop.
            if (this.phase2 > 0) {
                break;
            }
        }
    }

    private void assignTarget(byte group, byte position, short unitId) {
        for (int i = 0; i < groupCount[group]; ++i)
            unitGroup[groupMembers[group][i]] = unitId;
        moveToFront(unitId, position);
        // Marks the chosen unit with 100, which ranks it above any unit with a smaller event value
        // in a later mode 1 scan.
        eventIds[unitId] = 100;
        unitIds[group] = unitId;
    }

    /**
     * Modes other than 1 and 2 leave the group unchanged.
     */
    private void pickTarget(byte group) {
        if (mode == 1) {
            byte grp;
            grp = group;
            BattleThread self = this;
            byte bestEvent = -1;
            short best = 0;
            byte bestGroup = 0;
            for (int i = 0; i < self.groupRounds[grp]; ++i) {
                for (int slotIndex = 0; slotIndex < self.groupCount[grp]; ++slotIndex) {
                    byte member = self.groupMembers[grp][slotIndex];
                    for (int i2 = 0; i2 < self.memberCount[member]; ++i2) {
                        short cand = self.groupUnits[member][i2];
                        // The strict comparison keeps the first unit found on a tie. bestEvent
                        // starts at -1, so a unit with event 0 still qualifies, and best stays 0
                        // in group 0 only if no unit was seen at all.
                        if (self.eventIds[cand] > bestEvent) {
                            bestEvent = self.eventIds[cand];
                            best = cand;
                            bestGroup = member;
                        }
                        // Round i tests only the i-th listed type. So an earlier entry in the
                        // enemyTypes row wins over a later one, whatever the member order, and the
                        // first match assigns at once.
                        if (cand == self.enemyTypes[grp][i]) {
                            self.assignTarget(grp, member, cand);
                            return;
                        }
                    }
                }
            }
            self.assignTarget(grp, bestGroup, best);
            return;
        }
        if (mode == 2) {
            byte grp;
            grp = group;
            BattleThread self = this;
            int best = -1;
            short bestUnit = 0;
            byte bestGroup = 0;
            for (int slotIndex = 0; slotIndex < self.groupRounds[grp]; ++slotIndex) {
                for (int i2 = 0; i2 < self.groupCount[grp]; ++i2) {
                    byte member = self.groupMembers[grp][i2];
                    for (int i3 = 0; i3 < self.memberCount[member]; ++i3) {
                        short cand = self.groupUnits[member][i3];
                        // The three byte values are summed as an int, so they cannot overflow; for
                        // example 10 + 20 + 30 scores 60.
                        if (self.animFrames[cand] + self.actionPoints3[cand] + self.dexterity[cand] > best) {
                            best = self.animFrames[cand] + self.actionPoints3[cand] + self.dexterity[cand];
                            bestUnit = cand;
                            bestGroup = member;
                        }
                        if (cand == self.enemyTypes[grp][slotIndex]) {
                            self.assignTarget(grp, member, cand);
                            return;
                        }
                    }
                }
            }
            self.assignTarget(grp, bestGroup, bestUnit);
        }
    }

    // Handles input and repaints about every 100 ms until a phase is set.
    private void pumpFrames() {
        long frameStart = System.currentTimeMillis();
        while (true) {
            // Input is handled before the phase check, so a key can set the phase that ends this
            // loop. The key stays pending while the view is confirming and is handled again on the
            // next frame.
            if (view.keyAction != 0) {
                view.handleKey2();
                if (!view.isConfirming)
                    view.keyAction = 0;
            }
            if (phase2 > 0)
                break;
            long elapsed;
            // Pads each frame to 100 ms: work that took 30 ms sleeps the remaining 70. An
            // interruption just ends the wait early.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
                try {
                    synchronized (this) {
                        Thread.sleep(100L - elapsed);
                    }
                } catch (Exception ex) {
                }
            }
            view.repaint();
            frameStart = System.currentTimeMillis();
        }
    }

    private void showEventMessage(byte kind, short first, short second) {
        view.showEventMessage(kind, first, second);
        pumpFrames();
        // Cleared afterwards so the phase that closed the message does not reach the caller.
        phase2 = 0;
    }

    private void executePending() {
        view.setScreen((byte) 4);
        phase2 = 0;
        if (chapter == 1) {
            // The old unit is read before pickTarget replaces it, so the message can show both the
            // old and the new unit.
            short unit = unitIds[targetSlot];
            pickTarget(targetSlot);
            showEventMessage((byte) 6, unit, unitIds[targetSlot]);
            chapter = 0;
        } else if (chapter == 2) {
            short unit = unitIds[playerIndex];
            showEventMessage((byte) 2, unit, (short) 0);
            BattleThread self = this;
            delay = 22;
            self.activeUnit = self.groupMembers[self.playerIndex][0];
            self.active4 = true;
            // The cursor and confirm screens repeat until the confirm phase is above 1; a phase of
            // 0 or 1 returns to the cursor.
            while (true) {
                self.view.setScreen((byte) 4);
                self.view.locateCursor();
                self.pumpFrames();
                self.actorUnit = self.activeUnit;
                self.phase2 = 0;
                self.view.setScreen((byte) 7);
                self.pumpFrames();
                if (self.phase2 > 1) {
                    break;
                }
                self.phase2 = 0;
            }
            // currentTarget becomes the group's unit, with the cursor's activeUnit passed as its
            // position.
            self.assignTarget(self.playerIndex, self.activeUnit, self.currentTarget);
            self.phase2 = 0;
            self.view.setScreen((byte) 4);
            showEventMessage((byte) 6, unit, unitIds[playerIndex]);
            chapter = 0;
        } else {
            if (chapter == 3) {
                focusedCharacter = 1;
                chapter = 0;
                showEventMessage((byte) 5, unitIds[playerIndex], (short) 0);
                // Returns with phase 99 instead of the usual 4.
                phase2 = 99;
                return;
            }
            if (chapter == 4) {
                showEventMessage((byte) 5, unitIds[targetSlot], (short) 0);
                chapter = 0;
            }
        }
        // Chapter 0 and any unlisted value also end here.
        phase2 = 4;
    }
}
