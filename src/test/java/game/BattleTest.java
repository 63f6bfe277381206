package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game (fixed seed), played on in order: 袁绍 (city 11) makes war on 丁原's city 8, fights on
 * its battle map, in a field battle and a duel, takes the city; then a computer player attacks and
 * the city holds out to the 30th day.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Game g;
    static BattleThread t;
    static BattleCanvas c;

    @BeforeClass
    public static void warOnCity8() throws Exception {
        g = Game.start();
        t = g.thread;
        c = g.canvas;
        g.awaitScreen(1, 20000);
        SavesTest.seed(t, 1);
        // new game, the first ruler offered (袁绍)
        while (Game.num(c, "menuState") != 2) {
            g.press(Game.FIRE);
            Thread.sleep(500);
        }
        while (c.screenId == 1) {
            g.press(Game.FIRE);
            Thread.sleep(500);
        }
        strategicTurn();
    }

    /** Waits for the player's turn on the strategic map, closing any message on the way. */
    static void strategicTurn() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!(c.screenId == 4 && Game.num(t, "actingFaction") == t.playerIndex && t.phase == 0)) {
            assertTrue("player's turn: screen " + c.screenId + " group " + Game.num(t, "actingFaction") + " phase " + t.phase + " menu " + Game.num(c, "menuState"), System.currentTimeMillis() < end);
            if (c.screenId == 19 || c.screenId == 10) {
                g.press(Game.FIRE);
            }
            Thread.sleep(100);
        }
    }

    /** Waits for the player's day on the battle map, closing the computer's messages. */
    static void day() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(c.screenId == 20 && t.playerInitiated && c.mapResultCode == 0 && c.keyAction == 0)) {
            assertTrue("player's day", System.currentTimeMillis() < end);
            if (c.screenId == 20 && c.mapResultCode != 0) {
                g.key(Game.FIRE);
            }
            Thread.sleep(100);
        }
    }

    static int cursorX() {
        return Game.num(c, "mapCursorCol") + Game.num(c, "mapScrollX");
    }

    static int cursorY() {
        return Game.num(c, "mapCursorRow") + Game.num(c, "mapScrollY");
    }

    /** Moves the battle-map cursor with the arrow keys. */
    static void cursorAt(int x, int y) throws Exception {
        assertEquals("battle map", 20, c.screenId);
        while (cursorX() != x) {
            g.key(cursorX() < x ? Game.RIGHT : Game.LEFT);
        }
        while (cursorY() != y) {
            g.key(cursorY() < y ? Game.DOWN : Game.UP);
        }
    }

    /** Picks the own general at x,y and gives order n of the command bar (0 move ... 5 wait). */
    static void order(int x, int y, int n) throws Exception {
        cursorAt(x, y);
        g.key(Game.FIRE);
        assertTrue("general picked", Game.num(c, "commandBarOpen") == 1);
        for (int i = 0; i < n; i++) {
            g.key(Game.RIGHT);
        }
        g.key(Game.FIRE);
    }

    /** Presses the key until the condition holds: a first key may only close a message left open. */
    static void tap(int key, java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
            g.key(key);
            long end = System.currentTimeMillis() + 1500;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        assertTrue("key took effect", condition.getAsBoolean());
    }

    /** Sets the digits of the amount being edited on screen 14 to 1000. */
    static void thousand() throws Exception {
        g.key(Game.FIRE).key(Game.LEFT).key(Game.LEFT).key(Game.LEFT).key(Game.UP).key(Game.FIRE);
    }

    @Test
    public void a_warOpensTheBattleMapOfTheCity() throws Exception {
        short lord = t.rulers[t.playerIndex];
        assertEquals(lord, t.cityOwners[11]);
        short enemyLord = t.cityOwners[8];
        int defenders = t.generalCount[8];
        // city 11's screen, military tab, 战争; the map picks city 8
        tap(Game.FIRE, () -> c.screenId == 6);
        tap(Game.FIRE, () -> Game.num(c, "commandSubmenuOpen") == 1);
        g.key(Game.RIGHT);
        tap(Game.FIRE, () -> c.screenId == 4);
        assertEquals(3, t.pendingCommand);
        java.lang.reflect.Field f = BattleCanvas.class.getDeclaredField("costIndex");
        f.setAccessible(true);
        f.setByte(c, (byte) 8);
        f = BattleCanvas.class.getDeclaredField("cursorX");
        f.setAccessible(true);
        f.setByte(c, (byte) 15);
        tap(Game.FIRE, () -> c.screenId == 7);
        // two generals, not the governor
        g.key(Game.DOWN).key(Game.FIRE).key(Game.DOWN).key(Game.FIRE);
        g.press(Game.DOWN, 8).key(Game.FIRE).key(Game.FIRE).awaitScreen(14, 5000);
        int gold = t.gold[11];
        thousand();
        g.key(Game.RIGHT);
        thousand();
        g.key(Game.DOWN).key(Game.FIRE).awaitScreen(7, 5000);
        assertEquals(1000, t.playerGold);
        assertEquals(1000, t.playerFood);
        // the commander, then the order is shown, then the battle map
        g.key(Game.FIRE).press(Game.DOWN, 3).key(Game.FIRE).awaitScreen(10, 5000);
        g.key(Game.FIRE).await("deployment", 10000, () -> c.screenId == 20 && Game.num(c, "deploySlotReady") == 1);
        assertEquals(gold - 1000, t.gold[11]);
        assertEquals(8, t.battleCity);
        assertEquals(2, t.playerArmySize);
        assertEquals(defenders, t.aiArmySize);
        assertEquals(enemyLord, t.aiLord);
        // the map of city 8: its city cell holds the defenders' first general
        assertEquals(2, t.occupancy[t.aiArmyY[0]][t.aiArmyX[0]] & 0x1f);
        // deploy both where they stand, then move the second one 7 steps east and wait
        g.key(Game.FIRE).key(Game.FIRE);
        assertEquals(1, Game.num(c, "deploymentDone"));
        day();
        int x = t.playerArmyX[1], y = t.playerArmyY[1], combo = t.playerMobility;
        order(x, y, 0);
        g.press(Game.RIGHT, 7).key(Game.FIRE);
        assertEquals(x + 7, t.playerArmyX[1]);
        assertTrue((t.occupancy[y][x + 7] & 0x40) != 0);
        assertTrue(t.playerMobility < combo);
        order(x + 7, y, 5);
        // the computer's day: food is used, and the player's next day begins
        day();
        assertTrue(t.playerFood < 1000);
    }

    @Test
    public void b_tacticRefusedOffItsTerrain() throws Exception {
        // 175 stands at 24,5 next to 162 at 25,5, on plain ground
        assertEquals(175, t.playerArmy[1]);
        assertEquals(162, t.aiArmy[1]);
        assertEquals(0, t.occupancy[5][25] & 0x1f);
        int combo = t.playerMobility;
        // 陷阱 (card 1) works on no plain: refused, and no mobility is spent
        order(24, 5, 1);
        g.key(Game.RIGHT).key(Game.FIRE);
        cursorAt(25, 5);
        g.key(Game.FIRE);
        assertEquals("\u6b64\u5730\u65e0\u6cd5\u4f7f\u7528\u8be5\u8ba1\u7b56", Game.get(c, "statusText"));
        assertEquals(combo, t.playerMobility);
        // 火计 (card 0) is allowed there and costs 6
        order(24, 5, 1);
        g.key(Game.FIRE);
        cursorAt(25, 5);
        g.key(Game.FIRE);
        assertEquals(combo - 6, t.playerMobility);
    }

    /** Lets the field battle run, closing its messages, until it hands back to the battle map. */
    static void fieldBattleEnds() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (c.screenId != 20) {
            assertTrue("field battle ends", System.currentTimeMillis() < end);
            if (c.screenId == 21 && Game.num(c, "confirmPending") == 1) {
                g.key(Game.FIRE);
            }
            Thread.sleep(200);
        }
    }

    /** Takes the formation offered (a first key may only close a message left from the map). */
    static void formation() throws Exception {
        g.await("formation screen", 5000, () -> c.actionState == 1 && Game.num(c, "battleEventShown") == 0);
        tap(Game.FIRE, () -> c.actionState == 2);
    }

    @Test
    public void c_fieldBattleToItsEnd() throws Exception {
        // the key after the tactic opens 175's command bar: attack 162, who is worn out
        t.energy[162] = 1;
        g.key(Game.FIRE).key(Game.RIGHT).key(Game.RIGHT).key(Game.FIRE);
        // an enemy two columns left and one row below 175 is not next to him: refused
        byte cell = t.occupancy[6][22];
        t.occupancy[6][22] = (byte) (cell & 0x3f | 0x80);
        cursorAt(22, 6);
        g.key(Game.FIRE);
        assertEquals("\u653b\u51fb\u65e0\u6548!", Game.get(c, "statusText"));
        t.occupancy[6][22] = cell;
        order(24, 5, 2);
        cursorAt(25, 5);
        g.key(Game.FIRE).awaitScreen(21, 5000);
        assertEquals(175, t.actingGeneral);
        assertEquals(162, t.targetGeneral);
        // formation; then the orders: row 0 to 计策 (4), the skill 连弩 (card 2) for 7 points
        formation();
        g.await("armies drawn", 5000, () -> Game.num(t, "fieldPanelState") == 1);
        g.key(Game.FIRE);
        assertEquals(2, Game.num(t, "fieldPanelState"));
        g.press(Game.RIGHT, 4);
        assertEquals(4, t.kindOrders[0]);
        int points = Game.num(t, "homeTacticPoints");
        g.key(Game.FIRE).key(Game.RIGHT).key(Game.RIGHT).key(Game.FIRE);
        assertEquals(points - 7, Game.num(t, "homeTacticPoints"));
        assertEquals(51, Game.num(t, "homeTactic"));
        g.key(Game.FIRE);
        fieldBattleEnds();
        // 162 was taken (state 2) or fled (state 3); his troops were counted back
        int state = t.aiArmyStates[1];
        assertTrue("state " + state, state == 2 || state == 3);
        assertEquals(0, t.occupancy[5][25] & 0xc0);
        assertTrue(t.soldiers[175] < 305);
    }

    @Test
    public void d_duel() throws Exception {
        // 175 steps next to 199; both have lost their troops, so the two generals meet
        order(24, 5, 0);
        g.key(Game.RIGHT).key(Game.FIRE);
        t.soldiers[175] = 0;
        t.soldiers[199] = 0;
        order(25, 5, 2);
        cursorAt(26, 5);
        g.key(Game.FIRE).awaitScreen(21, 5000);
        formation();
        g.awaitScreen(22, 90000);
        assertEquals(1, Game.num(c, "choosingDuelCommand"));
        t.energy[199] = 3;
        // the first command (attack) each round until one of them falls
        long end = System.currentTimeMillis() + 120000;
        while (c.screenId != 20) {
            assertTrue("duel ends", System.currentTimeMillis() < end);
            if (Game.num(c, "confirmPending") == 1 || c.screenId == 22
                    && (Game.num(c, "choosingDuelCommand") == 1 || Game.num(c, "awardedItem") >= 0 || Game.num(c, "duelOutcome") > 0)) {
                g.key(Game.FIRE);
            }
            Thread.sleep(200);
        }
        assertEquals(0, t.energy[199]);
        assertEquals(199, t.aiArmy[2]);
        assertTrue("199 out: " + t.aiArmyStates[2], t.aiArmyStates[2] == 2 || t.aiArmyStates[2] == 3);
        assertEquals(0, t.occupancy[5][26] & 0xc0);
    }

    @Test
    public void e_warEndsInATakenCity() throws Exception {
        short lord = t.rulers[t.playerIndex];
        // 丁原's side has no food left at the end of the day, the 30th: the city falls before the day
        // limit sends the attackers home; the war is the turn's last command
        t.aiFood = 1;
        t.battleDay = 30;
        t.commandsLeft = 1;
        order(25, 5, 5);
        long end = System.currentTimeMillis() + 60000;
        while (c.screenId == 20) {
            assertTrue("war ends", System.currentTimeMillis() < end);
            if (c.mapResultCode != 0 && c.keyAction == 0) {
                g.key(Game.FIRE);
            }
            Thread.sleep(100);
        }
        assertEquals(lord, t.cityOwners[8]);
        assertEquals(161, t.governors[8]);
        assertTrue(t.generalCount[8] >= 2);
        // the gold and food the army brought are the city's now
        assertTrue(t.gold[8] >= 1000);
    }

    @Test
    public void f_computerAttackDefended() throws Exception {
        short lord = t.rulers[t.playerIndex];
        // city 8, just taken, is left without troops; a neighbour attacks it (or another city)
        for (int i = 0; i < t.generalCount[8]; i++) {
            t.soldiers[t.cityGenerals[8][i]] = 0;
        }
        long end = System.currentTimeMillis() + 180000;
        while (!(c.screenId == 20 && Game.num(t, "playerDefends") == 1 && Game.num(c, "deploySlotReady") == 1)) {
            assertTrue("a computer attack", System.currentTimeMillis() < end);
            // messages are closed; the player's own turns end at once
            if (c.screenId == 19 || c.screenId == 10) {
                g.press(Game.FIRE);
            } else if (c.screenId == 4 && Game.num(t, "actingFaction") == t.playerIndex && t.phase == 0) {
                t.phase = 3;
            }
            Thread.sleep(100);
        }
        int city = t.battleCity;
        assertEquals(lord, t.cityOwners[city]);
        assertEquals(lord, t.playerLord);
        assertNotEquals(lord, t.aiLord);
        // deploy every defender where he stands, then hold out: this day is the 30th
        for (int i = 0; i < t.playerArmySize; i++) {
            g.key(Game.FIRE);
        }
        assertEquals(1, Game.num(c, "deploymentDone"));
        short defender = t.playerArmy[0], attacker = t.aiArmy[0];
        // the attackers' 4th day (mode 2): a defender steps 3 east, into reach of their leader, who is
        // able to beat him by tactics and uses one; the other attackers are held (state 4) this day
        order(t.playerArmyX[1], t.playerArmyY[1], 0);
        g.press(Game.RIGHT, 3).key(Game.FIRE);
        t.intelligence[attacker] = 99;
        for (int i = 1; i < t.aiArmySize; i++) {
            t.aiArmyStates[i] = 4;
        }
        Game.set(t, "aiTurnCount", 3);
        t.battleDay = 30;
        order(t.playerArmyX[0], t.playerArmyY[0], 5);
        end = System.currentTimeMillis() + 60000;
        boolean tactic = false;
        while (c.screenId == 20) {
            assertTrue("defence ends", System.currentTimeMillis() < end);
            tactic |= c.mapResultCode == 100;
            if (c.mapResultCode != 0 && c.keyAction == 0) {
                g.key(Game.FIRE);
            }
            Thread.sleep(100);
        }
        assertTrue("the attackers' leader used a tactic", tactic);
        // the city stays the player's with its defenders; the attackers have left it
        assertEquals(lord, t.cityOwners[city]);
        java.util.List<Short> members = new java.util.ArrayList<>();
        for (int i = 0; i < t.generalCount[city]; i++) {
            members.add(t.cityGenerals[city][i]);
        }
        assertTrue(members.contains(defender));
        assertTrue(!members.contains(attacker));
    }

    @Test
    public void g_fieldAiChasesALeaderOnTheBoardEdge() throws Exception {
        // away unit 1 (action type 0) aims at a free cell beside home leader 0: board[col][row],
        // 7 x 16; each case {leader col, row, unit col, row, unit row after its step}
        int[][] cases = {{3, 15, 5, 10, 11}, {3, 0, 0, 5, 4}, {3, 0, 5, 5, 4}};
        for (int[] k : cases) {
            BattleThread b = new BattleThread();
            b.unitRow = new byte[][] {{(byte) k[0]}, {0, (byte) k[2]}};
            b.unitCol = new byte[][] {{(byte) k[1]}, {0, (byte) k[3]}};
            b.alive = new boolean[][] {{true}, {true, true}};
            b.unitOrders = new byte[2][2];
            b.unitKind = new byte[2][2];
            b.unitFacing = new byte[2][2];
            b.board[k[0]][k[1]] = 0x40;
            b.board[k[2]][k[3]] = (byte) 0x80;
            // on row 0 both column neighbours of the leader are taken
            if (k[1] == 0) {
                b.board[k[0] - 1][0] = b.board[k[0] + 1][0] = (byte) 0x80;
            }
            assertEquals(true, MonthsTest.call(b, "planUnitMove", new Class<?>[] {byte.class}, (byte) 1));
            assertEquals(k[4], b.unitCol[1][1]);
            assertEquals(k[2], b.unitRow[1][1]);
        }
    }
}
