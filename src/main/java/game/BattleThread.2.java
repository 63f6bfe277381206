package game;

// Part 3 of 19 of the BattleThread class. This part holds the score and rank
// calculations, the placement of units along the board edges, and the moves
// of units between cells.
// Used here, declared in other parts:
//   private static int scaleInRange(int value, int low, int high, int outLow, int outHigh)
//   private static int spanShare(int value, int low, int high)
//   private void trackBest(int limit, int extra, byte kind)
public final class BattleThread extends Thread {

    public byte[] flags;

    public short[] unitIds;

    public byte[][] groupMembers;

    public byte[] unitFlags;

    public String[] labels2;

    public short[] unitGroup;

    public short[] leaders;

    public byte[] levels;

    public short[] attackPoints;

    public byte[] memberCount;

    public short[][] groupUnits;

    public byte[] tileTerrain;

    public short[] attacks;

    public byte[] actionPoints3;

    public byte[] animFrames;

    public byte[] eventIds;

    public short[] bonuses;

    public byte[] rewardLevels;

    public byte[] colors;

    /**
     * Percentages indexed by rewardLevels or colors in refreshStats.
     */
    private byte[] bonusPercents = {5, 7, 12, 18, 25, 50, 50, 50, 6, 10, 15, 20, 24, 26, 45, 50, 8, 10, 12, 20, 25, 30, 50, 50, 5,
            8, 10, 15, 20, 25, 50, 60};

    public short currentTarget;

    public short enemyIndex;

    public int battleType;

    public byte homeUnits;

    public byte awayUnits;

