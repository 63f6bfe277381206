/*
 * Drives one seeded game through key presses and reflected fields to check the domestic, strategy,
 * market and system commands of city screen 6. All tests share the static game and thread and run
 * in name order, each starting where the previous one left the screens. command() opens a page and
 * column of screen 6; pickFirst(), cursorTo() and closeResult() then answer the lists, map and
 * result message that follow. Tests that change a city's fields to force a case mostly restore
 * them afterwards, and z_exitEndsTheMidlet must run last because it ends the midlet every other
 * test needs.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 9, second half: the domestic, strategy, market and system commands of the city screen 6. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityCommandsTest {
    /**
     * Shared by every test; the screen a test ends on is the one the next test starts from.
     */
    static Game game;
    static BattleThread t;

    /** A new game (title FIRE, FIRE) whose first turn of the month is the player's (seeded). */
    @BeforeClass
    public static void newGame() throws Exception {
        game = Game.start();
        game.awaitScreen(1, 20000);
        t = game.thread;
        // A fixed seed makes the month's turn order and the random outcomes the tests assert
        // repeat from run to run.
        SavesTest.seed(t, 2);
        // Keys pressed before the title menu polls them are lost: repeat until it reacts.
        for (int i = 0; i < 40 && Game.num(game.canvas, "menuState") != 2; i++) {
            game.press(Game.FIRE);
        }
        // The second FIRE starts the game from the menu that the loop above reached.
        game.press(Game.FIRE);
        // Waiting for inputArmed as well as screen 4 keeps the first test's keys from being
        // dropped.
        game.await("the player's turn", 20000,
            () -> t.actingFaction == t.playerIndex && game.canvas.screenId == 4 && Game.num(t, "inputArmed") == 1);
    }

    /** FIRE on the city (map), then tab page and command col of screen 6 (keys are retried where
     *  one was lost); keeps the turn open. */
    static void command(int page, int col) throws Exception {
        // From the map, FIRE opens the city screen; a test already on screen 6 needs no key here.
        if (game.canvas.screenId == 4) {
            game.press(Game.FIRE);
        }
        game.awaitScreen(6, 3000);
        // Resetting to 8 before every command lets closeResult tell a used command (7 left) from a
        // refused one (8 left).
        t.commandsLeft = 8;
        // The bounds (6 pages, 4 columns) stop a lost key from looping forever; a page still wrong
        // afterwards shows up as a failing assertion later.
        for (int i = 0; i < 6 && Game.num(game.canvas, "pageIndex") != page; i++) {
            game.press(Game.RIGHT);
        }
        game.press(Game.FIRE);
        for (int i = 0; i < 4 && Game.num(game.canvas, "columnIndex") != col; i++) {
            game.press(Game.RIGHT);
        }
        game.press(Game.FIRE);
    }

    /** On the general list (screen 7): marks the first line, goes to the confirm row, confirms. */
    static void pickFirst() throws Exception {
        game.awaitScreen(7, 3000);
        // FIRE marks the first line, ten DOWN presses carry the cursor to the confirm row and FIRE
        // confirms.
        game.press(Game.FIRE).press(Game.DOWN, 10).press(Game.FIRE);
        // Some lists ask again before accepting, so a further FIRE is pressed only while that
        // confirmation is showing.
        if (game.canvas.screenId == 7 && Game.num(game.canvas, "confirming") == 1) {
            game.press(Game.FIRE);
        }
    }

    /** Moves the map cursor onto the city. */
    static void cursorTo(int city) throws Exception {
        // cityGrid holds a city number per map cell; the cursor's row is read from costIndex and
        // its column from cursorX.
        byte[][] grid = (byte[][]) Game.get(game.canvas, "cityGrid");
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] == city) {
                    int dy = row - Game.num(game.canvas, "costIndex"), dx = col - Game.num(game.canvas, "cursorX");
                    // Rows are moved first, then columns, one press per cell: cursor at row 2,
                    // column 5 and the city at row 4, column 3 gives DOWN twice, then LEFT twice.
                    game.press(dy < 0 ? Game.UP : Game.DOWN, Math.abs(dy)).press(dx < 0 ? Game.LEFT : Game.RIGHT, Math.abs(dx));
                    return;
                }
            }
        }
        throw new AssertionError("city " + city + " is not on the map");
    }

    /** Closes the result message (screen 10) and checks one command was used (back on screen 6). */
    static void closeResult(boolean used) throws Exception {
        game.awaitScreen(10, 3000);
        game.press(Game.FIRE).awaitScreen(6, 3000);
        assertEquals(used ? 7 : 8, t.commandsLeft);
    }

    /** The acting city's entry of a thread array. */
    static long city(String array) {
        // Array.getLong widens byte and short elements alike, so any integral per-city array can
        // be read and compared as a long.
        return java.lang.reflect.Array.getLong(Game.get(t, array), t.currentCity);
    }

    @Test
    public void a_domesticCommandsRaiseTheCityFigureForGold() throws Exception {
        // The names follow the four columns of page 2, so figures[col] is the figure the command
        // in that column should raise.
        String[] figures = {"agriculture", "commerce", "disasterPrevention", "population"};
        // Set to 50 so that the disaster-prevention figure has room to rise.
        t.disasterPrevention[t.currentCity] = 50;
        for (int col = 0; col < 4; col++) {
            long figure = city(figures[col]), gold = city("gold"), support = city("publicOrder");
            command(2, col);
            pickFirst();
            game.awaitScreen(13, 3000);
            // On screen 13 actionCode holds the gold the command will cost, checked against the
            // treasury after confirming.
            int cost = t.actionCode;
            game.press(Game.FIRE).awaitScreen(10, 3000);
            // Message index by column: 0 gives 0, 1 gives 1, 2 gives 3 and 3 gives 4.
            assertEquals(GameText.eventMessages[3][col == 2 ? 3 : col == 3 ? 4 : col], t.resultText);
            assertTrue(figures[col], city(figures[col]) > figure);
            assertEquals(gold - cost, city("gold"));
            // Public order rises by one after every column except 2, where it stays unchanged.
            assertEquals(col == 2 ? support : support + 1, city("publicOrder"));
            closeResult(true);
        }
    }

    @Test
    public void b_domesticCommandsRefuseAFullFigureOrAnEmptyTreasury() throws Exception {
        short agriculture = t.agriculture[t.currentCity], gold = t.gold[t.currentCity];
        // With agriculture at 999 the command is refused with message [3][2], and
        // closeResult(false) checks that no command was spent.
        t.agriculture[t.currentCity] = 999;
        command(2, 0);
        assertEquals(GameText.eventMessages[3][2], t.resultText);
        closeResult(false);
        // An empty treasury refuses the commerce command before any general is picked.
        t.gold[t.currentCity] = 0;
        command(2, 1);
        assertEquals("资财不足", t.resultText);
        closeResult(false);
        t.agriculture[t.currentCity] = agriculture;
        t.gold[t.currentCity] = gold;
    }

    @Test
    public void c_allianceWithAnotherForceThroughAnEnvoy() throws Exception {
        // Charisma 100 for every own general and intelligence 0 for the target ruler push the
        // envoy's seeded outcome toward the success asserted below.
        for (int k = 0; k < t.generalCount[t.currentCity]; k++) {
            t.charisma[t.cityGenerals[t.currentCity][k]] = 100;
        }
        int allies = t.allyCount;
        command(3, 0);
        game.awaitScreen(15, 3000);
        byte force = t.allianceChoices[0];
        t.intelligence[t.rulers[force]] = 0;
        game.press(Game.FIRE).press(Game.FIRE);
        pickFirst();
        game.awaitScreen(10, 3000);
        assertEquals(GameText.eventMessages[1][0], t.resultText);
        assertEquals(allies + 1, t.allyCount);
        // The new ally is appended at the old count, so its index equals allies.
        assertEquals(force, t.allyFactions[allies]);
        closeResult(true);
    }

    @Test
    public void d_allianceRefusedWhenAllForcesAreAllies() throws Exception {
        byte allies = t.allyCount;
        // Adds every existing faction among ids 1 to 7 other than the player's, leaving no force
        // to offer; only the count is restored at the end.
        for (byte k = 1; k <= 7; k++) {
            if (t.factionIds[k] > 0 && t.factionIds[k] != t.playerIndex) {
                t.allyFactions[t.allyCount++] = t.factionIds[k];
            }
        }
        command(3, 0);
        game.awaitScreen(10, 3000);
        assertEquals("已与所有势力同盟", t.resultText);
        Thread.sleep(300);
        closeResult(false);
        t.allyCount = allies;
    }

    /** A city of another force with at least two generals. */
    static byte enemyCity() {
        // Scans cities 1 to 36 and returns the first one held by another owner with more than one
        // general, else fails.
        for (byte c = 1; c <= 36; c++) {
            if (t.cityOwners[c] > 0 && t.cityOwners[c] != t.cityOwners[t.currentCity] && t.generalCount[c] > 1) {
                return c;
            }
        }
        throw new AssertionError("no city of another force");
    }

    /** Sow discord (pendingCommand 20) or entice (21): their city on the map, their general, then one's own. */
    static short strategyOnEnemyGeneral(int col, byte city) throws Exception {
        // Intelligence 100 for the own generals favours the strategy in the seeded roll.
        for (int k = 0; k < t.generalCount[t.currentCity]; k++) {
            t.intelligence[t.cityGenerals[t.currentCity][k]] = 100;
        }
        command(3, col);
        game.awaitScreen(4, 3000);
        cursorTo(city);
        game.press(Game.FIRE);
        pickFirst();
        // After the first pick, actingGeneral holds the chosen enemy general.
        short theirs = t.actingGeneral;
        assertEquals(city, Game.num(t, "targetCity"));
        // His figures are set after he is chosen and before the own general is, so the outcome is
        // computed from them.
        t.intelligence[theirs] = 0;
        t.loyalty[theirs] = 30;
        // scriptStep 2 marks the switch to the list of the player's own generals.
        game.await("the own general list", 3000, () -> Game.num(t, "scriptStep") == 2);
        pickFirst();
        game.awaitScreen(10, 3000);
        return theirs;
    }

    @Test
    public void e_sowDiscordLowersTheLoyaltyOfAnEnemyGeneral() throws Exception {
        short theirs = strategyOnEnemyGeneral(1, enemyCity());
        assertEquals(GameText.eventMessages[5][1], t.resultText);
        assertTrue(t.loyalty[theirs] < 30);
        closeResult(true);
    }

    @Test
    public void f_enticeBringsAnEnemyGeneralOver() throws Exception {
        byte city = enemyCity();
        int ours = t.generalCount[t.currentCity], their = t.generalCount[city];
        short theirs = strategyOnEnemyGeneral(2, city);
        assertEquals(GameText.eventMessages[5][3], t.resultText);
        assertEquals(ours + 1, t.generalCount[t.currentCity]);
        assertEquals(their - 1, t.generalCount[city]);
        // The enticed general is appended after the existing members, at index ours.
        assertEquals(theirs, t.cityGenerals[t.currentCity][ours]);
        closeResult(true);
    }

    @Test
    public void g_enticeRefusedWhenTheCityHasTenGenerals() throws Exception {
        byte count = t.generalCount[t.currentCity];
        // At ten generals the command is refused before any map is shown; the real count is
        // restored afterwards.
        t.generalCount[t.currentCity] = 10;
        command(3, 2);
        assertEquals("本城置吏已足!", t.resultText);
        closeResult(false);
        t.generalCount[t.currentCity] = count;
    }

    @Test
    public void h_intelligenceShowsAnyCityAndReturnsToTheMap() throws Exception {
        // An enemy city opens on its generals; a city above 36 (an owner, no general) on the city info.
        for (int city : new int[] {enemyCity(), 37}) {
            command(3, 3);
            game.awaitScreen(4, 3000);
            cursorTo(city);
            game.press(Game.FIRE).awaitScreen(5, 3000);
            assertEquals(city, Game.num(t, "targetCity"));
            if (city > 36) {
                assertEquals("城市基本信息", Game.get(game.canvas, "statusText"));
                assertEquals(1, Game.num(game.canvas, "selectedGeneral"));
            }
            // SOFT_RIGHT backs out twice, first to the map with pendingCommand 4, then to the city
            // screen; commandsLeft still 8 shows that viewing spends no command.
            game.press(Game.SOFT_RIGHT).awaitScreen(4, 3000);
            assertEquals(4, t.pendingCommand);
            game.press(Game.SOFT_RIGHT).awaitScreen(6, 3000);
            assertEquals(8, t.commandsLeft);
        }
    }

    @Test
    public void i_exchangeRefusedWithoutAMarketThenGoldForFood() throws Exception {
        byte facilities = t.facilities[t.currentCity];
        // With no facility bits set the exchange is refused; value 8 is then set to open the grain
        // shop.
        t.facilities[t.currentCity] = 0;
        command(4, 0);
        assertEquals("本城无粮店,无法买卖粮草", t.resultText);
        closeResult(false);
        t.facilities[t.currentCity] = 8;
        short gold = t.gold[t.currentCity], food = t.food[t.currentCity];
        command(4, 0);
        game.awaitScreen(16, 3000);
        // unlock, hundreds digit, 100, confirm, yes
        game.press(Game.FIRE).press(Game.LEFT, 2).press(Game.UP).press(Game.FIRE).press(Game.FIRE);
        game.awaitScreen(10, 3000);
        assertEquals(GameText.eventMessages[4][0], t.resultText);
        assertEquals(gold - 100, t.gold[t.currentCity]);
        // Here 100 gold buys 133 food.
        assertEquals(food + 133, t.food[t.currentCity]);
        closeResult(true);
        t.facilities[t.currentCity] = facilities;
    }

    @Test
    public void j_weaponsRefusedWithoutFundsThenBought() throws Exception {
        // Bit 1 opens the weapon shop for both rounds.
        t.facilities[t.currentCity] |= 1;
        short gold = t.gold[t.currentCity];
        // The first round, with no gold, is refused and closed inside the loop; the second, with
        // the saved gold, buys and is checked after the loop.
        for (int funds : new int[] {0, gold}) {
            t.gold[t.currentCity] = (short) funds;
            command(4, 1);
            pickFirst();
            game.awaitScreen(17, 3000);
            game.press(Game.FIRE).press(Game.FIRE);
            game.awaitScreen(10, 3000);
            if (funds == 0) {
                assertEquals("资财不足", t.resultText);
                closeResult(false);
            }
        }
        // The expected purchase is the first item in the stock row chosen by the city's shopTier.
        byte item = t.weaponStock[t.shopTier[t.currentCity]][0];
        assertEquals(GameText.eventMessages[4][1], t.resultText);
        assertEquals(item, t.weapons[t.actingGeneral]);
        assertEquals(gold - t.itemPrices[item], t.gold[t.currentCity]);
        closeResult(true);
    }

    @Test
    public void k_academyNeedsItsFacilityThenRaisesIntelligence() throws Exception {
        // Clearing bit 2 removes the academy, so the command is refused; setting it again lets the
        // study go ahead for 20 gold.
        t.facilities[t.currentCity] &= ~2;
        command(4, 2);
        assertEquals("本城无学堂,无法修习智力", t.resultText);
        closeResult(false);
        t.facilities[t.currentCity] |= 2;
        short general = t.cityGenerals[t.currentCity][0], gold = t.gold[t.currentCity];
        t.intelligence[general] = 40;
        command(4, 2);
        pickFirst();
        game.awaitScreen(10, 3000);
        assertEquals(GameText.eventMessages[4][3], t.resultText);
        assertTrue(t.intelligence[general] > 40);
        assertEquals(gold - 20, t.gold[t.currentCity]);
        closeResult(true);
    }

    @Test
    public void l_clinicRestoresTheEnergyOfAWoundedGeneral() throws Exception {
        // Bit 4 opens the clinic; treatment costs 50 gold and raises the energy above 10.
        t.facilities[t.currentCity] |= 4;
        short general = t.cityGenerals[t.currentCity][0], gold = t.gold[t.currentCity];
        t.energy[general] = 10;
        command(4, 3);
        pickFirst();
        game.awaitScreen(10, 3000);
        assertEquals(GameText.eventMessages[4][4], t.resultText);
        assertTrue(t.energy[general] > 10);
        assertEquals(gold - 50, t.gold[t.currentCity]);
        closeResult(true);
    }

    @Test
    public void m_settingsTurnTheMusicOnAndReturn() throws Exception {
        command(5, 2);
        game.awaitScreen(24, 3000);
        // LEFT, then FIRE twice, leaves the settings screen with music on and returns to screen 6
        // without spending a command.
        game.press(Game.LEFT).press(Game.FIRE).press(Game.FIRE).awaitScreen(6, 3000);
        assertEquals(1, Game.num(game.canvas, "musicEnabled"));
        assertEquals(8, t.commandsLeft);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        command(5, 3);
        // The exit counts as done once MIDletBridge no longer reports this game's midlet as the
        // current one.
        game.await("the midlet to end", 3000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
