package game;
import java.util.Random;

/**
 * Per-unit state lives in parallel arrays. Index [0] is the home side (homeUnits entries) and [1]
 * is the away side (awayUnits entries). A unit sits at board[adjacency2][rowPos], with the first
 * index 0..6 and the second 0..15.
 */
public final class BattleThread extends Thread {
    public byte[] flags;
    public short[] unitIds;
    public byte[][] groupMembers;
    public byte[] unitFlags;
    public short[] unitGroup;
    public byte[] levels;
    public byte[] cellRows;
    public byte[] tileTerrain;
    public byte[] guards;
    public short[] attacks;
    public byte[] maxEnergy;
    public byte[] energy;
    public byte[] actionPoints3;
    public byte[] rewardLevels;
    public byte[] colors;
    private byte[] bonusPercents = {5, 7, 12, 18, 25, 50, 50, 50, 6, 10, 15, 20, 24, 26, 45, 50, 8, 10, 12, 20, 25, 30, 50, 50, 5, 8, 10, 15, 20, 25, 50, 60};
    public BattleCanvas view;
    private Random random;
    public short currentTarget;
    public short enemyIndex;
    public byte homeUnits;
    public byte awayUnits;
    public byte[][] board = new byte[7][16];
    public byte[][] rowPos;
    public byte[][] adjacency2;
    public byte[][] dialogTableC;
    public byte[][] mapDataA;
    public byte[][] actionTypes;
    public boolean[][] alive;
    public byte commandCode;
    public byte formationA;
    public byte cooldownCounter;
    public byte damageRoll;
    public byte[] actionTable;
    public short healthBonus;
    public short attackBonus;
    public short defenseBonus;
    public short enemyBoostB;
    public boolean bonusActive;
    private byte aggression;

    // Directions 0 and 1 step along the board's first index, 2 and 3 along its second.
    private synchronized void stepUnit(byte unit, byte direction, boolean isEnemy) {
        byte row = 0;
        byte col = 0;
        if (isEnemy) {
            row = this.rowPos[1][unit];
            col = this.adjacency2[1][unit];
        } else {
            row = this.rowPos[0][unit];
            col = this.adjacency2[0][unit];
        }
        switch (direction) {
            case 0:
                --col;
                break;
            case 1:
                ++col;
                break;
            case 2:
                --row;
                break;
            case 3:
                ++row;
                break;
            default:
                break;
        }

        if (isEnemy) {
            for (byte enemy = 0; enemy < this.homeUnits; ++enemy) {
                if (this.rowPos[0][enemy] == row && this.adjacency2[0][enemy] == col) {
                    this.setMoveRoute((byte) 1, unit, (byte) 0, enemy, isEnemy);
                }
            }
        } else {
            for (byte enemy = 0; enemy < this.awayUnits; ++enemy) {
                if (this.rowPos[1][enemy] == row && this.adjacency2[1][enemy] == col) {
                    this.setMoveRoute((byte) 0, unit, (byte) 1, enemy, isEnemy);
                }
            }
        }
    }

