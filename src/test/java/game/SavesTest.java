package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Array;
import java.util.Arrays;
import org.junit.Test;

/**
 * Saves: the title menu's load of slot 1, and the in-game system commands save and load (screen 18) of
 * slots 1 (record store) and 2 (memory).
 */
public class SavesTest {
    /** Every part of the thread a save holds: header, cities, generals, custom generals, rulers, treaties. */
    static final String[] SAVED = {"factionYetToAct", "playerIndex", "currentCity", "commandsLeft", "currentMonth",
        "currentYear", "mode", "cityOwners", "governors", "publicOrder", "gold", "food", "agriculture", "commerce",
        "population", "disasterPrevention", "generalCount", "hiddenCount", "foundCount", "cityTroops", "reserveTroops",
        "treasures", "facilities", "shopTier", "cityGenerals", "foundGenerals", "hiddenGenerals", "generalLevels",
        "force", "soldiers", "energy", "healBonus", "agilities", "intelligence", "loyalty", "experience",
        "weapons", "mounts", "troopTypes", "maxEnergy", "charisma", "customPortraits", "names", "generalIds", "rulers",
        "allyCount", "allyFactions", "allianceMonths"};

    static String[] snapshot(BattleThread t) {
        String[] s = new String[SAVED.length];
        for (int i = 0; i < s.length; i++) {
            Object v = Game.get(t, SAVED[i]);
            s[i] = SAVED[i] + "=" + (v.getClass().isArray() ? Arrays.deepToString(box(v)) : v);
        }
        return s;
    }

    private static Object[] box(Object array) {
        Object[] out = new Object[Array.getLength(array)];
        for (int i = 0; i < out.length; i++) {
            out[i] = Array.get(array, i);
        }
        return out;
    }

    /** Presses the keys, each after the game has finished handling the one before: a key pressed while a
     *  handler runs is dropped when the handler ends. */
    static void keys(Game g, int... keys) throws InterruptedException {
        for (int key : keys) {
            g.press(key);
            for (int i = 0; i < 40 && g.canvas.keyAction != 0; i++) {
                Thread.sleep(50);
            }
        }
    }

    /** Presses fire through the computer players' turns until the player's command menu shows. */
    static void toCommandMenu(Game g) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (g.canvas.screenId != 6 || Game.num(g.canvas, "confirmPending") == 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no command menu, screen " + g.canvas.screenId);
            }
            keys(g, Game.FIRE);
        }
    }

    /** System page (the last), column 0 save or 1 load, then the slot on screen 18 and yes. */
    static void saveOrLoad(Game g, int column, int slot) throws InterruptedException {
        toCommandMenu(g);
        keys(g, Game.LEFT, Game.FIRE);
        for (int i = 0; i < column; i++) {
            keys(g, Game.RIGHT);
        }
        keys(g, Game.FIRE);
        g.awaitScreen(18, 5000);
        keys(g, Game.UP, Game.UP);
        for (int i = 0; i < slot; i++) {
            keys(g, Game.DOWN);
        }
        keys(g, Game.FIRE, Game.FIRE);
    }

    /** A custom general (id 229) with distinct stats, so fields read in another order show. */
    static void customGeneral(BattleThread t, int base) {
        t.generalIds[229] = 229;
        t.names[229] = "甲乙";
        t.energy[229] = (byte) (base + 1);
        t.healBonus[229] = (byte) (base + 2);
        t.agilities[229] = (byte) (base + 3);
        t.intelligence[229] = (byte) (base + 4);
        t.customPortraits[0] = (short) (base + 234);
    }

    /** Changes the state in ways the load must undo. */
    static void change(BattleThread t) {
        customGeneral(t, 40);
        t.names[229] = "丙";
        t.gold[1] += 1111;
        t.cityOwners[3] = t.cityOwners[4];
        t.currentYear += 5;
        t.currentMonth = 9;
        t.allyCount = 0;
    }

    /** A fixed seed, so the computer players' first moves (and whether they attack the player) repeat. */
    static void seed(BattleThread t, long seed) throws ReflectiveOperationException {
        java.lang.reflect.Field f = BattleThread.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(t, new java.util.Random(seed));
    }

    @Test
    public void saveAndLoadSlotsOneAndTwo() throws Exception {
        Game g = Game.start();
        g.awaitScreen(1, 20000);
        BattleThread t = g.thread;
        seed(t, 1);
        // A slot 1 save left by an earlier run: the save menu's own store write, then the read made at start.
        t.playerIndex = 1;
        t.currentYear = 195;
        customGeneral(t, 10);
        t.saveLocalRecord();
        t.readLocalSaveLabel(1);
        change(t);
        // Title menu item 1 (load), slot 1, yes.
        while (Game.num(g.canvas, "selectedIndex") != 1) {
            keys(g, Game.RIGHT);
        }
        keys(g, Game.FIRE);
        g.awaitScreen(18, 5000);
        assertEquals(t.names[t.rulers[1]] + "195年1月", g.canvas.labels[1]);
        keys(g, Game.UP, Game.UP, Game.DOWN, Game.FIRE, Game.FIRE);
        toCommandMenu(g);
        assertEquals(195, t.currentYear);
        assertEquals(1, t.playerIndex);
        assertEquals("甲乙", t.names[229]);
        assertEquals(Arrays.asList(11, 12, 13, 14), Arrays.asList((int) t.energy[229], (int) t.healBonus[229],
            (int) t.agilities[229], (int) t.intelligence[229]));
        t.allyCount = 1;
        t.allyFactions[0] = 2;
        for (int slot = 1; slot <= 2; slot++) {
            String[] before = snapshot(t);
            saveOrLoad(g, 0, slot);
            assertEquals("存储成功", Game.get(g.canvas, "messageText"));
            assertEquals(t.names[t.rulers[t.playerIndex]] + t.currentYear + "年" + t.currentMonth + "月", g.canvas.labels[slot]);
            change(t);
            assertNotEquals(Arrays.asList(before), Arrays.asList(snapshot(t)));
            saveOrLoad(g, 1, slot);
            g.await("slot " + slot + " loaded", 5000, () -> Game.num(t, "scriptStep") == 0 && g.canvas.screenId != 18);
            String[] after = snapshot(t);
            for (int i = 0; i < before.length; i++) {
                assertEquals("slot " + slot, before[i], after[i]);
            }
        }
    }
}