    /**
     * Seven rows of sixteen cells, indexed as board[y][x].
     */
    public byte[][] board = {new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16],
            new byte[16]};

    public byte[][] rowPos;

    public byte[][] adjacency2;

    public byte[][] dialogTableC;

    public short[][] battleRates;

    public short[][] battleBonuses;

    public byte[][] mapDataA;

    public byte[][] amounts;

    public boolean[][] pending;

    public boolean[][] alive;

    public int score;

    public byte rank;

    private int bestScore;

    public byte[] exportBuffer;

    /**
     * Averages levels over groups 1 to 36. The result sets export level 5, adds to score and
     * feeds trackBest.
     */
    public final void updateTimers() {
        int total = 0;
        byte group;
        for (group = 1; group < 37; ++group) {
            total += this.levels[group];
        }

        int average = total / 36;
        int level = average >= 99 ? 5 : (average >= 90 ? 4 : (average >= 80 ? 3 : (average >= 60 ? 2 : (average >= 30 ? 1 : 0))));
        this.exportBuffer[5] = ((byte) level);
        int limit = average >= 99 ? 2000 : (average >= 90 ? 2000 : (average >= 80 ? 1000 : (average >= 60 ? 1000 : (average >= 30 ? 667 : 333))));
        int extra = average >= 60 ? 0 : (average >= 30 ? BattleThread.spanShare(average, 30, 59) : BattleThread.spanShare(average, 0, 29));
        this.score += (average >= 99 ? 70 : (average >= 90 ? BattleThread.scaleInRange(average, 90, 98, 40, 60) : (average >= 80 ? BattleThread.scaleInRange(average, 80, 89, 30, 39) : (average >= 60 ? BattleThread.scaleInRange(average, 60, 79, 10, 29) : (average >= 30 ? BattleThread.scaleInRange(average, 30, 59, 1, 9) : 0)))));
        this.trackBest(limit, extra, ((byte) 5));
    }

    public final void handleTacticKeys() {
        int total = 0;
        byte group;
        for (group = 1; group < 37; ++group) {
            byte member;
            for (member = 1; member < this.memberCount[group]; ++member) {
                total += this.attacks[this.groupUnits[group][member]];
            }
        }

        // The divisor is fixed at 222, whatever the number of members summed.
        int average = total / 222;
        int level = average >= 1000 ? 5 : (average >= 900 ? 4 : (average >= 800 ? 3 : (average >= 700 ? 2 : (average >= 500 ? 1 : 0))));
        this.exportBuffer[6] = ((byte) level);
        int limit = average >= 1000 ? 2000 : (average >= 900 ? 2000 : (average >= 800 ? 1000 : (average >= 700 ? 1000 : (average >= 500 ? 667 : 333))));
        int extra = average >= 700 ? 0 : (average >= 500 ? BattleThread.spanShare(average, 500, 699) : BattleThread.spanShare(average, 0, 499));
        this.score += (average >= 1000 ? 100 : (average >= 900 ? BattleThread.scaleInRange(average, 900, 999, 60, 80) : (average >= 800 ? BattleThread.scaleInRange(average, 800, 899, 50, 59) : (average >= 700 ? BattleThread.scaleInRange(average, 700, 799, 20, 49) : (average >= 500 ? BattleThread.scaleInRange(average, 500, 699, 1, 19) : 0)))));
        this.trackBest(limit, extra, ((byte) 6));
    }

    public final void updateState() {
        // The sum starts at -100 and covers groups 1 to 35 only, and the divisor is fixed at 221.
        int total = -100;
        byte group;
        for (group = 1; group < 36; ++group) {
            byte member;
            for (member = 1; member < this.memberCount[group]; ++member) {
                total += this.eventIds[this.groupUnits[group][member]];
            }
        }

        int average = total / 221;
        int level = average >= 99 ? 6 : (average >= 95 ? 5 : (average >= 90 ? 4 : (average >= 80 ? 3 : (average >= 60 ? 2 : (average >= 36 ? 1 : 0)))));
        this.exportBuffer[4] = ((byte) level);
        int limit = average >= 99 ? 2000 : (average >= 95 ? 2000 : (average >= 90 ? 1000 : (average >= 80 ? 1000 : (average >= 60 ? 750 : (average >= 36 ? 500 : 250)))));
        int extra = average >= 80 ? 0 : (average >= 60 ? BattleThread.spanShare(average, 60, 79) : (average >= 36 ? BattleThread.spanShare(average, 36, 59) : BattleThread.spanShare(average, 0, 35)));
        this.score += (average >= 99 ? 100 : (average >= 95 ? BattleThread.scaleInRange(average, 95, 98, 50, 70) : (average >= 90 ? BattleThread.scaleInRange(average, 90, 94, 30, 49) : (average >= 80 ? BattleThread.scaleInRange(average, 80, 899, 29, 29) : (average >= 60 ? BattleThread.scaleInRange(average, 60, 79, 10, 19) : (average >= 36 ? BattleThread.scaleInRange(average, 36, 59, 1, 9) : 0))))));
        this.trackBest(limit, extra, ((byte) 4));
    }

    public final void showStartInfo() {
        int total = 0;
        byte group;
        for (group = 1; group < 36; ++group) {
            byte member;
            for (member = 1; member < this.memberCount[group]; ++member) {
                total += this.bonuses[this.groupUnits[group][member]];
            }
        }

        int average = total / 222;
        this.score += (average >= 30000 ? 100 : (average >= 20000 ? BattleThread.scaleInRange(average, 20000, 29999, 50, 70) : (average >= 15000 ? BattleThread.scaleInRange(average, 15000, 19999, 30, 49) : (average >= 10000 ? BattleThread.scaleInRange(average, 10000, 14999, 29, 29) : (average >= 7000 ? BattleThread.scaleInRange(average, 7000, 9999, 1, 19) : 0)))));
        // Rank 9 is kept only with an average of 20000 or more. Below that it falls to 8 and
        // bestScore is set to 1000.
        if (this.rank == 9) {
            if (average < 20000) {
                this.rank = 8;
                this.bestScore = 1000;
            }
        }
    }

    public final void handleKey3() {
        int counted = 222;
        int total = 0;
        byte group;
        for (group = 1; group < 36; ++group) {
            byte member;
            for (member = 1; member < this.memberCount[group]; ++member) {
                byte frame = this.animFrames[this.groupUnits[group][member]];
                if (frame < 90) {
                    total += frame;
                }
                else {
                    // values of 90 and above are left out of the average
                    --counted;
                }
            }
        }

        // counted drops once for each excluded frame, so it must stay above zero or the division
        // throws ArithmeticException.
        int average = total / counted;
        this.score += (average >= 89 ? 100 : (average == 88 ? 80 : (average == 87 ? 60 : (average >= 86 ? 50 : (average >= 80 ? BattleThread.scaleInRange(average, 80, 84, 20, 40) : (average >= 70 ? BattleThread.scaleInRange(average, 70, 79, 1, 19) : 0))))));
        // Same demotion as in showStartInfo, with a threshold of 80.
        if(this.rank == 9) {
            if(average < 80) {
                this.rank = 8;
                this.bestScore = 1000;
            }
        }
    }

    public final void locateCursor() {
        int points = 0;
        int typeCount = 0;
        byte group;
        byte member;
        for (group = 1; group < 36; ++group) {
            for (member = 1; member < this.memberCount[group]; ++member) {
                switch (this.rewardLevels[this.groupUnits[group][member]]) {
                    case 5:
                    case 6:
                    case 7:
                        points += 100;
                        break;
                    case 14:
                        ++typeCount;

                        // only the first three of this type count
                        if (typeCount <= 3) {
                            points += 100;
                        }

                        break;
                    case 15:
                    case 23:
                        points += 45;
                        break;
                    case 22:
                        points += 55;
                        break;
                    default:
                        break;
                }

                switch (this.colors[this.groupUnits[group][member]]) {
                    case 30:
                        points += 55;
                        break;
                    case 31:
                        points += 100;
                        break;
                    default:
                        break;
                }
            }
        }

        // Adds one eighth of the points. Example: 800 points add 100.
        this.score += (points * 100 / 800);
    }

    // Largest root from 15 down whose square does not exceed the value.
    public static byte encodeValue(short value) {
        // Example: 50 gives 7, any value of 225 or more gives 15, and values below 1 give 0.
        byte root;
        for (root = 15; root > 0; --root) {
            if (root * root <= value) {
                return root;
            }
        }

        return 0;
    }

    /**
     * Maps 0 to 5 onto 3, 5, 7, 8, 10 and 12. Every other input gives 100.
     */
    public static byte setScreen(byte s) {
        switch (s) {
            case 0: {
                return 3;
            }
            case 1: {
                return 5;
            }
            case 2: {
                return 7;
            }
            case 3: {
                return 8;
            }
            case 4: {
                return 10;
            }
            case 5: {
                return 12;
            }
            default: {
                return 100;
            }
        }
    }

    /**
     * Sets bit 0x80 for an enemy and 0x40 for a player. Both bits can be set on one cell. x must
     * be in 0 to 15 and y in 0 to 6.
     */
    public final void markOccupied(byte x, byte y, boolean isEnemy) {
        if (isEnemy) {
            this.board[y][x] |= 0x80;
            return;
        }

        this.board[y][x] |= 0x40;
    }

    /**
     * Fills slots start to end-1 of one side with the given type and returns the part of total not
     * yet handed out, so calls can be chained to continue the same split.
     */
    private int assignRange(boolean isPlayer, byte start, byte end, int total, byte type) {
        byte slot;
        if (isPlayer) {
            for (slot = start; slot < end; ++slot) {
                this.mapDataA[0][slot] = 3;
                this.dialogTableC[0][slot] = type;
                // Each slot takes the remaining total divided by the number of slots still to
                // fill, so the last slot absorbs the remainder. Example: homeUnits 5, slots 1 to
                // 4, total 10 gives 2, 2, 3, 3. The byte cast wraps any share above 127.
                this.amounts[0][slot] = ((byte) (total / (this.homeUnits - slot)));
                total -= this.amounts[0][slot];
                // dialogTableC must be set before this call, because refreshStats picks the rate
                // from it.
                this.refreshStats(true, slot);
                this.alive[0][slot] = true;
            }
        }
        else {
            for (slot = start; slot < end; ++slot) {
                this.mapDataA[1][slot] = 2;
                this.dialogTableC[1][slot] = type;
                this.amounts[1][slot] = ((byte) (total / (this.awayUnits - slot)));
                total -= this.amounts[1][slot];
                this.refreshStats(false, slot);
                this.alive[1][slot] = true;
            }
        }

        return total;
    }

    /**
     * Slots 1 to threshold1-1 get type 1, threshold1 to threshold2-1 get type 2, and the rest get
     * type 3. A total above 11 at or past threshold2 assigns nothing.
     */
    private void assignBands(byte total, int capacity, boolean isPlayer, byte threshold1, byte threshold2) {
        if (total < threshold1) {
            this.assignRange(isPlayer, ((byte) 1), total, capacity, ((byte) 1));
            return;
        }

        if (total < threshold2) {
            // The inner call runs first; its leftover capacity becomes the total for the next
            // band.
            this.assignRange(isPlayer, threshold1, total, this.assignRange(isPlayer, ((byte) 1), threshold1, capacity, ((byte) 1)), ((byte) 2));
            return;
        }

        if (total <= 11) {
            this.assignRange(isPlayer, threshold2, total, this.assignRange(isPlayer, threshold1, threshold2, this.assignRange(isPlayer, ((byte) 1), threshold1, capacity, ((byte) 1)), ((byte) 2)), ((byte) 3));
        }
    }

    public final void placeFromKind(boolean isPlayer) {
        short capacity = isPlayer ? this.attacks[this.currentTarget] : this.attacks[this.enemyIndex];
        byte total = isPlayer ? this.homeUnits : this.awayUnits;
        short unit = isPlayer ? this.currentTarget : this.enemyIndex;
        // Terrain outside 1 to 8 assigns no slots.
        switch (this.tileTerrain[unit]) {
            case 1: {
                this.assignBands(total, capacity, isPlayer, ((byte) 3), ((byte) 6));
                break;
            }
            case 2: {
                this.assignBands(total, capacity, isPlayer, ((byte) 3), ((byte) 7));
                break;
            }
            case 3: {
                this.assignBands(total, capacity, isPlayer, ((byte) 4), ((byte) 7));
                break;
            }
            case 4: {
                this.assignBands(total, capacity, isPlayer, ((byte) 5), ((byte) 8));
                break;
            }
            case 5: {
                this.assignBands(total, capacity, isPlayer, ((byte) 6), ((byte) 9));
                break;
            }
            case 6: {
                this.assignBands(total, capacity, isPlayer, ((byte) 6), ((byte) 10));
                break;
            }
            case 7: {
                this.assignBands(total, capacity, isPlayer, ((byte) 7), ((byte) 10));
                break;
            }
            case 8: {
                this.assignBands(total, capacity, isPlayer, ((byte) 7), ((byte) 12));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Has a side effect: type 1 slots are converted to type 2, so the count is of all slots now
     * holding type 2.
     */
    public final byte countDrawn(boolean isPlayer) {
        byte count = 0;
        byte slot;
        if (isPlayer) {
            for (slot = 1; slot < this.homeUnits; ++slot) {
                if (this.dialogTableC[0][slot] == 1) {
                    this.dialogTableC[0][slot] = 2;
                }

                if (this.dialogTableC[0][slot] == 1 || this.dialogTableC[0][slot] == 2) {
                    ++count;
                }
            }
        }
        else {
            for (slot = 1; slot < this.awayUnits; ++slot) {
                if (this.dialogTableC[1][slot] == 1) {
                    this.dialogTableC[1][slot] = 2;
                }

                if (this.dialogTableC[1][slot] == 1 || this.dialogTableC[1][slot] == 2) {
                    ++count;
                }
            }
        }

        return count;
    }

    private void placeRowsAlongEdge(boolean isPlayer, byte count) {
        byte slot;
        if (isPlayer) {
            for (slot = 1; slot <= count; ++slot) {
                // rowPos holds the column and adjacency2 the row, matching markOccupied(x, y).
                // Slots alternate between rows 0 and 6, starting at column 8 for the player and 7
                // for the enemy and moving one column back every two slots.
                this.rowPos[0][slot] = ((byte) (8 - (slot - 1) / 2));
                this.adjacency2[0][slot] = ((byte) ((slot - 1) % 2 * 6));
                this.markOccupied(this.rowPos[0][slot], this.adjacency2[0][slot], false);
            }
            return;
        }

        for (slot = 1; slot <= count; ++slot) {
            this.rowPos[1][slot] = ((byte) (7 + (slot - 1) / 2));
            this.adjacency2[1][slot] = ((byte) ((slot - 1) % 2 * 6));
            this.markOccupied(this.rowPos[1][slot], this.adjacency2[1][slot], true);
        }
    }

    private void placeRowsFromEnd(boolean isPlayer, byte count) {
        byte offset;
        if (isPlayer) {
            for (offset = 1; offset <= count; ++offset) {
                // The last slots go in column 2 (player) or 13 (enemy), at rows 1, 2, 3 and so on.
                // count must stay at 6 or below to remain on the 7-row board.
                this.rowPos[0][this.homeUnits - offset] = 2;
                this.adjacency2[0][this.homeUnits - offset] = offset;
                this.markOccupied(this.rowPos[0][this.homeUnits - offset], this.adjacency2[0][this.homeUnits - offset], false);
            }
            return;
        }

        for (offset = 1; offset <= count; ++offset) {
            this.rowPos[1][this.awayUnits - offset] = 13;
            this.adjacency2[1][this.awayUnits - offset] = offset;
            this.markOccupied(this.rowPos[1][this.awayUnits - offset], this.adjacency2[1][this.awayUnits - offset], true);
        }
    }

    /**
     * Together the two calls fill slots 1 to units-1 exactly once. Example: units 10, terrain 4
     * puts slots 1 to 4 along the edge and slots 9 down to 5 at the end column.
     */
    public final void placeAlongSide(boolean isPlayer, byte terrain) {
        byte units = isPlayer ? this.homeUnits : this.awayUnits;
        if (terrain > 6) {
            this.placeRowsAlongEdge(isPlayer, ((byte) 6));
            this.placeRowsFromEnd(isPlayer, ((byte) (units - 7)));
        }
        else {
            this.placeRowsAlongEdge(isPlayer, terrain);
            this.placeRowsFromEnd(isPlayer, ((byte) (units - terrain - 1)));
        }
    }

    /**
     * Lays out player slots 1 to count-1 in one of four shapes. Any other pattern places nothing.
     */
    public final void getGeneralStat(byte count, byte pattern) {
        switch (pattern) {
            case 0: {
                byte slot = 1;
                while (slot < count) {
                    // Groups of three slots fill columns 4, 3 and 2, at rows 6-4, 4-2 and 2-0.
                    // Slots past the ninth all land at column 2, row 6.
                    byte band = ((byte) ((slot - 1) / 3));
                    byte position = ((byte) ((slot - 1) % 3));
                    int row = 1;
                    byte column = 6;
                    if (band == 0) {
                        row = 3;
                        column = ((byte) (6 - position));
                    } else if (band == 1) {
                        row = 2;
                        column = ((byte) (4 - position));
                    } else if (band == 2) {
                        row = 1;
                        column = ((byte) (2 - position));
                    }

                    this.rowPos[0][slot] = ((byte) (row + 1));
                    this.adjacency2[0][slot] = column;
                    this.markOccupied(this.rowPos[0][slot], this.adjacency2[0][slot], false);
                    ++slot;
                }

                break;
            }
            case 1: {
                byte slot = 1;
                while (slot < count) {
                    byte row = ((byte) (3 - (slot - 1) / 4));
                    // Odd slots count down from row 6 and even slots count up from row 0. The
                    // column drops by one every four slots, starting at 4.
                    byte column = slot % 2 == 1 ? ((byte) (6 - (slot + 1) / 4)) : ((byte) (slot / 4));
                    this.rowPos[0][slot] = ((byte) (row + 1));
                    this.adjacency2[0][slot] = column;
                    this.markOccupied(this.rowPos[0][slot], this.adjacency2[0][slot], false);
                    ++slot;
                }

                break;
            }
            case 2: {
                byte slot = 1;
                while (slot < count) {
                    int offset;
                    byte index;
                    if (slot > 7) {
                        index = ((byte) (slot - 7));
                        offset = -2;
                    }
                    else {
                        index = slot;
                        offset = 0;
                    }

                    // Wedge shape. Slot 1 goes to column 5, row 3, and slots 2 and 3 to column 4,
                    // rows 4 and 2. From slot 8 the wedge restarts two columns back.
                    byte row = ((byte) (offset + (byte) (4 - index / 2)));
                    byte column = index % 2 == 1 ? ((byte) (3 - index / 2)) : ((byte) (3 + index / 2));
                    this.rowPos[0][slot] = ((byte) (row + 1));
                    this.adjacency2[0][slot] = column;
                    this.markOccupied(this.rowPos[0][slot], this.adjacency2[0][slot], false);
                    ++slot;
                }

                break;
            }
            case 3: {
                byte slot = 1;
                while (slot < count) {
                    byte index;
                    int row;
                    if (slot > 5) {
                        index = ((byte) (slot - 5));
                        row = -2;
                    }
                    else {
                        index = slot;
                        row = 0;
                    }

                    int shift = 0;
                    if (index > 3) {
                        index = ((byte) (index - 3));
                        --row;
                        shift = -1;
                    }

                    row += 4;
                    // Groups of three use rows 3, 5 and 1, shifted up one row for indices 4 and
                    // above. Slots after the fifth start again two columns back.
                    byte column = index == 1 ? ((byte) (shift + 3)) : (index == 2 ? ((byte) (shift + 5)) : ((byte) (shift + 1)));
                    this.rowPos[0][slot] = ((byte) (row + 1));
                    this.adjacency2[0][slot] = column;
                    this.markOccupied(this.rowPos[0][slot], this.adjacency2[0][slot], false);
                    ++slot;
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Mirror of getGeneralStat for side 1. Each enemy column is 15 minus the player's column for
     * the same slot, and the row index is unchanged. Example: pattern 0, slot 1 puts the player at
     * column 4 and the enemy at column 11.
     */
    public final void layoutPatternOpponent(byte count, byte pattern) {
        switch (pattern) {
            case 0: {
                byte slot = 1;
                while (slot < count) {
                    byte band = ((byte) ((slot - 1) / 3));
                    byte position = ((byte) ((slot - 1) % 3));
                    int row = 14;
                    byte column = 6;
                    if (band == 0) {
                        row = 12;
                        column = ((byte) (6 - position));
                    }
                    else if (band == 1) {
                        row = 13;
                        column = ((byte) (4 - position));
                    }
                    else if (band == 2) {
                        row = 14;
                        column = ((byte) (2 - position));
                    }

                    this.rowPos[1][slot] = ((byte) (row - 1));
                    this.adjacency2[1][slot] = column;
                    this.markOccupied(this.rowPos[1][slot], this.adjacency2[1][slot], true);
                    ++slot;
                }

                break;
            }
            case 1: {
                byte slot = 1;
                while (slot < count) {
                    byte row = ((byte) (12 + (slot - 1) / 4));
                    byte column = slot % 2 == 1 ? ((byte) (6 - (slot + 1) / 4)) : ((byte) (slot / 4));
                    this.rowPos[1][slot] = ((byte) (row - 1));
                    this.adjacency2[1][slot] = column;
                    this.markOccupied(this.rowPos[1][slot], this.adjacency2[1][slot], true);
                    ++slot;
                }

                break;
            }
            case 2: {
                byte slot = 1;
                while (slot < count) {
                    int offset;
                    byte index;
                    if (slot > 7) {
                        index = ((byte) (slot - 7));
                        offset = 2;
                    }
                    else {
                        index = slot;
                        offset = 0;
                    }

                    byte row = ((byte) (offset + (byte) (11 + index / 2)));
                    byte column = index % 2 == 1 ? ((byte) (3 - index / 2)) : ((byte) (3 + index / 2));
                    this.rowPos[1][slot] = ((byte) (row - 1));
                    this.adjacency2[1][slot] = column;
                    this.markOccupied(this.rowPos[1][slot], this.adjacency2[1][slot], true);
                    ++slot;
                }

                break;
            }
            case 3: {
                byte slot = 1;
                while (slot < count) {
                    byte index;
                    int row;
                    if (slot > 5) {
                        index = ((byte) (slot - 5));
                        row = 2;
                    }
                    else {
                        index = slot;
                        row = 0;
                    }

                    int shift = 0;
                    if (index > 3) {
                        index = ((byte) (index - 3));
                        ++row;
                        shift = -1;
                    }

                    row = ((byte) (row + 11));
                    byte column = index == 1 ? ((byte) (shift + 3)) : (index == 2 ? ((byte) (shift + 5)) : ((byte) (shift + 1)));
                    this.rowPos[1][slot] = ((byte) (row - 1));
                    this.adjacency2[1][slot] = column;
                    this.markOccupied(this.rowPos[1][slot], this.adjacency2[1][slot], true);
                    ++slot;
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Recomputes one slot's rate and bonus from the side's acting unit. rewardLevels and colors index
     * bonusPercents, so they must lie in 0 to 31.
     */
    public final void refreshStats(boolean isPlayer, byte slot) {
        int side;
        short unit;
        if (isPlayer) {
            side = 0;
            unit = this.currentTarget;
        }
        else {
            side = 1;
            unit = this.enemyIndex;
        }

        this.pending[side][slot] = false;
        this.alive[side][slot] = true;
        if (this.dialogTableC[side][slot] == 0) {
            // Example: actionPoints3 50 and 12 percent give 50 + 6 = 56. Types 2 and 3 give 50 * 3
            // / 5 = 30. Any other type keeps the previous rate.
            this.battleRates[side][slot] = ((short) (this.actionPoints3[unit] + this.actionPoints3[unit] * this.bonusPercents[this.rewardLevels[unit]] / 100));
        } else if (this.dialogTableC[side][slot] == 1) {
            this.battleRates[side][slot] = ((short) this.actionPoints3[unit]);
        } else if (this.dialogTableC[side][slot] == 2 || this.dialogTableC[side][slot] == 3) {
            this.battleRates[side][slot] = ((short) (this.actionPoints3[unit] * 3 / 5));
        }

        // A rate is never left at 0. Integer division can floor a small value to 0.
        if (this.battleRates[side][slot] == 0) {
            this.battleRates[side][slot] = 1;
        }

        // Only battle type 0 applies the color percentage. Every other type copies the rate.
        if (this.battleType == 0) {
            this.battleBonuses[side][slot] = ((short) (this.actionPoints3[unit] + this.actionPoints3[unit] * this.bonusPercents[this.colors[unit]] / 100));
            return;
        }

        this.battleBonuses[side][slot] = this.battleRates[side][slot];
    }

    /**
     * No bounds check is made, so the caller must keep the cell on the board. Stepping off it
     * throws ArrayIndexOutOfBoundsException. mapDataA records the step: 0 left, 1 right, 2 up, 3
     * down.
     */
    private void moveLeft(byte actorType, byte rowNum) {
        // Only the occupancy bits 0x80 and 0x40 travel with the unit to the new cell.
        byte flags = ((byte) (this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] & 192));
        // Masking with 50 clears both occupancy bits from the old cell before the index changes.
        this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] &= 50;
        --this.adjacency2[actorType][rowNum];
        this.mapDataA[actorType][rowNum] = 0;
        this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] |= flags;
    }

    private void moveRight(byte actorType, byte rowNum) {
        byte flags = ((byte) (this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] & 192));
        this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] &= 50;
        ++this.adjacency2[actorType][rowNum];
        this.mapDataA[actorType][rowNum] = 1;
        this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] |= flags;
    }

    private void moveUp(byte actorType, byte rowNum) {
        byte flags = ((byte) (this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] & 192));
        this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] &= 50;
        --this.rowPos[actorType][rowNum];
        this.mapDataA[actorType][rowNum] = 2;
        this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] |= flags;
    }

    private void moveDown(byte actorType, byte rowNum) {
        byte flags = ((byte) (this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] & 192));
        this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] &= 50;
        ++this.rowPos[actorType][rowNum];
        this.mapDataA[actorType][rowNum] = 3;
        this.board[this.adjacency2[actorType][rowNum]][this.rowPos[actorType][rowNum]] |= flags;
    }
}