    private synchronized void moveUnitTowards(byte id, byte direction, boolean side) {
        byte maxStep = 5;
        byte row = 0;
        byte col = 0;
        // board cell flag: 64 marks targets for side 1, 128 for side 0
        int mask = 0;
        if (side) {
            row = this.rowPos[1][id];
            col = this.adjacency2[1][id];
            mask = 64;
            // Testing the high nibble against 48 means it equals 3. In that case the scan reaches
            // 6 cells instead of 4.
            if ((this.cooldownCounter & 240) == 48) {
                maxStep = 7;
            }
        } else {
            row = this.rowPos[0][id];
            col = this.adjacency2[0][id];
            mask = 128;
            if ((this.formationA & 240) == 48) {
                maxStep = 7;
            }
        }

        switch (direction) {
            case 0:
                // Only the first flagged cell within range is taken. If none is found, the
                // position stays put and the animation and the matching below use the unchanged
                // cell.
                for (byte days = 1; days < maxStep; ++days) {
                    if (col - days >= 0 && (this.board[col - days][row] & mask) != 0) {
                        col = (byte) (col - days);
                        break;
                    }
                }
                break;
            case 1:
                for (byte days = 1; days < maxStep; ++days) {
                    if (col + days <= 6 && (this.board[col + days][row] & mask) != 0) {
                        col = (byte) (col + days);
                        break;
                    }
                }
                break;
            case 2:
                for (byte days = 1; days < maxStep; ++days) {
                    if (row - days >= 0 && (this.board[col][row - days] & mask) != 0) {
                        row = (byte) (row - days);
                        break;
                    }
                }
                break;
            case 3:
                for (byte days = 1; days < maxStep; ++days) {
                    if (row + days <= 15 && (this.board[col][row + days] & mask) != 0) {
                        row = (byte) (row + days);
                        break;
                    }
                }
                break;
            default:
                break;
        }

        if (side) {
            // The old position is passed before the new one, and the side flag is inverted for the
            // view.
            this.view.setMoveRoute(this.rowPos[1][id], this.adjacency2[1][id], row, col, !side);

            for (byte enemy = 0; enemy < this.homeUnits; ++enemy) {
                if (this.rowPos[0][enemy] == row && this.adjacency2[0][enemy] == col) {
                    this.setMoveRoute((byte) 1, id, (byte) 0, enemy, side);
                }
            }
        } else {
            this.view.setMoveRoute(this.rowPos[0][id], this.adjacency2[0][id], row, col, !side);

            for (byte enemy = 0; enemy < this.awayUnits; ++enemy) {
                if (this.rowPos[1][enemy] == row && this.adjacency2[1][enemy] == col) {
                    this.setMoveRoute((byte) 0, id, (byte) 1, enemy, side);
                }
            }
        }
    }

    private boolean tryApproachTarget(byte id) {
        byte maxStep = 0;
        byte[] dirs;
        byte days;
        if (!this.alive[1][id]) {
            return false;
        } else {
            int i;
            switch (this.dialogTableC[1][id]) {
                case 0:
                case 1:
                case 3:
                    dirs = new byte[4];
                    i = 0;
                    if (this.adjacency2[1][id] > 0 && (this.board[this.adjacency2[1][id] - 1][this.rowPos[1][id]] & 64) != 0) {
                        ++i;
                        // This is the first direction checked, so slot 0 is the next free slot and
                        // i becomes 1.
                        dirs[0] = 0;
                    }

                    if (this.adjacency2[1][id] < 6 && (this.board[this.adjacency2[1][id] + 1][this.rowPos[1][id]] & 64) != 0) {
                        dirs[i++] = 1;
                    }

                    if (this.rowPos[1][id] > 0 && (this.board[this.adjacency2[1][id]][this.rowPos[1][id] - 1] & 64) != 0) {
                        dirs[i++] = 2;
                    }

                    if (this.rowPos[1][id] < 15 && (this.board[this.adjacency2[1][id]][this.rowPos[1][id] + 1] & 64) != 0) {
                        dirs[i++] = 3;
                    }

                    if (i == 0) {
                        return false;
                    }

                    // The remainder of requestRedraw() by i chooses among the i flagged
                    // neighbours.
                    days = dirs[this.requestRedraw() % i];
                    this.stepUnit(id, days, true);
                    return true;
                case 2:
                    dirs = new byte[4];
                    i = 0;
                    maxStep = 5;
                    if ((this.cooldownCounter & 240) == 48) {
                        maxStep = 7;
                    }

                    // The adjacency2 >= days bound keeps the index at 0 or above while the scan
                    // runs toward column 0.
                    for (days = 1; days < maxStep && this.adjacency2[1][id] >= days; ++days) {
                        if ((this.board[this.adjacency2[1][id] - days][this.rowPos[1][id]] & 64) != 0) {
                            ++i;
                            dirs[0] = 0;
                            break;
                        }
                    }

                    for (days = 1; days < maxStep && this.adjacency2[1][id] + days <= 6; ++days) {
                        if ((this.board[this.adjacency2[1][id] + days][this.rowPos[1][id]] & 64) != 0) {
                            dirs[i++] = 1;
                            break;
                        }
                    }

                    for (days = 1; days < maxStep && this.rowPos[1][id] >= days; ++days) {
                        if ((this.board[this.adjacency2[1][id]][this.rowPos[1][id] - days] & 64) != 0) {
                            dirs[i++] = 2;
                            break;
                        }
                    }

                    for (days = 1; days < maxStep && this.rowPos[1][id] + days <= 15; ++days) {
                        if ((this.board[this.adjacency2[1][id]][this.rowPos[1][id] + days] & 64) != 0) {
                            dirs[i++] = 3;
                            break;
                        }
                    }

                    if (i == 0) {
                        return false;
                    }

                    days = dirs[this.requestRedraw() % i];
                    this.moveUnitTowards(id, days, true);
                    return true;
                default:
                    return false;
            }
        }
    }

