package game;
import java.util.Random;

/**
 * Runs battles on its own thread. Its public fields are shared with the BattleCanvas in view.
 * Per-side grids are indexed [side][slot]. Side 0 is the unit at currentTarget and side 1 the one at
 * enemyIndex. Slot 0 is the side's leader, whose health is in energy, and slots 1 and up are
 * troops, whose strength is in amounts.
 */
public final class BattleThread extends Thread {
    public byte flags[];
    public short unitIds[];
    public byte groupMembers[][];
    public byte unitFlags[];
    public String labels2[];
    public short unitGroup[];
    public short leaders[];
    public byte levels[];
    public short attackPoints[];
    public short unitMorale[];
    public short cellRange[];
    public short bonuses2[];
    public int experience[];
    public byte cellRows[];
    public byte memberCount[];
    public short unitScores[];
    public short groupUnits[][];
    public byte tileTerrain[];
    public short attacks[];
    public byte maxEnergy[];
    public byte energy[];
    public byte actionPoints3[];
    public byte animFrames[];
    public byte eventIds[];
    public short bonuses[];
    public BattleCanvas view;
    private Random random;
    public byte phase2;
    public short currentTarget;
    public short enemyIndex;
    public byte mode2;
    public byte homeUnits;
    public byte awayUnits;
    /**
     * Seven rows by sixteen columns, read as board[y][x] with y 0..6 and x 0..15. Every bounds
     * test below (y < 6, x < 15, targetY > 6) depends on these sizes. A unit may only step into a
     * cell with bit 0x80 set. Bit 0x40 is what is counted around the enemy leader. Any of 0xe0
     * counts as blocked when retreating.
     */
    public byte[][] board = {
        new byte[16], new byte[16], new byte[16], new byte[16],
        new byte[16], new byte[16], new byte[16]
    };
    public byte bagCount;
    public byte boardHeight;
    public byte maxItems;
    private byte reserveTwo;
    /**
     * x column of each [side][slot] unit; -1 once the unit has left the board or died as a troop.
     */
    public byte rowPos[][];
    /**
     * y row of each [side][slot] unit, kept in step with rowPos; -1 means off the board.
     */
    public byte adjacency2[][];
    public byte dialogTableC[][];
    public short battleRates[][];
    public short battleBonuses[][];
    public byte mapDataA[][];
    public byte actionTypes[][];
    public byte amounts[][];
    public boolean pending[][];
    public boolean alive[][];
    public byte commandCode;
    public byte formationA;
    public byte cooldownCounter;
    public byte damageRoll;
    public short boostA[];
    public short boostB[];
    public byte battleState2;
    public byte actionTable[];
    public byte boostCount;
    public boolean hasSave;
    public boolean deepSearch;
    public byte mainMenuState;
    private byte chargeTwo;
    private byte moveTimer;
    private byte savedMode;
    private byte savedX;
    private byte brightness;
    private byte contrast;
    private boolean lastPlayerOne;
    private boolean attackFlag;
    private byte activeUnitOne;
    private byte activeUnitTwo;
    private byte rngSeedD;
    private int seed;
    private boolean actionDone;
    private byte checksum;
    private int bestTick;
    private byte bestLevel;
    private byte idleTicks;

    // Runs one battle: waits for the start, then lets both sides take turns
    // until the battle ends.
    private void runBattle() {
        // Every wait loop below ends only when phase2 turns positive, so phase2 is cleared before
        // each loop starts.
        phase2 = 0;
        deepSearch = false;
        // Troop slots come from attack strength: one slot per started 100 points, plus the leader
        // slot. Attack 0 gives 1, 100 gives 2, 101 gives 3, and 250 gives 4.
        if (attacks[currentTarget] == 0) {
            homeUnits = 1;
        } else {
            homeUnits = (byte) ((attacks[currentTarget] - 1) / 100 + 2);
        }
        if (attacks[enemyIndex] == 0) {
            awayUnits = 1;
        } else {
            awayUnits = (byte) ((attacks[enemyIndex] - 1) / 100 + 2);
        }
        // Clears only the first boardHeight rows and bagCount columns. These must not exceed 7 and
        // 16.
        for (byte column = 0; column < bagCount; column++) {
            for (byte row = 0; row < boardHeight; row++) {
                board[row][column] = 0;
            }
        }
        for (byte i = 0; i < 4; i++) {
            actionTable[i] = 0;
        }

        // Mode 2 writes a fixed layout over the cleared cells. The layout with a save and the one
        // without are mirror images under x ↔ 15 − x; for example, column 11 maps to column 4 and
        // column 6 to column 9.
        if (mode2 == 2) {
            if (hasSave) {
                board[0][11] = 0x20;
                board[6][11] = 0x20;
                board[1][11] = 0x20;
                board[5][11] = 0x20;
                board[3][9] = 0x20;
                board[0][6] = 0x02;
                board[1][10] = 0x10;
                board[6][6] = 0x02;
                board[5][10] = 0x10;
                for (byte column = 6; column < 10; column++) {
                    board[1][column] = 0x20;
                    board[5][column] = 0x20;
                }
            } else {
                board[0][4] = 0x20;
                board[6][4] = 0x20;
                board[1][4] = 0x20;
                board[5][4] = 0x20;
                board[6][4] = 0x20;
                board[3][6] = 0x20;
                board[0][9] = 0x02;
                board[1][5] = 0x10;
                board[6][9] = 0x02;
                board[5][5] = 0x10;
                for (byte column = 6; column < 10; column++) {
                    board[1][column] = 0x20;
                    board[5][column] = 0x20;
                }
                // Without a save, every unit kind uses action type 1, which is a random move with
                // no preferred direction.
                for (byte i = 0; i < 4; i++) {
                    actionTable[i] = 1;
                }
            }
            deepSearch = true;
        }

        // 13 percent of animFrames, truncated. For example, 50 gives 6.
        maxItems = (byte) (animFrames[currentTarget] * 0xd / 100);
        reserveTwo = (byte) (animFrames[enemyIndex] * 0xd / 100);
        commandCode = 0;
        formationA = 0;
        cooldownCounter = 0;
        damageRoll = 0;
        battleState2 = 0;
        boostCount = 0;
        mainMenuState = 0;
        chargeTwo = 0;
        lastPlayerOne = false;
        for (byte i = 0; i < 4; i++) {
            boostA[i] = 0;
            boostB[i] = 0;
        }

        // Setup wait: frames run every 100 ms until phase2 turns positive.
        view.setScreen((byte) 21);
        view.actionState = 1;
        view.animating = false;
        long frameStart = System.currentTimeMillis();
        do {
            // Keys are handled before the phase2 test, so a change to phase2 made while handling
            // keys ends the loop in that frame, without another sleep.
            if (view.keyAction != 0) {
                view.handleTacticKeys();
                view.keyAction = 0;
            }
            if (phase2 > 0) {
                break;
            }
            long elapsed;
            // Sleeps only for what is left of the 100 ms frame. An interrupted sleep is ignored
            // and the frame simply runs early.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
                try {
                    synchronized (this) {
                        Thread.sleep(100L - elapsed);
                    }
                } catch (Exception exception) {
                }
            }
            view.repaint();
            frameStart = System.currentTimeMillis();
        } while (true);

