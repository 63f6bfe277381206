package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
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
        byte[] months = (byte[]) Game.get(t, "handKinds");
        for (byte k = 2; k <= 7; k++) {
            t.allyGroups[k - 2] = k;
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
            boolean mine = Game.num(t, "activeGroup") == t.playerIndex;
            int screen = c.screenId;
            if (screen == 19) {
                events.add(Game.num(t, "actionCode"));
                g.press(Game.FIRE);
            } else if (mine && screen == 11 && t.focusedCharacter == 1 && lastCommand != null) {
                lastCommand.run();
                lastCommand = null;
            } else if (mine && (screen == 11 || screen == 4 && t.delay == 0)) {
                g.press(Game.FIRE);
            } else if (mine && screen == 6) {
                // page 1 (personnel), column 0: search
                g.press(Game.num(c, "busy") == 0 && Game.num(c, "pageIndex") != 1 ? Game.RIGHT : Game.FIRE);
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
            if (t.unitGroup[city] != t.unitIds[t.playerIndex]) {
                s.append(city).append(':').append(t.unitGroup[city]).append(Arrays.toString(t.groupUnits[city]))
                        .append(((short[]) Game.get(t, "unitScores"))[city]).append(' ');
            }
        }
        return s.toString();
    }

    @Test
    public void monthsPassComputerPlayersActAndDefeatEndsTheGame() throws Exception {
        Game g = Game.start();
        g.awaitScreen(1, 20000);
        BattleThread t = g.thread;
        allyAll(t);
        // The alliance with slot 2 ends this month; start in March so that it ends with April's gold.
        ((byte[]) Game.get(t, "handKinds"))[0] = 1;
        t.animStep2 = 3;
        newGame(g);

        // mode 2 (the default): chooseAction
        String before = computerCities(t);
        short capitalGold = t.attackPoints[11];
        int empty = 0;
        for (int city = 1; city < 37; city++) {
            empty += t.unitGroup[city] == 0 ? 1 : 0;
        }
        play(g, () -> events.contains(14) && t.allyCount == 5, null);
        assertTrue("April brings gold (code 10)", events.contains(10));
        assertTrue(t.attackPoints[11] > capitalGold);
        assertEquals("the alliance that ended is announced", 2, t.targetSlot);
        assertEquals(5, t.allyCount);
        byte[] allies = Arrays.copyOf(t.allyGroups, 5);
        Arrays.sort(allies);
        assertEquals("the other alliances stay", "[3, 4, 5, 6, 7]", Arrays.toString(allies));
        int emptyAfter = 0;
        for (int city = 1; city < 37; city++) {
            emptyAfter += t.unitGroup[city] == 0 ? 1 : 0;
        }
        assertTrue("computers occupy empty cities", emptyAfter < empty);
        assertTrue(!before.equals(computerCities(t)));
        // renew it, so slot 2 does not attack the player in the months below
        t.allyGroups[5] = 2;
        ((byte[]) Game.get(t, "handKinds"))[5] = 12;
        t.allyCount = 6;

        // mode 1: takeTurn. The player loses his cities to slot 2 at his last command; the turn loop ends in defeat.
        t.mode = 1;
        play(g, () -> g.canvas.screenId == 23, () -> {
            for (int i = 0; i < t.groupCount[1]; i++) {
                byte city = t.groupMembers[1][i];
                t.unitGroup[city] = t.unitIds[2];
                t.groupMembers[2][t.groupCount[2]++] = city;
            }
            t.groupCount[1] = 0;
        });
        assertEquals(1, Game.num(t, "actionCode"));
        String ending = t.names[t.unitIds[1]] + GameText.endingTexts[1];
        g.await("the defeat text", 5000, () -> ending.equals(Game.get(g.canvas, "statusText")));
        assertEquals("the score of the scoring code, kept in mode 1", t.score / 10, t.scoreB);
        assertTrue("the weakest aspect is picked (the soldiers never reach the top tiers)", t.rank < 7);
    }
}