    private boolean planUnitMove(byte id) {
        if (!this.alive[1][id]) {
            return false;
        } else {
            switch (this.actionTypes[1][id]) {
                case 0:
                    if (!this.alive[1][id]) {
                        return false;
                    }

                    // Action type 0 chases unit 0 of side 0. The target cell is shifted to a
                    // neighbour that has neither the 128 nor the 32 flag, since 160 = 128|32.
                    byte targetRow0 = this.rowPos[0][0];
                    byte targetCol0 = this.adjacency2[0][0];
                    byte row = this.rowPos[1][id];
                    byte col = this.adjacency2[1][id];
                    byte fallbackDir = -1;
                    if (targetRow0 > 0 && (this.board[targetCol0][targetRow0 + 1] & 160) == 0 && targetCol0 - col != 0) {
                        --targetRow0;
                    } else if (targetCol0 - col > 0) {
                        if (targetCol0 < 6 && (this.board[targetCol0 + 1][targetRow0] & 160) == 0) {
                            ++targetCol0;
                        } else if (targetCol0 > 0 && (this.board[targetCol0 - 1][targetRow0] & 160) == 0) {
                            --targetCol0;
                        } else if (targetRow0 < 15 && (this.board[targetCol0][targetRow0 - 1] & 160) == 0) {
                            ++targetRow0;
                        }
                    } else if (targetCol0 > 0 && (this.board[targetCol0 - 1][targetRow0] & 160) == 0) {
                        --targetCol0;
                    } else if (targetCol0 < 6 && (this.board[targetCol0 + 1][targetRow0] & 160) == 0) {
                        ++targetCol0;
                    } else if (targetRow0 < 15 && (this.board[targetCol0][targetRow0 - 1] & 160) == 0) {
                        ++targetRow0;
                    }

                    byte dir;
                    chooseDir: {
                        // Moves along the second index toward the target are preferred. A step
                        // that would land exactly on the target cell is only kept as fallbackDir,
                        // and checking continues.
                        if (row < 15 && targetRow0 - row > 0 && (this.board[col][row + 1] & 160) == 0) {
                            if (targetRow0 != row + 1 || targetCol0 != col) {
                                dir = 3;
                                break chooseDir;
                            }
                            fallbackDir = 3;
                        }

                        if (row > 0 && targetRow0 - row < 0 && (this.board[col][row - 1] & 160) == 0) {
                            if (targetRow0 != row - 1 || targetCol0 != col) {
                                dir = 2;
                                break chooseDir;
                            }
                            fallbackDir = 2;
                        }

                        if (col < 6 && targetCol0 - col > 0 && (this.board[col + 1][row] & 160) == 0) {
                            dir = 1;
                        } else if (col > 0 && targetCol0 - col < 0 && (this.board[col - 1][row] & 160) == 0) {
                            dir = 0;
                        } else {
                            if (targetRow0 - row == 0) {
                                // This branch needs the cell at row+1 to be free of 128/32 and the
                                // cell at row-1 to be entirely zero. If both hold, direction 2 or
                                // 3 is picked at random.
                                if (row < 15 && row > 0 && (this.board[col][row + 1] & 160) == 0 && this.board[col][row - 1] == 0) {
                                    dir = (byte) (this.requestRedraw() % 2 + 2);
                                    break chooseDir;
                                }
                                if (row < 15 && (this.board[col][row + 1] & 160) == 0) {
                                    dir = 3;
                                    break chooseDir;
                                }
                                if (row > 0 && (this.board[col][row - 1] & 160) == 0) {
                                    dir = 2;
                                    break chooseDir;
                                }
                            }
                            if (targetCol0 - col == 0) {
                                if (col > 0 && col < 6 && (this.board[col + 1][row] & 160) == 0 && (this.board[col - 1][row] & 160) == 0) {
                                    dir = (byte) (this.requestRedraw() % 2);
                                } else if (col < 6 && (this.board[col + 1][row] & 160) == 0) {
                                    dir = 1;
                                } else if (col > 0 && (this.board[col - 1][row] & 160) == 0) {
                                    dir = 0;
                                } else {
                                    // If no free neighbour exists, dir falls back to the direction
                                    // toward the target cell, or -1 when none was recorded.
                                    dir = fallbackDir;
                                }
                            } else {
                                dir = fallbackDir;
                            }
                        }
                    }

                    // mapDataA keeps its previous value when no direction was found.
                    if (dir >= 0) {
                        this.mapDataA[1][id] = dir;
                    }

                    byte dir2;
                    byte[] dirs;
                    int count;
                    switch (this.dialogTableC[1][id]) {
                        case 0:
                        case 1:
                        case 3:
                            dir2 = dir;
                            dirs = new byte[4];
                            count = 0;
                            if (this.adjacency2[1][id] > 0 && (this.board[this.adjacency2[1][id] - 1][this.rowPos[1][id]] & 64) != 0) {
                                // A flagged neighbour in the chosen direction is taken at once.
                                // For type 0, a neighbour that is unit 0 of side 0 is taken even
                                // when it lies off dir.
                                if (dir == 0 || this.dialogTableC[1][id] == 0 && this.rowPos[0][0] == this.rowPos[1][id] && this.adjacency2[0][0] == this.adjacency2[1][id] - 1) {
                                    dir2 = 0;
                                    // This break leaves the inner switch with dir2 set, so
                                    // stepUnit below is called with it.
                                    break;
                                }

                                ++count;
                                dirs[0] = 0;
                            }

                            if (this.adjacency2[1][id] < 6 && (this.board[this.adjacency2[1][id] + 1][this.rowPos[1][id]] & 64) != 0) {
                                if (dir == 1 || this.dialogTableC[1][id] == 0 && this.rowPos[0][0] == this.rowPos[1][id] && this.adjacency2[0][0] == this.adjacency2[1][id] + 1) {
                                    dir2 = 1;
                                    break;
                                }

                                dirs[count++] = 1;
                            }

                            if (this.rowPos[1][id] > 0 && (this.board[this.adjacency2[1][id]][this.rowPos[1][id] - 1] & 64) != 0) {
                                if (dir == 2 || this.dialogTableC[1][id] == 0 && this.rowPos[0][0] == this.rowPos[1][id] - 1 && this.adjacency2[0][0] == this.adjacency2[1][id]) {
                                    dir2 = 2;
                                    break;
                                }

                                dirs[count++] = 2;
                            }

                            if (this.rowPos[1][id] < 15 && (this.board[this.adjacency2[1][id]][this.rowPos[1][id] + 1] & 64) != 0) {
                                if (dir == 3 || this.dialogTableC[1][id] == 0 && this.rowPos[0][0] == this.rowPos[1][id] + 1 && this.adjacency2[0][0] == this.adjacency2[1][id]) {
                                    dir2 = 3;
                                    break;
                                }

                                dirs[count++] = 3;
                            }

                            // Here remainders 3..9 (seven of ten) pick a random flagged neighbour.
                            // Otherwise, or with no candidates, dir2 becomes -1 and the unit acts
                            // by dir. When dir is -1, any candidate is taken.
                            if (count > 0 && (dir == -1 || this.requestRedraw() % 10 >= 3)) {
                                dir2 = dirs[this.requestRedraw() % count];
                            } else {
                                dir2 = -1;
                            }
                            break;
                        case 2:
                            dir2 = dir;
                            dirs = new byte[4];
                            count = 0;
                            int actionStep = 5;
                            if (this.adjacency2[1][id] > 0 && (this.board[this.adjacency2[1][id] - 1][this.rowPos[1][id]] & 64) != 0 && dir == 0) {
                                dir2 = 0;
                            } else if (this.adjacency2[1][id] < 6 && (this.board[this.adjacency2[1][id] + 1][this.rowPos[1][id]] & 64) != 0 && dir == 1) {
                                dir2 = 1;
                            } else if (this.rowPos[1][id] > 0 && (this.board[this.adjacency2[1][id]][this.rowPos[1][id] - 1] & 64) != 0 && dir == 2) {
                                dir2 = 2;
                            } else if (this.rowPos[1][id] < 15 && (this.board[this.adjacency2[1][id]][this.rowPos[1][id] + 1] & 64) != 0 && dir == 3) {
                                dir2 = 3;
                            } else {
                                if ((this.cooldownCounter & 240) == 48) {
                                    actionStep = 7;
                                }

                                for (int step = 1; step < actionStep && this.adjacency2[1][id] >= step; ++step) {
                                    if ((this.board[this.adjacency2[1][id] - step][this.rowPos[1][id]] & 64) != 0) {
                                        ++count;
                                        dirs[0] = 0;
                                        break;
                                    }
                                }

                                for (int step = 1; step < actionStep && this.adjacency2[1][id] + step <= 6; ++step) {
                                    if ((this.board[this.adjacency2[1][id] + step][this.rowPos[1][id]] & 64) != 0) {
                                        dirs[count++] = 1;
                                        break;
                                    }
                                }

                                for (int step = 1; step < actionStep && this.rowPos[1][id] >= step; ++step) {
                                    if ((this.board[this.adjacency2[1][id]][this.rowPos[1][id] - step] & 64) != 0) {
                                        dirs[count++] = 2;
                                        break;
                                    }
                                }

                                for (int step = 1; step < actionStep && this.rowPos[1][id] + step <= 15; ++step) {
                                    if ((this.board[this.adjacency2[1][id]][this.rowPos[1][id] + step] & 64) != 0) {
                                        dirs[count++] = 3;
                                        break;
                                    }
                                }

                                // The ranged type uses remainders 2..9, eight of ten, before
                                // taking a random target found by the scan.
                                if (count > 0 && (dir == -1 || this.requestRedraw() % 10 >= 2)) {
                                    dir2 = dirs[this.requestRedraw() % count];
                                } else {
                                    dir2 = -1;
                                }
                            }

                            if (dir2 >= 0) {
                                this.moveUnitTowards(id, dir2, true);
                            } else {
                                // With neither a target nor a direction, the unit does nothing and
                                // false is returned.
                                if (dir < 0) {
                                    return false;
                                }

                                this.applyAction((byte) 1, id, dir);
                            }

                            return true;
                        default:
                            return false;
                    }

                    if (dir2 >= 0) {
                        this.stepUnit(id, dir2, true);
                    } else {
                        if (dir < 0) {
                            return false;
                        }

                        this.applyAction((byte) 1, id, dir);
                    }

                    return true;
                case 1:
                    return this.tryApproachTarget(id);
                case 2:
                    // The row < 15 test must come first so that row + 1 stays inside the board's
                    // second dimension. Any of the 128, 64 or 32 flags below blocks the unit.
                    if (this.rowPos[1][id] < 15 && (this.board[this.adjacency2[1][id]][this.rowPos[1][id] + 1] & 224) != 0) {
                        return false;
                    } else if (this.rowPos[1][id] == 15) {
                        // The mask 50 (32|16|2) clears the 64 and 128 flags, along with every bit
                        // outside it, in the cell being left. The unit then stops marking that
                        // cell.
                        this.board[this.adjacency2[1][id]][this.rowPos[1][id]] = (byte) (this.board[this.adjacency2[1][id]][this.rowPos[1][id]] & 50);
                        // Setting -1 in both coordinates never equals a board position, so the
                        // position loops in stepUnit and moveUnitTowards no longer match this
                        // unit.
                        this.rowPos[1][id] = -1;
                        this.adjacency2[1][id] = -1;
                        this.alive[1][id] = false;
                        return true;
                    } else {
                        this.moveDown((byte) 1, id);
                        return true;
                    }
                default:
                    return false;
            }
        }
    }