        // Cleared so the value that ended the setup wait does not end the battle loop at once.
        phase2 = 0;
        do {
            attackFlag = false;
            // phase2 is 0 only at the first pass, which resets the turn state. Returning from the
            // result screen arrives with phase2 positive, so the battle resumes where it stopped.
            if (phase2 == 0) {
                view.bonusAtk = 0;
                rngSeedD = 0;
                seed = 0;
                checksum = 0;
                bestTick = 0;
                bestLevel = 0;
                // The cycle starts at slot 1 so that the leader in slot 0 acts last. With no
                // troops, the leader is the only slot.
                if (homeUnits > 1) {
                    activeUnitOne = 1;
                } else {
                    activeUnitOne = 0;
                }
                if (awayUnits > 1) {
                    activeUnitTwo = 1;
                } else {
                    activeUnitTwo = 0;
                }
                idleTicks = 0;
                planMoves(seed);
            } else {
                phase2 = 0;
            }
            // Battle loop: ticks every 50 ms until phase2 turns positive.
            long tickStart = System.currentTimeMillis();
            do {
                if (phase2 > 0) {
                    break;
                }
                if (view.keyAction != 0) {
                    view.handleTacticKeys();
                    view.keyAction = 0;
                }
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - tickStart) < 50L) {
                    try {
                        synchronized (this) {
                            Thread.sleep(50L - elapsed);
                        }
                    } catch (Exception exception) {
                    }
                }
                view.repaint();
                tickStart = System.currentTimeMillis();
                // Turn logic is frozen while battleState2 is 2 or commandCode is positive.
                if (battleState2 != 2) {
                    if (commandCode <= 0) {
                        // The low nibble of formationA is a countdown. The high nibble selects an
                        // effect: 0x10 changes how the enemy leader moves, and 0x30 widens scans
                        // to 7. bestTick records the round in which the countdown was first seen.
                        // Each later round, as long as homeUnits is still at least bestLevel,
                        // takes one off the nibble. When the nibble reaches 0, the whole byte is
                        // cleared, high nibble included.
                        if (formationA != 0) {
                            if (bestTick == 0) {
                                bestTick = seed;
                                bestLevel = homeUnits;
                            } else if (seed > bestTick && homeUnits >= bestLevel) {
                                bestTick = seed;
                                formationA--;
                                if ((formationA & 0xf) == 0) {
                                    formationA = 0;
                                    bestTick = 0;
                                }
                            }
                        }
                        // Counts ticks since the last action. Units act only after 10 ticks, about
                        // half a second.
                        idleTicks++;
                        // While view.dataFlagM is set, only idleTicks and the formation countdown
                        // move.
                        if (!view.dataFlagM) {
                            // A pending attack counts down one tick at a time, marking the target
                            // in pending until the hit lands.
                            if (moveTimer > 0) {
                                pending[brightness][contrast] = true;
                                moveTimer--;
                                if (moveTimer == 0) {
                                    boolean wasPlayerOne = lastPlayerOne;
                                    // The attack resolves with savedMode/savedX as the attacker
                                    // and brightness/contrast as the target. ratio is attacker
                                    // rate squared over target bonus, so the target's
                                    // battleBonuses entry must be non-zero. When rate >= bonus,
                                    // power is ratio capped at 1.5 × rate. Otherwise power is
                                    // ratio raised to at least 2/3 × rate. Examples: rate 60,
                                    // bonus 40 gives 90, equal to the cap. Rate 60, bonus 20 gives
                                    // 180, cut to 90. Rate 40, bonus 80 gives 20, raised to 26.
                                    int ratio = battleRates[savedMode][savedX]
                                        * battleRates[savedMode][savedX]
                                        / battleBonuses[brightness][contrast];
                                    int power;
                                    if (battleRates[savedMode][savedX] >= battleBonuses[brightness][contrast]) {
                                        int cap = battleRates[savedMode][savedX] * 3 / 2;
                                        if (ratio < cap) {
                                            power = ratio;
                                        } else {
                                            power = cap;
                                        }
                                    } else {
                                        int floor = (battleRates[savedMode][savedX] << 1) / 3;
                                        if (ratio > floor) {
                                            power = ratio;
                                        } else {
                                            power = floor;
                                        }
                                    }
                                    // encodeValue's result times 5 is the hit's base before troop
                                    // scaling.
                                    int base = encodeValue((short) power) * 5;
                                    if ((formationA & 0xf0) != 64
                                        && ((formationA & 0xf0) == 80
                                        && dialogTableC[savedMode][savedX] == 2)) {
                                        // has no effect
                                    }
                                    int scaled;
                                    int roll;
                                    // scaled is base weighted by the attacker's amounts as a
                                    // percentage. Random.nextInt() can be negative and Java's %
                                    // keeps the dividend's sign, so the jitter runs from
                                    // -(scaled/10) to +(scaled/10). For scaled 80, roll lands in
                                    // 72..88. Only the top is clamped, to 110.
                                    if ((roll = (scaled = base * amounts[savedMode][savedX] / 100)
                                        + random.nextInt() % (scaled / 10 + 1)) > 110) {
                                        roll = 110;
                                    }
                                    // roll is at most 110 before the byte cast.
                                    byte damage = (byte) roll;
                                    // A target of kind 0 loses energy, not amounts. When both
                                    // target and attacker are kind 0, the hit goes to the result
                                    // screen instead.
                                    if (dialogTableC[brightness][contrast] == 0) {
                                        if (dialogTableC[savedMode][savedX] == 0) {
                                            phase2 = 1;
                                        } else if (wasPlayerOne) {
                                            // lastPlayerOne selects whose energy pays: the ally's
                                            // when true, the enemy's otherwise. A hit always costs
                                            // at least 1; damage 50 costs 13.
                                            energy[currentTarget] -= damage / 4 + 1;
                                            if (energy[currentTarget] <= 0) {
                                                alive[brightness][contrast] = false;
                                                energy[currentTarget] = 0;
                                            }
                                        } else {
                                            energy[enemyIndex] -= damage / 4 + 1;
                                            if (energy[enemyIndex] <= 0) {
                                                alive[brightness][contrast] = false;
                                                energy[enemyIndex] = 0;
                                            }
                                        }
                                    } else {
                                        // A troop target loses the full damage from amounts and is
                                        // removed at zero or below.
                                        amounts[brightness][contrast] -= damage;
                                        if (amounts[brightness][contrast] <= 0) {
                                            alive[brightness][contrast] = false;
                                            amounts[brightness][contrast] = 0;
                                            // The cell must be cleared before the coordinates
                                            // become -1, or the index would be -1. The mask 0x32
                                            // keeps only bits 0x20, 0x10 and 0x02 of the cell. For
                                            // example, 0xA2 becomes 0x22.
                                            board[adjacency2[brightness][contrast]][rowPos[brightness][contrast]] &= 0x32;
                                            adjacency2[brightness][contrast] = -1;
                                            rowPos[brightness][contrast] = -1;
                                        }
                                    }
                                    idleTicks = 0;
                                    rollDamage();
                                }
                            } else if (view.finished) {
                                if (mainMenuState > 0) {
                                    mainMenuState--;
                                    if (mainMenuState == 0) {
                                        byte startX = rowPos[0][0];
                                        byte startY = adjacency2[0][0];
                                        // The home leader strikes the three columns to its right,
                                        // up to column 15, and the rows just above, at and below
                                        // it. A leader at x 5, y 0 covers columns 6..8 and rows
                                        // 0..1. Row -1 is skipped and rows past 6 end the row
                                        // scan.
                                        for (int targetX = startX + 1; targetX < startX + 4 && targetX <= 15; targetX++) {
                                            for (int targetY = startY - 1; targetY < startY + 2; targetY++) {
                                                if (targetY >= 0) {
                                                    if (targetY > 6) {
                                                        break;
                                                    }
                                                    // Every enemy slot standing in a struck cell is hit.
                                                    // The leader is hit whether or not it is alive;
                                                    // troops only while alive.
                                                    for (int target = 0; target < awayUnits; target++) {
                                                        if (rowPos[1][target] == targetX && adjacency2[1][target] == targetY) {
                                                            if (target == 0) {
                                                                // Costs 30..50 energy when requestRedraw() is
                                                                // non-negative.
                                                                energy[enemyIndex] -= requestRedraw() % 21 + 30;
                                                                if (energy[enemyIndex] <= 0) {
                                                                    energy[enemyIndex] = 0;
                                                                    alive[1][0] = false;
                                                                }
                                                            } else if (alive[1][target]) {
                                                                // Costs 60..80 strength when requestRedraw() is
                                                                // non-negative.
                                                                amounts[1][target] -= requestRedraw() % 21 + 60;
                                                                if (amounts[1][target] <= 0) {
                                                                    // 0x3f clears only bits 0x80 and 0x40 of the cell,
                                                                    // keeping the low six.
                                                                    board[adjacency2[1][target]][rowPos[1][target]] &= 0x3f;
                                                                    amounts[1][target] = 0;
                                                                    alive[1][target] = false;
                                                                    rowPos[1][target] = -1;
                                                                    adjacency2[1][target] = -1;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        view.finished = false;
                                        idleTicks = 0;
                                    }
                                }
                                // Same strike for the away leader, mirrored: it reaches the three
                                // columns to its left, down to column 0. It ends by clearing
                                // view.dataFlagO.
                                if (chargeTwo > 0) {
                                    chargeTwo--;
                                    if (chargeTwo == 0) {
                                        byte startX = rowPos[1][0];
                                        byte startY = adjacency2[1][0];
                                        for (int targetX = startX - 1; targetX > startX - 4 && targetX >= 0; targetX--) {
                                            for (int targetY = startY - 1; targetY < startY + 2; targetY++) {
                                                if (targetY >= 0) {
                                                    if (targetY > 6) {
                                                        break;
                                                    }
                                                    for (int target = 0; target < homeUnits; target++) {
                                                        if (rowPos[0][target] == targetX && adjacency2[0][target] == targetY) {
                                                            if (target == 0) {
                                                                energy[currentTarget] -= requestRedraw() % 21 + 30;
                                                                if (energy[currentTarget] <= 0) {
                                                                    energy[currentTarget] = 0;
                                                                    alive[0][0] = false;
                                                                }
                                                            } else if (alive[0][target]) {
                                                                amounts[0][target] -= requestRedraw() % 21 + 60;
                                                                if (amounts[0][target] <= 0) {
                                                                    board[adjacency2[0][target]][rowPos[0][target]] &= 0x3f;
                                                                    amounts[0][target] = 0;
                                                                    alive[0][target] = false;
                                                                    rowPos[0][target] = -1;
                                                                    adjacency2[0][target] = -1;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        view.dataFlagO = false;
                                    }
                                }
                            } else if (idleTicks >= 10) {
                                // rollDamage runs first. The turn logic goes on only if
                                // commandCode is still not positive afterwards.
                                rollDamage();
                                if (commandCode <= 0) {
                                    idleTicks = 0;
                                    // checksum holds the turn phase: 0 for the home side, 1 for
                                    // the away side, 2 when both are done. Phase 2 starts a new
                                    // round: seed, which counts rounds, goes up by one, and both
                                    // cycles restart at slot 1. Then the home side acts in the
                                    // same tick.
                                    if (checksum > 1) {
                                        seed++;
                                        if (homeUnits > 1) {
                                            activeUnitOne = 1;
                                        } else {
                                            activeUnitOne = 0;
                                        }
                                        if (awayUnits > 1) {
                                            activeUnitTwo = 1;
                                        } else {
                                            activeUnitTwo = 0;
                                        }
                                        checksum = 0;
                                    }
                                    if (checksum == 0) {
                                        actionDone = false;
                                        // The loop repeats only while the chosen unit did not act,
                                        // so units that cannot move are skipped in the same tick.
                                        // At most one visible action happens per pass, and the
                                        // next pass waits for idleTicks to reach 10 again.
                                        do {
                                            byte unit = activeUnitOne;
                                            boolean acted = false;
                                            if (alive[0][unit]) {
                                                // Each unit's action type comes from actionTable by
                                                // its kind in dialogTableC, so kinds must be 0..3.
                                                // Type 0 follows a preference, 1 moves at random, 2
                                                // retreats toward column 0, and 3 follows a
                                                // preference but avoids the enemy leader's square.
                                                actionTypes[0][unit] = actionTable[dialogTableC[0][unit]];
                                                switch (actionTypes[0][unit]) {
                                                    case 0: {
                                                        // A negative result means no preference. Only a
                                                        // valid direction is stored in mapDataA.
                                                        byte preferred = pickDirection(unit);
                                                        if (preferred >= 0) {
                                                            mapDataA[0][unit] = preferred;
                                                        }
                                                        boolean moved;
                                                        // Kinds 0, 1 and 3 step to an adjacent cell. Kind 2
                                                        // looks along each line for a reachable cell.
                                                        switch (dialogTableC[0][unit]) {
                                                            case 0:
                                                            case 1:
                                                            case 3: {
                                                                byte x = rowPos[0][unit];
                                                                byte y = adjacency2[0][unit];
                                                                byte leaderX = rowPos[1][0];
                                                                byte leaderY = adjacency2[1][0];
                                                                byte options[] = new byte[5];
                                                                int count = 0;
                                                                byte direction;
                                                                // Direction codes: 0 is y-1, 1 is y+1, 2 is x-1 and
                                                                // 3 is x+1. An open neighbour is taken at once when
                                                                // it matches preferred, or when a kind 0 unit stands
                                                                // next to the enemy leader. Ties go up, down, left,
                                                                // right in that order.
                                                                search: {
                                                                    if (y > 0 && (board[y - 1][x] & 0x80) != 0) {
                                                                        if (preferred == 0 || dialogTableC[0][unit] == 0
                                                                            && leaderX == x && leaderY == y - 1) {
                                                                            direction = 0;
                                                                            break search;
                                                                        }
                                                                        count++;
                                                                        options[0] = 0;
                                                                    }
                                                                    if (y < 6 && (board[y + 1][x] & 0x80) != 0) {
                                                                        if (preferred == 1 || dialogTableC[0][unit] == 0
                                                                            && leaderX == x && leaderY == y + 1) {
                                                                            direction = 1;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 1;
                                                                    }
                                                                    if (x > 0 && (board[y][x - 1] & 0x80) != 0) {
                                                                        if (preferred == 2 || dialogTableC[0][unit] == 0
                                                                            && leaderX == x - 1 && leaderY == y) {
                                                                            direction = 2;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 2;
                                                                    }
                                                                    if (x < 15 && (board[y][x + 1] & 0x80) != 0) {
                                                                        if (preferred == 3 || dialogTableC[0][unit] == 0
                                                                            && leaderX == x + 1 && leaderY == y) {
                                                                            direction = 3;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 3;
                                                                    }
                                                                    // Open neighbours that were not taken immediately
                                                                    // are picked at random. Without a preference this
                                                                    // always happens; with one, in 7 out of 10 tries.
                                                                    // Otherwise direction is -1.
                                                                    direction = count > 0 && (preferred == -1 || requestRedraw() % 10 >= 3)
                                                                        ? options[(byte) (requestRedraw() % count)] : (byte) -1;
                                                                }
                                                                if (direction >= 0) {
                                                                    stepUnit(unit, direction, false);
                                                                } else {
                                                                    // With nothing to step to and no preference, the
                                                                    // unit does not act. With a preference, applyAction
                                                                    // uses it instead.
                                                                    if (preferred < 0) {
                                                                        moved = false;
                                                                        break;
                                                                    }
                                                                    applyAction((byte) 0, unit, preferred);
                                                                }
                                                                moved = true;
                                                                break;
                                                            }
                                                            case 2: {
                                                                byte x = rowPos[0][unit];
                                                                byte y = adjacency2[0][unit];
                                                                byte options[] = new byte[4];
                                                                int count = 0;
                                                                int range = 5;
                                                                byte direction;
                                                                // Kind 2 first tries the preferred adjacent cell.
                                                                // Only if that fails does it scan the lines.
                                                                if (y > 0 && (board[y - 1][x] & 0x80) != 0 && preferred == 0) {
                                                                    direction = 0;
                                                                } else if (y < 6 && (board[y + 1][x] & 0x80) != 0 && preferred == 1) {
                                                                    direction = 1;
                                                                } else if (x > 0 && (board[y][x - 1] & 0x80) != 0 && preferred == 2) {
                                                                    direction = 2;
                                                                } else if (x >= 15 || (board[y][x + 1] & 0x80) == 0 || preferred != 3) {
                                                                    if ((formationA & 0xf0) == 48) {
                                                                        range = 7;
                                                                    }
                                                                    // Range 5 scans cells 1..4 away, and formation 0x30
                                                                    // extends this to 1..6. Each scan passes over closed
                                                                    // cells and stops at the first open one, adding that
                                                                    // direction once.
                                                                    for (int step = 1; step < range && y + step <= 6; step++) {
                                                                        if ((board[y + step][x] & 0x80) != 0) {
                                                                            count++;
                                                                            options[0] = 1;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && y >= step; step++) {
                                                                        if ((board[y - step][x] & 0x80) != 0) {
                                                                            options[count++] = 0;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && x >= step; step++) {
                                                                        if ((board[y][x - step] & 0x80) != 0) {
                                                                            options[count++] = 2;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && x + step <= 15; step++) {
                                                                        if ((board[y][x + step] & 0x80) != 0) {
                                                                            options[count++] = 3;
                                                                            break;
                                                                        }
                                                                    }
                                                                    // With a preference, the random line is used in 8
                                                                    // out of 10 tries. Otherwise applyAction uses the
                                                                    // preference.
                                                                    direction = count > 0 && (preferred == -1 || requestRedraw() % 10 >= 2)
                                                                        ? options[requestRedraw() % count] : (byte) -1;
                                                                } else {
                                                                    direction = 3;
                                                                }
                                                                if (direction >= 0) {
                                                                    moveUnitTowards(unit, direction, false);
                                                                } else {
                                                                    if (preferred < 0) {
                                                                        moved = false;
                                                                        break;
                                                                    }
                                                                    applyAction((byte) 0, unit, preferred);
                                                                }
                                                                moved = true;
                                                                break;
                                                            }
                                                            default:
                                                                moved = false;
                                                                break;
                                                        }
                                                        acted = moved;
                                                        break;
                                                    }
                                                    // Type 1 ignores preferences and picks uniformly
                                                    // among open neighbours, or among open lines for
                                                    // kind 2. With none, the unit does not act.
                                                    case 1: {
                                                        boolean moved;
                                                        switch (dialogTableC[0][unit]) {
                                                            case 0:
                                                            case 1:
                                                            case 3: {
                                                                byte x = rowPos[0][unit];
                                                                byte y = adjacency2[0][unit];
                                                                byte options[] = new byte[4];
                                                                int count = 0;
                                                                if (y > 0 && (board[y - 1][x] & 0x80) != 0) {
                                                                    count++;
                                                                    options[0] = 0;
                                                                }
                                                                if (y < 6 && (board[y + 1][x] & 0x80) != 0) {
                                                                    options[count++] = 1;
                                                                }
                                                                if (x > 0 && (board[y][x - 1] & 0x80) != 0) {
                                                                    options[count++] = 2;
                                                                }
                                                                if (x < 15 && (board[y][x + 1] & 0x80) != 0) {
                                                                    options[count++] = 3;
                                                                }
                                                                if (count == 0) {
                                                                    moved = false;
                                                                    break;
                                                                }
                                                                stepUnit(unit, options[requestRedraw() % count], false);
                                                                moved = true;
                                                                break;
                                                            }
                                                            case 2: {
                                                                byte x = rowPos[0][unit];
                                                                byte y = adjacency2[0][unit];
                                                                byte options[] = new byte[4];
                                                                int count = 0;
                                                                int range = 5;
                                                                if ((formationA & 0xf0) == 48) {
                                                                    range = 7;
                                                                }
                                                                for (byte step = 1; step < range && y >= step; step++) {
                                                                    if ((board[y - step][x] & 0x80) != 0) {
                                                                        count++;
                                                                        options[0] = 0;
                                                                        break;
                                                                    }
                                                                }
                                                                for (byte step = 1; step < range && y + step <= 6; step++) {
                                                                    if ((board[y + step][x] & 0x80) != 0) {
                                                                        options[count++] = 1;
                                                                        break;
                                                                    }
                                                                }
                                                                for (byte step = 1; step < range && x >= step; step++) {
                                                                    if ((board[y][x - step] & 0x80) != 0) {
                                                                        options[count++] = 2;
                                                                        break;
                                                                    }
                                                                }
                                                                for (byte step = 1; step < range && x + step <= 15; step++) {
                                                                    if ((board[y][x + step] & 0x80) != 0) {
                                                                        options[count++] = 3;
                                                                        break;
                                                                    }
                                                                }
                                                                if (count == 0) {
                                                                    moved = false;
                                                                    break;
                                                                }
                                                                moveUnitTowards(unit, options[requestRedraw() % count], false);
                                                                moved = true;
                                                                break;
                                                            }
                                                            default:
                                                                moved = false;
                                                                break;
                                                        }
                                                        acted = moved;
                                                        break;
                                                    }
                                                    // Type 2 leaves the board at column 0. When the left
                                                    // cell is blocked, it tries the cells above and
                                                    // below instead.
                                                    case 2: {
                                                        byte x = rowPos[0][unit];
                                                        byte y = adjacency2[0][unit];
                                                        boolean moved;
                                                        if (x > 0 && (board[y][x - 1] & 0xe0) != 0) {
                                                            // freeSides is a two-bit mask: 1 means the upper
                                                            // cell is clear, 2 the lower, and 3 both, in which
                                                            // case the choice is random. With 0 the unit does
                                                            // not act.
                                                            int freeSides = 0;
                                                            if (y > 0 && (board[y - 1][x] & 0xe0) == 0) {
                                                                freeSides++;
                                                            }
                                                            if (y < 6 && (board[y + 1][x] & 0xe0) == 0) {
                                                                freeSides += 2;
                                                            }
                                                            if (freeSides == 1) {
                                                                moveLeft((byte) 0, unit);
                                                                moved = true;
                                                            } else if (freeSides == 2) {
                                                                moveRight((byte) 0, unit);
                                                                moved = true;
                                                            } else if (freeSides != 3) {
                                                                moved = false;
                                                            } else {
                                                                if (requestRedraw() % 2 == 0) {
                                                                    moveLeft((byte) 0, unit);
                                                                } else {
                                                                    moveRight((byte) 0, unit);
                                                                }
                                                                moved = true;
                                                            }
                                                        } else if (x == 0) {
                                                            board[y][x] &= 0x32;
                                                            rowPos[0][unit] = -1;
                                                            adjacency2[0][unit] = -1;
                                                            alive[0][unit] = false;
                                                            moved = true;
                                                        } else {
                                                            // The left cell is clear of 0xe0 bits and x > 0.
                                                            moveUp((byte) 0, unit);
                                                            moved = true;
                                                        }
                                                        acted = moved;
                                                        break;
                                                    }
                                                    case 3: {
                                                        byte preferred = pickDirection(unit);
                                                        if (preferred >= 0) {
                                                            mapDataA[0][unit] = preferred;
                                                        }
                                                        boolean moved;
                                                        switch (dialogTableC[0][unit]) {
                                                            case 0:
                                                            case 1:
                                                            case 3: {
                                                                byte wanted = preferred;
                                                                byte options[] = new byte[5];
                                                                int count = 0;
                                                                byte x = rowPos[0][unit];
                                                                byte y = adjacency2[0][unit];
                                                                byte leaderX = rowPos[1][0];
                                                                byte leaderY = adjacency2[1][0];
                                                                byte direction;
                                                                // the enemy leader's own square is never picked as a step
                                                                search: {
                                                                    // A preference pointing at the enemy leader's square
                                                                    // is dropped. The random pick then always runs.
                                                                    if (wanted == 0 && leaderY == y - 1 && leaderX == x) {
                                                                        wanted = -1;
                                                                    } else if (y > 0
                                                                        && (board[y - 1][x] & 0x80) != 0
                                                                        && (leaderY != y - 1 || leaderX != x)) {
                                                                        if (wanted == 0) {
                                                                            direction = 0;
                                                                            break search;
                                                                        }
                                                                        count++;
                                                                        options[0] = 0;
                                                                    }
                                                                    if (wanted == 1 && leaderY == y + 1 && leaderX == x) {
                                                                        wanted = -1;
                                                                    } else if (y < 6
                                                                        && (board[y + 1][x] & 0x80) != 0
                                                                        && (leaderY != y + 1 || leaderX != x)) {
                                                                        if (wanted == 1) {
                                                                            direction = 1;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 1;
                                                                    }
                                                                    if (wanted == 2 && leaderY == y && leaderX == x - 1) {
                                                                        wanted = -1;
                                                                    } else if (x > 0
                                                                        && (board[y][x - 1] & 0x80) != 0
                                                                        && (leaderY != y || leaderX != x - 1)) {
                                                                        if (wanted == 2) {
                                                                            direction = 2;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 2;
                                                                    }
                                                                    if (wanted == 3 && leaderY == y && leaderX == x + 1) {
                                                                        wanted = -1;
                                                                    } else if (x < 15
                                                                        && (board[y][x + 1] & 0x80) != 0
                                                                        && (leaderX != x + 1 || leaderY != y)) {
                                                                        if (wanted == 3) {
                                                                            direction = 3;
                                                                            break search;
                                                                        }
                                                                        options[count++] = 3;
                                                                    }
                                                                    // direction is -1 when a preference still stands, so
                                                                    // the caller falls back to applyAction. It is -2
                                                                    // when the preference was dropped because the enemy
                                                                    // leader held that square, or when there never was
                                                                    // one. In that case the unit does not act.
                                                                    direction = count > 0 && (wanted < 0 || requestRedraw() % 10 >= 3)
                                                                        ? options[(byte) (requestRedraw() % count)]
                                                                        : (byte) (wanted >= 0 ? -1 : -2);
                                                                }
                                                                if (direction >= 0) {
                                                                    stepUnit(unit, direction, false);
                                                                } else {
                                                                    // The fallback uses the original preference, not the
                                                                    // possibly dropped wanted.
                                                                    if (preferred < 0 || direction == -2) {
                                                                        moved = false;
                                                                        break;
                                                                    }
                                                                    applyAction((byte) 0, unit, preferred);
                                                                }
                                                                moved = true;
                                                                break;
                                                            }
                                                            case 2: {
                                                                // This branch calls pickDirection again and works
                                                                // from that result; mapDataA still holds the first
                                                                // call's result.
                                                                byte freshDirection = pickDirection(unit);
                                                                byte wanted = freshDirection;
                                                                byte options[] = new byte[4];
                                                                int count = 0;
                                                                byte x = rowPos[0][unit];
                                                                byte y = adjacency2[0][unit];
                                                                byte leaderX = rowPos[1][0];
                                                                byte leaderY = adjacency2[1][0];
                                                                int range = 5;
                                                                byte direction;
                                                                search: {
                                                                    if (y > 0 && (board[y - 1][x] & 0x80) != 0
                                                                        && wanted == 0) {
                                                                        if (leaderY != y - 1 || leaderX != x) {
                                                                            direction = 0;
                                                                            break search;
                                                                        }
                                                                        wanted = -1;
                                                                    }
                                                                    if (y < 6 && (board[y + 1][x] & 0x80) != 0
                                                                        && wanted == 1) {
                                                                        if (leaderY != y + 1 || leaderX != x) {
                                                                            direction = 1;
                                                                            break search;
                                                                        }
                                                                        wanted = -1;
                                                                    }
                                                                    if (x > 0 && (board[y][x - 1] & 0x80) != 0
                                                                        && wanted == 2) {
                                                                        if (leaderY != y || leaderX != x - 1) {
                                                                            direction = 2;
                                                                            break search;
                                                                        }
                                                                        wanted = -1;
                                                                    }
                                                                    if (x < 15 && (board[y][x + 1] & 0x80) != 0
                                                                        && wanted == 3) {
                                                                        if (leaderY != y || leaderX != x + 1) {
                                                                            direction = 3;
                                                                            break search;
                                                                        }
                                                                        wanted = -1;
                                                                    }
                                                                    if ((formationA & 0xf0) == 48) {
                                                                        range = 7;
                                                                    }
                                                                    // Each scan also stops at the enemy leader's square,
                                                                    // so cells beyond it in that line are never offered.
                                                                    for (int step = 1; step < range && y >= step
                                                                        && (leaderY != y - step || leaderX != x); step++) {
                                                                        if ((board[y - step][x] & 0x80) != 0) {
                                                                            count++;
                                                                            options[0] = 0;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && y + step <= 6
                                                                        && (leaderY != y + step || leaderX != x); step++) {
                                                                        if ((board[y + step][x] & 0x80) != 0) {
                                                                            options[count++] = 1;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && x >= step
                                                                        && (leaderY != y || leaderX != x - step); step++) {
                                                                        if ((board[y][x - step] & 0x80) != 0) {
                                                                            options[count++] = 2;
                                                                            break;
                                                                        }
                                                                    }
                                                                    for (int step = 1; step < range && x + step <= 15
                                                                        && (leaderY != y || leaderX != x + step); step++) {
                                                                        if ((board[y][x + step] & 0x80) != 0) {
                                                                            options[count++] = 3;
                                                                            break;
                                                                        }
                                                                    }
                                                                    direction = count > 0 && (wanted == -1 || requestRedraw() % 10 >= 2)
                                                                        ? options[requestRedraw() % count]
                                                                        : (byte) (wanted != -1 ? -1 : -2);
                                                                }
                                                                if (direction >= 0) {
                                                                    moveUnitTowards(unit, direction, false);
                                                                } else {
                                                                    if (freshDirection < 0 || direction == -2) {
                                                                        moved = false;
                                                                        break;
                                                                    }
                                                                    applyAction((byte) 0, unit, freshDirection);
                                                                }
                                                                moved = true;
                                                                break;
                                                            }
                                                            default:
                                                                moved = false;
                                                                break;
                                                        }
                                                        acted = moved;
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                            // actionDone ends the loop only when this unit really
                                            // moved or acted.
                                            actionDone = acted;
                                            // The home side's turn ends here, after slot 0 has
                                            // acted with rngSeedD already raised. Slot 0 comes
                                            // last in the cycle because activeUnitOne starts at 1
                                            // whenever troops exist. checksum becomes 1 so the
                                            // away side moves on later ticks.
                                            if (activeUnitOne == 0 && rngSeedD > 0) {
                                                rngSeedD = 0;
                                                checksum = 1;
                                                byte adjacent = 0;
                                                boolean flee;
                                                // a weak enemy leader with marked neighbours may end the fight
                                                chance: {
                                                    // A weak enemy leader may flee. This needs energy of
                                                    // 40 or less and eventIds of 99 or less, and only
                                                    // neighbours with bit 0x40 count.
                                                    if (energy[enemyIndex] <= 40 && eventIds[enemyIndex] <= 99) {
                                                        if (adjacency2[1][0] > 0 && (board[adjacency2[1][0] - 1][rowPos[1][0]] & 0x40) != 0) {
                                                            adjacent = 1;
                                                        }
                                                        if (adjacency2[1][0] < 6 && (board[adjacency2[1][0] + 1][rowPos[1][0]] & 0x40) != 0) {
                                                            adjacent++;
                                                        }
                                                        if (rowPos[1][0] > 0 && (board[adjacency2[1][0]][rowPos[1][0] - 1] & 0x40) != 0) {
                                                            adjacent++;
                                                        }
                                                        if (rowPos[1][0] < 15 && (board[adjacency2[1][0]][rowPos[1][0] + 1] & 0x40) != 0) {
                                                            adjacent++;
                                                        }
                                                        int fleeChance;
                                                        // The base chance by marked neighbours: 1 gives 50,
                                                        // 2 gives 70, 3 gives 90 and 4 gives 100. With none,
                                                        // there is no flight.
                                                        if (adjacent == 4) {
                                                            fleeChance = 100;
                                                        } else if (adjacent == 3) {
                                                            fleeChance = 90;
                                                        } else if (adjacent == 2) {
                                                            fleeChance = 70;
                                                        } else {
                                                            if (adjacent != 1) {
                                                                flee = false;
                                                                break chance;
                                                            }
                                                            fleeChance = 50;
                                                        }
                                                        // Either stat above 95 takes off 30; either at
                                                        // 90..95, 20; either at 80..89, 10. If both are
                                                        // under 80, a low eventIds adds 40 under 15, 20
                                                        // under 35, and 10 under 50. For example, 2
                                                        // neighbours and eventIds 20 give 90.
                                                        if (actionPoints3[enemyIndex] <= 95 && eventIds[enemyIndex] <= 95) {
                                                            if (actionPoints3[enemyIndex] < 90 && eventIds[enemyIndex] < 90) {
                                                                if (actionPoints3[enemyIndex] < 80 && eventIds[enemyIndex] < 80) {
                                                                    if (eventIds[enemyIndex] < 15) {
                                                                        fleeChance += 40;
                                                                    } else if (eventIds[enemyIndex] < 35) {
                                                                        fleeChance += 20;
                                                                    } else if (eventIds[enemyIndex] < 50) {
                                                                        fleeChance += 10;
                                                                    }
                                                                } else {
                                                                    fleeChance -= 10;
                                                                }
                                                            } else {
                                                                fleeChance -= 20;
                                                            }
                                                        } else {
                                                            fleeChance -= 30;
                                                        }
                                                        // The chance may pass 100 or drop below the base,
                                                        // and the comparison copes with either.
                                                        flee = requestRedraw() % 100 < fleeChance;
                                                    } else {
                                                        flee = false;
                                                    }
                                                }
                                                // Without flight, moves are planned for the next
                                                // round. cooldownCounter's low nibble drops once per
                                                // home turn, and the byte clears on the turn after
                                                // it reaches 0. For example, 0x23 goes to 0x22, 0x21
                                                // and 0x20, then to 0.
                                                if (!flee) {
                                                    planMoves(seed);
                                                    if (cooldownCounter != 0) {
                                                        if ((cooldownCounter & 0xf) == 0) {
                                                            cooldownCounter = 0;
                                                            break;
                                                        }
                                                        cooldownCounter--;
                                                    }
                                                    break;
                                                }
                                                // commandCode 3 stops further turns, since turn
                                                // logic needs commandCode <= 0.
                                                commandCode = 3;
                                            } else {
                                                // A living unit of kind 0 or 1 keeps the turn for
                                                // one more action: rngSeedD goes from 0 to 1 and the
                                                // same slot runs again on a later pass. Other units
                                                // act once and the cycle moves on, with rngSeedD
                                                // reset for the next slot.
                                                if (alive[0][activeUnitOne] && dialogTableC[0][activeUnitOne] < 2 && rngSeedD <= 0) {
                                                    rngSeedD++;
                                                } else {
                                                    activeUnitOne++;
                                                    rngSeedD = 0;
                                                }
                                                // The cycle wraps back to slot 0 after the last
                                                // slot.
                                                if (activeUnitOne == homeUnits) {
                                                    activeUnitOne = 0;
                                                }
                                            }
                                        } while (!actionDone);
                                    } else if (checksum == 1) {
                                        actionDone = false;
                                        do {
                                            // Under formation 0x10 the enemy leader uses
                                            // tryApproachTarget instead of planUnitMove.
                                            if (activeUnitTwo == 0 && (formationA & 0xf0) == 16) {
                                                actionDone = tryApproachTarget((byte) 0);
                                            } else {
                                                actionDone = planUnitMove(activeUnitTwo);
                                            }
                                            // The away turn ends after its leader's second action.
                                            // checksum 2 makes the next eligible tick start a new
                                            // round.
                                            if (activeUnitTwo == 0 && rngSeedD > 0) {
                                                rngSeedD = 0;
                                                checksum = 2;
                                                break;
                                            }
                                            if (alive[1][activeUnitTwo] && dialogTableC[1][activeUnitTwo] < 2 && rngSeedD <= 0) {
                                                rngSeedD++;
                                            } else {
                                                activeUnitTwo++;
                                                rngSeedD = 0;
                                            }
                                            if (activeUnitTwo == awayUnits) {
                                                activeUnitTwo = 0;
                                            }
                                        } while (!actionDone);
                                    }
                                }
                            }
                        }
                    }
                }
            } while (true);
            // phase2 1, set when two kind-0 units clash, opens the result screen on screen 22.
            // Afterwards the battle continues on screen 21 with actionState 2.
            if (phase2 == 1) {
                phase2 = 0;
                updateBattleStats();
                view.setScreen((byte) 22);
                // Result screen wait, paced at 100 ms like the setup wait.
                long resultStart = System.currentTimeMillis();
                do {
                    if (phase2 > 0) {
                        break;
                    }
                    if (view.keyAction != 0) {
                        view.updateTimers();
                        view.keyAction = 0;
                    }
                    long elapsed;
                    if ((elapsed = System.currentTimeMillis() - resultStart) < 100L) {
                        try {
                            synchronized (this) {
                                Thread.sleep(100L - elapsed);
                            }
                        } catch (Exception exception) {
                        }
                    }
                    view.repaint();
                    resultStart = System.currentTimeMillis();
                } while (true);
                view.setScreen((byte) 21);
                view.actionState = 2;
            } else if (phase2 == 2) {
                short homeBefore = attacks[currentTarget];
                short awayBefore = attacks[enemyIndex];
                // Attack strength is rebuilt from troop slots 1 and up only. Slain troops were set
                // to 0. Troops that walked off at column 0 keep their amounts and are still
                // counted.
                attacks[currentTarget] = 0;
                for (byte i = 1; i < homeUnits; i++) {
                    attacks[currentTarget] += amounts[0][i];
                }

                attacks[enemyIndex] = 0;
                for (byte i = 1; i < awayUnits; i++) {
                    attacks[enemyIndex] += amounts[1][i];
                }

                // Each side's score grows by what the other side lost. For example, if the away
                // total falls from 300 to 120, the ally's score rises by 180.
                bonuses[currentTarget] += awayBefore - attacks[enemyIndex];
                bonuses[enemyIndex] += homeBefore - attacks[currentTarget];
                loadAvatar(currentTarget);
                loadAvatar(enemyIndex);
                // runBattle returns with phase2 set to 2 when hasSave is set and to 3 otherwise.
                if (!hasSave) {
                    phase2 = 3;
                } else {
                    phase2 = 2;
                }
                return;
            }
        } while (true);
    }
}
