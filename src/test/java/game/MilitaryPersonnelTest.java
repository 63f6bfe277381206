package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Military and personnel commands of the city screen (6), played by keys on the first turn of a
 * new game as Yuan Shao (cities 9, 11, 13, 21). The game's random source gets a fixed seed so
 * that the player moves first; the methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MilitaryPersonnelTest {
    static Game g;
    static BattleThread t;

    @BeforeClass
    public static void newGame() throws Exception {
        g = Game.start();
        t = g.thread;
        g.awaitScreen(1, 20000);
        roll(2);
        while (Game.num(g.canvas, "menuState") != 2) {
            press(Game.FIRE);
        }
        while (g.canvas.screenId == 1) {
            press(Game.FIRE);
        }
        g.await("the player's turn", 30000, () -> g.canvas.screenId == 4 && t.actingFaction == t.playerIndex);
        assertEquals(1, t.playerIndex);
        t.commandsLeft = 20; // commands left this turn: enough for every test
    }

    /** Opens city screen 6 of an own city, through the map as a player does. */
    static void city(int c) throws Exception {
        if (g.canvas.screenId == 6) {
            press(Game.SOFT_RIGHT);
            if (g.canvas.screenId == 6) {
                press(Game.SOFT_RIGHT);
            }
        }
        mapTo(c);
        press(Game.FIRE).awaitScreen(6, 2000);
        assertEquals(c, t.currentCity);
    }

    /** Moves the map cursor onto city c. */
    static void mapTo(int c) throws Exception {
        g.awaitScreen(4, 2000);
        byte[][] grid = (byte[][]) Game.get(g.canvas, "cityGrid");
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] == c) {
                    while (Game.num(g.canvas, "costIndex") != row) {
                        press(Game.num(g.canvas, "costIndex") < row ? Game.DOWN : Game.UP);
                    }
                    while (Game.num(g.canvas, "cursorX") != col) {
                        press(Game.num(g.canvas, "cursorX") < col ? Game.RIGHT : Game.LEFT);
                    }
                    return;
                }
            }
        }
        throw new AssertionError("city " + c + " not on the map");
    }

    /** Runs command (tab, column) of screen 6. */
    static void command(int tab, int column) throws Exception {
        press(Game.RIGHT, tab);
        press(Game.FIRE);
        press(Game.RIGHT, column);
        press(Game.FIRE);
    }

    /** Screen 7: marks the given rows, goes to the confirm row and answers yes. */
    static void pick(int... rows) throws Exception {
        g.awaitScreen(7, 2000);
        for (int row : rows) {
            row(row);
            press(Game.FIRE);
        }
        row(Game.num(g.canvas, "itemCount"));
        press(Game.FIRE);
        if (g.canvas.screenId == 7 && Game.num(g.canvas, "confirming") == 1) {
            press(Game.FIRE);
        }
    }

    static void row(int row) throws Exception {
        while (Game.num(g.canvas, "selectedIndex") != row) {
            press(Game.num(g.canvas, "selectedIndex") < row ? Game.DOWN : Game.UP);
        }
    }

    /** Screens 8, 9, 12, 14: sets the digit at place (0 units .. 3 thousands) of the open entry. */
    static void digit(int place, int value) throws Exception {
        press(Game.LEFT, place);
        press(Game.UP, value);
    }

    /** Screen 10 (a result): closes it. */
    static void result(String text) throws Exception {
        g.awaitScreen(10, 2000);
        assertEquals(text, Game.get(t, "resultText"));
        press(Game.FIRE);
    }

    /** Presses a key once the game has taken the last one (a key pressed earlier is lost). */
    static Game press(int key) throws Exception {
        return press(key, 1);
    }

    static Game press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            g.await("the key taken", 3000, () -> g.canvas.keyAction == 0);
            g.press(key);
        }
        g.await("the key taken", 3000, () -> g.canvas.keyAction == 0);
        return g;
    }

    static boolean serves(int c, int general) {
        for (int k = 0; k < t.generalCount[c]; k++) {
            if (t.cityGenerals[c][k] == general) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_moveTheGovernorAndChooseANewOne() throws Exception {
        city(9);
        int left = t.commandsLeft;
        command(0, 0); // 移动
        g.awaitScreen(4, 2000);
        mapTo(13);
        press(Game.FIRE);
        pick(0); // the governor, general 7
        pick(0); // the new governor of 9 (cannot be cancelled)
        result(GameText.eventMessages[0][0]);
        g.awaitScreen(6, 2000);
        assertTrue(serves(13, 7));
        assertEquals(2, t.generalCount[9]);
        assertEquals(4, t.generalCount[13]);
        assertEquals(32, t.governors[9]);
        assertEquals(left - 1, t.commandsLeft);
    }

    @Test
    public void b_conscriptAndHandTheTroopsOut() throws Exception {
        city(11);
        int left = t.commandsLeft, gold = t.gold[11], people = t.population[11];
        int reserve = t.reserveTroops[11], first = t.cityGenerals[11][0], soldiers = t.soldiers[first];
        command(0, 2); // 征兵
        g.awaitScreen(8, 2000);
        digit(2, 1); // 100 soldiers
        press(Game.FIRE);
        press(Game.FIRE);
        assertEquals(reserve + 100, t.reserveTroops[11]);
        assertEquals(gold - 20, t.gold[11]);
        assertEquals(people - 100, t.population[11]);
        press(Game.FIRE); // edit the first general's troops
        digit(2, 1);
        press(Game.FIRE);
        press(Game.DOWN, t.generalCount[11]);
        press(Game.FIRE);
        press(Game.FIRE);
        g.awaitScreen(6, 2000);
        assertEquals(soldiers + 100, t.soldiers[first]);
        assertEquals(reserve, t.reserveTroops[11]);
        assertEquals(left - 1, t.commandsLeft);
    }

    @Test
    public void c_conscriptIsBoundByGold() throws Exception {
        city(21);
        t.gold[21] = 10; // five soldiers a gold: at most 50
        int reserve = t.reserveTroops[21];
        command(0, 2);
        g.awaitScreen(8, 2000);
        digit(1, 6); // 60 is refused: the entry stops at 50
        press(Game.FIRE);
        press(Game.FIRE);
        assertEquals(reserve + 50, t.reserveTroops[21]);
        assertEquals(0, t.gold[21]);
        press(Game.SOFT_RIGHT).awaitScreen(6, 2000);
    }

    @Test
    public void d_transportGoldToANeighbour() throws Exception {
        city(11);
        int left = t.commandsLeft, from = t.gold[11], to = t.gold[13];
        command(0, 3); // 输送
        g.awaitScreen(4, 2000);
        mapTo(13);
        press(Game.FIRE).awaitScreen(9, 2000);
        press(Game.FIRE);
        digit(3, 1); // 1300 gold
        press(Game.RIGHT);
        press(Game.UP, 3);
        press(Game.FIRE);
        press(Game.DOWN);
        press(Game.UP);
        press(Game.FIRE); // open the gold entry again: it still reads 1300
        press(Game.FIRE);
        press(Game.DOWN, 3);
        press(Game.FIRE);
        result(GameText.eventMessages[0][0]);
        g.awaitScreen(6, 2000);
        assertEquals(from - 1300, t.gold[11]);
        assertEquals(to + 1300, t.gold[13]);
        assertEquals(left - 1, t.commandsLeft);
    }

    @Test
    public void e_searchFindsAGeneralThenEmployHim() throws Exception {
        city(11);
        int left = t.commandsLeft, hidden = t.hiddenCount[11];
        roll(14); // the search roll 65: a hidden general
        command(1, 0); // 搜索
        pick(0);
        g.awaitScreen(11, 2000);
        assertEquals(1, t.foundCount[11]);
        assertEquals(hidden - 1, t.hiddenCount[11]);
        short found = t.foundGenerals[11][0];
        press(Game.FIRE).awaitScreen(6, 2000);
        assertEquals(left - 1, t.commandsLeft);

        int members = t.generalCount[11];
        roll(52); // the employ roll 39
        command(1, 1); // 登用
        pick(0); // the found general
        pick(0); // who asks him
        result(GameText.eventMessages[2][0]);
        g.awaitScreen(6, 2000);
        assertTrue(serves(11, found));
        assertEquals(members + 1, t.generalCount[11]);
        assertEquals(0, t.foundCount[11]);
        assertEquals(left - 2, t.commandsLeft);
    }

    @Test
    public void f_employRefusedWithNoFoundGeneral() throws Exception {
        city(13);
        int left = t.commandsLeft;
        command(1, 1);
        result("野无遗贤!");
        g.awaitScreen(6, 2000);
        assertEquals(left, t.commandsLeft);
    }

    @Test
    public void g_rewardWithGoldThenWithATreasure() throws Exception {
        city(11);
        int left = t.commandsLeft, gold = t.gold[11];
        command(1, 2); // 奖赏
        g.awaitScreen(7, 2000);
        short general = t.pickList[0];
        int loyalty = t.loyalty[general];
        assertTrue(loyalty < 90);
        pick(0);
        g.awaitScreen(12, 2000);
        press(Game.DOWN);
        press(Game.FIRE); // no gold typed: nothing is given
        assertEquals(12, g.canvas.screenId);
        press(Game.FIRE); // back to the entry
        digit(1, 5); // 50 gold
        press(Game.FIRE);
        press(Game.DOWN);
        press(Game.FIRE);
        result(GameText.eventMessages[2][2]);
        g.awaitScreen(6, 2000);
        assertEquals(gold - 50, t.gold[11]);
        assertTrue(t.loyalty[general] >= loyalty + 6);
        assertEquals(left - 1, t.commandsLeft);

        t.treasures[11] = 1;
        command(1, 2);
        general = t.pickList[0];
        loyalty = t.loyalty[general];
        pick(0);
        g.awaitScreen(12, 2000);
        if (Game.num(g.canvas, "amountEditing") == 1) {
            press(Game.FIRE); // the gold entry is still open from the last reward: close it
        }
        press(Game.RIGHT);
        press(Game.DOWN);
        press(Game.FIRE);
        result(GameText.eventMessages[2][2]);
        assertEquals(0, t.treasures[11]);
        assertEquals(gold - 50, t.gold[11]);
        assertTrue(t.loyalty[general] >= loyalty + 11);
    }

    @Test
    public void h_appointAGovernorButNotWhereTheRulerIs() throws Exception {
        city(11);
        int left = t.commandsLeft;
        command(1, 3); // 任命
        result(GameText.eventMessages[2][4]);
        g.awaitScreen(6, 2000);
        assertEquals(4, t.governors[11]);

        city(13);
        command(1, 3);
        pick(1); // general 48
        result(GameText.eventMessages[2][3]);
        g.awaitScreen(6, 2000);
        assertEquals(48, t.governors[13]);
        assertEquals(48, t.cityGenerals[13][0]);
        assertEquals(left, t.commandsLeft);
    }

    @Test
    public void i_warTakesAnEmptyCity() throws Exception {
        city(11);
        int left = t.commandsLeft, gold = t.gold[11], food = t.food[11];
        int gold6 = t.gold[6], food6 = t.food[6];
        assertEquals(0, t.cityOwners[6]);
        command(0, 1); // 战争
        g.awaitScreen(4, 2000);
        mapTo(6);
        press(Game.FIRE);
        short general = t.cityGenerals[11][1];
        pick(1); // one general, not the governor
        g.awaitScreen(14, 2000);
        press(Game.FIRE);
        digit(2, 1); // 100 gold
        press(Game.FIRE);
        press(Game.RIGHT);
        press(Game.FIRE);
        digit(2, 2); // 200 food
        press(Game.FIRE);
        press(Game.DOWN);
        press(Game.FIRE);
        pick(0); // the commander
        result(GameText.eventMessages[0][2]);
        g.awaitScreen(6, 2000);
        assertEquals(4, t.cityOwners[6]);
        assertEquals(general, t.governors[6]);
        assertEquals(1, t.generalCount[6]);
        assertEquals(gold6 + 100, t.gold[6]);
        assertEquals(food6 + 200, t.food[6]);
        assertEquals(gold - 100, t.gold[11]);
        assertEquals(food - 200, t.food[11]);
        assertTrue(!serves(11, general));
        assertEquals(left - 1, t.commandsLeft);
    }

    @Test
    public void j_warOnAnEnemyCityOpensTheBattle() throws Exception {
        city(11);
        int enemy = t.cityOwners[8];
        assertTrue(enemy != 0 && enemy != 4);
        command(0, 1);
        g.awaitScreen(4, 2000);
        mapTo(8);
        press(Game.FIRE);
        pick(0); // the ruler himself, the governor of 11
        press(Game.DOWN);
        press(Game.FIRE); // no gold, no food
        pick(0); // the new governor of 11 (cannot be cancelled)
        short governor = t.governors[11];
        result(GameText.eventMessages[2][3]);
        result(GameText.eventMessages[0][2]);
        g.awaitScreen(20, 5000);
        assertEquals(enemy, t.cityOwners[8]);
        assertTrue(governor != 4);
        assertTrue(!serves(11, 4));
    }

    static void roll(long seed) throws Exception {
        SavesTest.seed(t, seed);
    }
}