    private void rollDamage() {
        if (!this.alive[0][0]) {
            if (this.energy[this.currentTarget] <= 0) {
                // Once the home leader is down, the target's energy is drained. Code 2 means that
                // energy is already exhausted and code 6 means drain continues.
                this.commandCode = 2;
            } else {
                this.commandCode = 6;
                // Remainders 2..9 cause a drain. Otherwise damageRoll keeps its last value and
                // energy is unchanged.
                if (this.requestRedraw() % 10 > 1) {
                    // For a non-negative remainder the amount is 2..13.
                    this.damageRoll = (byte) (this.requestRedraw() % 12 + 2);
                    // The roll is clamped so energy ends at exactly 0, never below, and the code
                    // switches to the exhausted value.
                    if (this.damageRoll >= this.energy[this.currentTarget]) {
                        this.damageRoll = this.energy[this.currentTarget];
                        this.commandCode = 2;
                    }

                    this.energy[this.currentTarget] = (byte) (this.energy[this.currentTarget] - this.damageRoll);
                }
            }
        } else if (!this.alive[1][0]) {
            if (this.energy[this.enemyIndex] <= 0) {
                this.commandCode = 1;
            } else {
                this.commandCode = 5;
                if (this.requestRedraw() % 10 > 1) {
                    this.damageRoll = (byte) (this.requestRedraw() % 12 + 2);
                    if (this.damageRoll >= this.energy[this.enemyIndex]) {
                        this.damageRoll = this.energy[this.enemyIndex];
                        this.commandCode = 1;
                    }

                    this.energy[this.enemyIndex] = (byte) (this.energy[this.enemyIndex] - this.damageRoll);
                }
            }
        }

    }

