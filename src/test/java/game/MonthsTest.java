package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/**
 * Months pass: the computer players act in modes 2 and 1, monthly events show on screen 19, defeat
 * ends the game. Mode 3 is left out: nothing in the game sets it, and its pickTarget answers city 0.
 */
public class MonthsTest {
    /** Screen-19 codes seen while playing. */
    static final Set<Integer> events = new HashSet<>();

    /** Allies the player (slot 1) with slots 2..7, so no computer attacks him (a defence is a battle of its own). */
    static void allyAll(BattleThread t) {
        byte[] months = (byte[]) Game.get(t, "allianceMonths");
        for (byte k = 2; k <= 7; k++) {
            t.allyFactions[k - 2] = k;
            months[k - 2] = 12;
        }
        t.allyCount = 6;
    }

    /** Title menu: new game, first ruler (slot 1). A key pressed while the menu loop works is dropped, so retry. */
    static void newGame(Game g) throws InterruptedException {
        for (int i = 0; i < 20 && g.thread.playerIndex == 0; i++) {
            g.press(Game.FIRE);
            Thread.sleep(500);
        }
        assertEquals(1, g.thread.playerIndex);
    }

    /**
     * Plays until done: dismisses the computer's messages (screen 19) and spends each of the
     * player's commands on a search in the chosen city. lastCommand runs before the result of the
     * player's last command is closed.
     */
    static void play(Game g, BooleanSupplier done, Runnable lastCommand) throws InterruptedException {
        BattleThread t = g.thread;
        BattleCanvas c = g.canvas;
        long end = System.currentTimeMillis() + 150000;
        while (!done.getAsBoolean()) {
            assertTrue("game stuck on screen " + c.screenId, System.currentTimeMillis() < end && t.isAlive());
            boolean mine = Game.num(t, "actingFaction") == t.playerIndex;
            int screen = c.screenId;
            if (screen == 19) {
                events.add(Game.num(t, "actionCode"));
                g.press(Game.FIRE);
            } else if (mine && screen == 11 && t.commandsLeft == 1 && lastCommand != null) {
                lastCommand.run();
                lastCommand = null;
            } else if (mine && (screen == 11 || screen == 4 && t.pendingCommand == 0)) {
                g.press(Game.FIRE);
            } else if (mine && screen == 6) {
                // page 1 (personnel), column 0: search
                g.press(Game.num(c, "commandSubmenuOpen") == 0 && Game.num(c, "pageIndex") != 1 ? Game.RIGHT : Game.FIRE);
            } else if (mine && screen == 7) {
                // pick the first general, go down to the confirm row, confirm
                boolean down = Game.num(c, "actionType") > 0 && Game.num(c, "confirming") == 0
                        && Game.num(c, "selectedIndex") < Game.num(c, "itemCount");
                g.press(down ? Game.DOWN : Game.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
    }

    /** Owner, generals and soldiers of the cities the player does not hold. */
    static String computerCities(BattleThread t) {
        StringBuilder s = new StringBuilder();
        for (int city = 1; city < 37; city++) {
            if (t.cityOwners[city] != t.rulers[t.playerIndex]) {
                s.append(city).append(':').append(t.cityOwners[city]).append(Arrays.toString(t.cityGenerals[city]))
                        .append(((short[]) Game.get(t, "cityTroops"))[city]).append(' ');
            }
        }
        return s.toString();
    }

    static Game game;

    /** The emulator starts once a JVM, so the test cases share it. */
    static Game game() throws InterruptedException {
        return game != null ? game : (game = Game.start());
    }

    static Object call(BattleThread t, String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method m = BattleThread.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(t, args);
    }

    /** A computer player moving generals keeps the loyal one behind and the best leader in front. */
    @Test
    public void generalsMovedKeepTheLoyalOneAndTheBestLeader() throws Exception {
        BattleThread t = new BattleThread();
        // city 2 holds generals 10, 11, 12 (ranked 12, 11, 10); only 12 has loyalty 70 or more
        t.cityGenerals[2] = new short[] {10, 11, 12, 0, 0, 0, 0, 0, 0, 0};
        t.generalCount[2] = 3;
        t.intelligence[10] = 50;
        t.intelligence[11] = 60;
        t.intelligence[12] = 75;
        t.loyalty[10] = t.loyalty[11] = 50;
        t.loyalty[12] = 80;
        t.currentCity = 1;
        t.targetCity = 2;
        call(t, "transferGenerals", new Class<?>[] {int.class}, 0);
        assertEquals("the loyal general stays", "[12, 0, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(t.cityGenerals[2]));
        // tiers: 95 (intelligence) before 50 + 90; 85 + 0 before 75 + 70
        t.intelligence[20] = 95;
        t.intelligence[21] = 50;
        t.force[21] = 90;
        short[] picked = {20, 21};
        call(t, "pickLeader", new Class<?>[] {short[].class, byte.class}, picked, (byte) 2);
        assertEquals(20, picked[0]);
        t.intelligence[22] = 75;
        t.force[22] = 70;
        t.intelligence[23] = 85;
        picked = new short[] {22, 23};
        call(t, "pickLeader", new Class<?>[] {short[].class, byte.class}, picked, (byte) 2);
        assertEquals(23, picked[0]);
    }

    /**
     * One step of a computer player (slot 1, lord 100) on a thread of its own whose rolls are all 0:
     * cities 2 and 3 are its own, 3 holds 3 generals and is inside, 7 is its own but touches only
     * city 15, which nobody holds.
     */
    static BattleThread oneStep(int mode, byte... cities) throws Exception {
        BattleThread t = new BattleThread();
        t.view = game().canvas;
        Game.set(t, "random", new Random() {
            protected int next(int bits) {
                return 0;
            }
        });
        t.mode = (byte) mode;
        t.factionIds[1] = 1;
        ((byte[]) Game.get(t, "factionYetToAct"))[0] = 1;
        Game.set(t, "turnPass", (byte) 7);
        Game.set(t, "aiActionsTaken", (byte) 2);
        t.rulers[1] = 100;
        t.factionCities[1] = cities;
        t.cityCounts[1] = (byte) cities.length;
        for (byte city : cities) {
            t.cityOwners[city] = 100;
            t.generalCount[city] = 1;
            t.cityGenerals[city][0] = (short) (10 + city);
            // for the default action that runs when no stage acts
            t.intelligence[10 + city] = 1;
            t.charisma[10 + city] = 50;
        }
        t.generalCount[3] = 3;
        t.cityGenerals[3] = new short[] {13, 23, 33, 0, 0, 0, 0, 0, 0, 0};
        return t;
    }

    @Test
    public void computerStepsMoveGeneralsAndRestoreTheBestOne() throws Exception {
        // mode 1: 7 has no own neighbour, so the search goes on to 2, which draws 2 generals from 3
        BattleThread t = oneStep(1, (byte) 7, (byte) 2, (byte) 3);
        call(t, "playTurns", new Class<?>[0]);
        assertEquals(3, t.generalCount[2]);
        // default mode: 2 (the weaker in threat, with 3 inside) comes first, 7 (no donor) after it
        t = oneStep(3, (byte) 2, (byte) 7, (byte) 3);
        t.intelligence[12] = 10;
        t.force[12] = 10;
        call(t, "playTurns", new Class<?>[0]);
        assertEquals(3, t.generalCount[2]);
        // default mode: in 7, general 17 (intelligence 90) is restored, not 27 scanned after it
        t = oneStep(3, (byte) 7);
        t.cityGenerals[7][1] = 27;
        t.generalCount[7] = 2;
        t.cityTroops[7] = 2000;
        t.facilities[7] = 4;
        t.gold[7] = 100;
        t.maxEnergy[17] = t.maxEnergy[27] = 100;
        t.intelligence[17] = 90;
        call(t, "playTurns", new Class<?>[0]);
        assertEquals(35, t.energy[17]);
    }

    @Test
    public void monthsPassComputerPlayersActAndDefeatEndsTheGame() throws Exception {
        Game g = game();
        g.awaitScreen(1, 20000);
        BattleThread t = g.thread;
        allyAll(t);
        // The alliance with slot 2 ends this month; start in March so that it ends with April's gold.
        ((byte[]) Game.get(t, "allianceMonths"))[0] = 1;
        t.currentMonth = 3;
        newGame(g);

        // mode 2 (the default): chooseAction
        String before = computerCities(t);
        short capitalGold = t.gold[11];
        int empty = 0;
        for (int city = 1; city < 37; city++) {
            empty += t.cityOwners[city] == 0 ? 1 : 0;
        }
        play(g, () -> events.contains(14) && t.allyCount == 5, null);
        assertTrue("April brings gold (code 10)", events.contains(10));
        assertTrue(t.gold[11] > capitalGold);
        assertEquals("the alliance that ended is announced", 2, t.targetFaction);
        assertEquals(5, t.allyCount);
        byte[] allies = Arrays.copyOf(t.allyFactions, 5);
        Arrays.sort(allies);
        assertEquals("the other alliances stay", "[3, 4, 5, 6, 7]", Arrays.toString(allies));
        int emptyAfter = 0;
        for (int city = 1; city < 37; city++) {
            emptyAfter += t.cityOwners[city] == 0 ? 1 : 0;
        }
        assertTrue("computers occupy empty cities", emptyAfter < empty);
        assertTrue(!before.equals(computerCities(t)));
        // renew it, so slot 2 does not attack the player in the months below
        t.allyFactions[5] = 2;
        ((byte[]) Game.get(t, "allianceMonths"))[5] = 12;
        t.allyCount = 6;

        // mode 1: takeTurn. The player loses his cities to slot 2 at his last command; the turn loop ends in defeat.
        t.mode = 1;
        play(g, () -> g.canvas.screenId == 23, () -> {
            for (int i = 0; i < t.cityCounts[1]; i++) {
                byte city = t.factionCities[1][i];
                t.cityOwners[city] = t.rulers[2];
                t.factionCities[2][t.cityCounts[2]++] = city;
            }
            t.cityCounts[1] = 0;
        });
        assertEquals(1, Game.num(t, "actionCode"));
        String ending = t.names[t.rulers[1]] + GameText.endingTexts[1];
        g.await("the defeat text", 5000, () -> ending.equals(Game.get(g.canvas, "statusText")));
        assertEquals("the score of the scoring code, kept in mode 1", t.score / 10, t.unificationScore);
        assertTrue("the weakest aspect is picked (the soldiers never reach the top tiers)", t.rank < 7);
    }
}