    public final boolean rollHit(short source, short target) {
        int versus = (this.actionPoints3[source] - this.actionPoints3[target]) / 20;
        // random.nextInt() may be negative, so the Java remainder here ranges from -9 to 9, not 0
        // to 9. The integer division truncates toward zero: attack points 100 against 60 give
        // versus 2, which hits when the remainder is below 7. A gap under 20 gives versus 0.
        return this.random.nextInt() % 10 < versus + 5;
    }

    private void updateBattleStats() {
        // Each stat is the attack points plus a percentage from bonusPercents, truncated by
        // integer division. For example, 80 points with index 3 (18%) gives 80 + 1440/100 = 94.
        // rewardLevels and colors must stay within 0..31, the table's length.
        this.healthBonus = (short) (this.actionPoints3[this.currentTarget] + this.actionPoints3[this.currentTarget] * this.bonusPercents[this.rewardLevels[this.currentTarget]] / 100);
        this.attackBonus = (short) (this.actionPoints3[this.currentTarget] + this.actionPoints3[this.currentTarget] * this.bonusPercents[this.colors[this.currentTarget]] / 100);
        this.defenseBonus = (short) (this.actionPoints3[this.enemyIndex] + this.actionPoints3[this.enemyIndex] * this.bonusPercents[this.rewardLevels[this.enemyIndex]] / 100);
        this.enemyBoostB = (short) (this.actionPoints3[this.enemyIndex] + this.actionPoints3[this.enemyIndex] * this.bonusPercents[this.colors[this.enemyIndex]] / 100);

        int diff;
        // rewardLevels/8 picks one of the four blocks of eight entries in bonusPercents. The same block
        // gives 0, neighbouring blocks give -1, and blocks two or more apart give 1.
        if ((diff = this.rewardLevels[this.currentTarget] / 8 - this.rewardLevels[this.enemyIndex] / 8) == 0) {
            this.aggression = 0;
        } else if (diff == -1 || diff == 1) {
            this.aggression = -1;
        } else {
            this.aggression = 1;
        }

        // This is cleared first so bonusActive only reflects the units compared in this call.
        this.bonusActive = false;
        if (this.enemyIndex == 61) {
            if (this.tileTerrain[this.currentTarget] <= 3 && this.energy[this.enemyIndex] == this.maxEnergy[this.enemyIndex]) {
                this.bonusActive = true;
            }
        } else if (this.enemyIndex == 4 || this.enemyIndex == 24 || this.enemyIndex == 30 || this.enemyIndex == 40 || this.enemyIndex == 69) {
            if (this.energy[this.enemyIndex] == this.maxEnergy[this.enemyIndex]) {
                this.bonusActive = true;
            }
        } else if (this.enemyIndex == 1) {
            this.bonusActive = true;
        }

    }

    public final void resetActions(boolean enemies) {
        int i;
        if (enemies) {
            for (i = 0; i < this.awayUnits; ++i) {
                // For side 1, type 2 routes units into the planUnitMove branch that walks them
                // down the second index and off the board at 15.
                this.actionTypes[1][i] = 2;
            }
        } else {
            this.actionTypes[0][0] = 2;

            // Only the first four actionTable entries are reset, along with home unit 0, and no
            // other home unit.
            for (i = 0; i < 4; ++i) {
                this.actionTable[i] = 2;
            }
        }

    }
}
