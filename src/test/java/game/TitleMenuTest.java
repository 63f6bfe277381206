package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title menu: new games, custom generals, loading from the title, settings, about and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    private static Game first;

    /** A fresh start of the game at the title menu; the record stores of earlier starts stay. */
    private static Game title() throws InterruptedException {
        if (first == null) {
            first = Game.start();
        }
        Game game = first.restart();
        game.awaitScreen(1, 20000);
        Thread.sleep(500);
        return game;
    }

    /**
     * The first month opens with the turn of ruler entry 1..8 (the player's): the turns of the other
     * entries in that month count as taken, so no computer attack comes before the player's turn.
     */
    private static void playerFirst(Game game, int entry) throws ReflectiveOperationException {
        byte[] marks = (byte[]) Game.get(game.thread, "factionYetToAct");
        for (int slot = 0; slot < 8; slot++) {
            marks[slot] = (byte) (slot == entry - 1 ? 1 : 0);
        }
        java.lang.reflect.Field round = BattleThread.class.getDeclaredField("turnPass");
        round.setAccessible(true);
        round.setByte(game.thread, (byte) 7);
    }

    private static void awaitPlayersTurn(Game game, int screen) throws InterruptedException {
        game.await("the player's turn", 30000, () -> game.thread.actingFaction == game.thread.playerIndex && game.canvas.screenId == screen);
        Thread.sleep(300);
    }

    /** Types a name into the general-name form and presses its OK command. */
    private static void typeName(Game game, String name) {
        ((TextField) Game.get(game.canvas, "nameField")).setString(name);
        game.canvas.commandAction((Command) Game.get(game.canvas, "okCommand"), (Displayable) Game.get(game.canvas, "nameForm"));
    }

    private static String stats(BattleThread t, int id) {
        return t.names[id] + " " + t.force[id] + " " + t.intelligence[id] + " " + t.energy[id] + " " + t.maxEnergy[id] + " "
            + t.healBonus[id] + " " + t.agilities[id] + " " + t.charisma[id] + " " + t.customPortraits[id - 229];
    }

    @Test
    public void t1_customGeneralsAndCustomRuler() throws Exception {
        Game game = title();
        BattleThread t = game.thread;
        // title item 2, custom mode, create: the editor
        game.press(Game.RIGHT, 2).press(Game.FIRE).press(Game.FIRE).awaitScreen(27, 2000);
        game.press(Game.DOWN).press(Game.FIRE).press(Game.DOWN).press(Game.FIRE); // second portrait
        game.press(Game.RIGHT).press(Game.FIRE);
        typeName(game, "\u5F20\u4E09");
        game.press(Game.RIGHT).press(Game.FIRE).press(Game.UP, 3).press(Game.FIRE); // first stat +3 from the pool
        game.press(Game.RIGHT, 4);
        assertEquals("the field cursor wraps after the last drawn field", 0, Game.num(game.canvas, "selectedIndex"));
        game.press(Game.DOWN).press(Game.FIRE);
        assertEquals("\u521B\u5EFA\u6210\u529F!", Game.get(game.canvas, "messageText"));
        assertEquals("\u5F20\u4E09 23 80 60 60 60 50 80 235", stats(t, 229));

        // the same name again is refused
        game.press(Game.FIRE).press(Game.FIRE).press(Game.FIRE).awaitScreen(27, 2000);
        game.press(Game.DOWN).press(Game.RIGHT).press(Game.FIRE);
        typeName(game, "\u5F20\u4E09");
        assertEquals("\u6B66\u5C06\u540D\u91CD\u590D!", Game.get(game.canvas, "messageText"));
        game.press(Game.FIRE).press(Game.DOWN).press(Game.FIRE);
        assertEquals(0, t.generalIds[230]);
        // another name, second preset column
        game.press(Game.FIRE).press(Game.UP, 2).press(Game.RIGHT).press(Game.DOWN).press(Game.FIRE);
        typeName(game, "\u674E\u56DB");
        game.press(Game.DOWN).press(Game.FIRE);
        assertEquals(230, t.generalIds[230]);

        // delete the first: the second moves down into slot 229
        game.press(Game.FIRE).press(Game.FIRE).press(Game.DOWN).press(Game.FIRE).awaitScreen(7, 2000);
        assertEquals(113, t.pendingCommand);
        game.press(Game.FIRE).press(Game.DOWN, 2).press(Game.FIRE).press(Game.FIRE);
        assertEquals("\u5220\u9664\u6210\u529F!", Game.get(game.canvas, "messageText"));
        assertEquals(0, t.generalIds[230]);
        String kept = stats(t, 229);
        assertTrue(kept, kept.startsWith("\u674E\u56DB 80 20 80 80 50 80 40"));

        // the next start reads the record store "newPs" back, and "record0": id 229 (2 bytes), 3 bytes,
        // 2 bytes, the name's length + 1 at byte 7 and the name from byte 8
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("record0", true);
        store.addRecord(new byte[] {(byte) 229, 0, 1, (byte) 195, 0, 0, 0, 3, 'A', 'B'}, 0, 10);
        store.closeRecordStore();
        game = title();
        t = game.thread;
        assertEquals(kept, stats(t, 229));
        assertEquals("AB", ((String[]) Game.get(t, "slotRulerNames"))[0]);
        assertEquals(0, t.generalIds[230]);

        // the custom ruler: ruler entry 8, its generals, the ruler, then an empty city as capital
        game.press(Game.FIRE).press(Game.UP).press(Game.FIRE).awaitScreen(7, 2000);
        assertEquals(112, t.pendingCommand);
        game.press(Game.FIRE).press(Game.DOWN).press(Game.FIRE).press(Game.FIRE);
        assertEquals(111, t.pendingCommand);
        game.press(Game.FIRE).press(Game.DOWN).press(Game.FIRE).press(Game.FIRE).awaitScreen(4, 2000);
        byte[][] grid = (byte[][]) Game.get(game.canvas, "cityGrid");
        // a city above 36 is out of play: its lord heads no faction, so it is refused
        short[] owners = t.cityOwners;
        int[] empty = nearestCity(grid, city -> owners[city] == 0), outOfPlay = nearestCity(grid, city -> city > 36);
        moveCursor(game, outOfPlay);
        game.press(Game.FIRE);
        assertEquals("\u8BF7\u9009\u62E9\u7A7A\u57CE!", Game.get(game.canvas, "messageText"));
        int lord = t.cityOwners[grid[outOfPlay[0]][outOfPlay[1]]];
        String status = (String) Game.get(game.canvas, "statusText");
        assertTrue(status, lord > 0 && status.endsWith(" \u541B\u4E3B:" + t.names[lord]));
        for (int entry = 1; entry < 9; entry++) {
            assertNotEquals(lord, t.rulers[entry]);
        }
        game.press(Game.FIRE);
        moveCursor(game, empty);
        playerFirst(game, 8);
        game.press(Game.FIRE);
        assertEquals(8, t.playerIndex);
        byte capital = grid[empty[0]][empty[1]];
        assertEquals(229, t.cityOwners[capital]);
        assertEquals(229, t.governors[capital]);
        awaitPlayersTurn(game, 4);
        assertEquals(229, t.rulers[t.playerIndex]);

        assertTrue("capital " + capital, capital <= 36);
    }

    /** Issue 40: the delete list of t1's custom general, left with the back key, is not the next game's general list. */
    @Test
    public void t1b_leftCustomListThenAGameListsTheCityGenerals() throws Exception {
        Game game = title();
        BattleThread t = game.thread;
        game.press(Game.RIGHT, 2).press(Game.FIRE).press(Game.DOWN).press(Game.FIRE).awaitScreen(7, 2000);
        assertEquals(113, t.pendingCommand);
        game.press(Game.SOFT_RIGHT).awaitScreen(1, 2000);
        game.press(Game.FIRE);
        playerFirst(game, 1);
        game.press(Game.FIRE);
        awaitPlayersTurn(game, 4);
        // the city screen, tab 2, command 0 (开垦): its general list
        game.press(Game.FIRE).awaitScreen(6, 3000);
        game.press(Game.RIGHT, 2).press(Game.FIRE).press(Game.FIRE).awaitScreen(7, 3000);
        short[] listed = (short[]) Game.get(game.canvas, "listGeneralIds");
        int count = Game.num(game.canvas, "itemCount");
        assertEquals(t.generalCount[t.currentCity], count);
        for (int i = 0; i < count; i++) {
            assertEquals(t.cityGenerals[t.currentCity][i], listed[i]);
        }
    }

    private static int[] nearestCity(byte[][] grid, java.util.function.IntPredicate wanted) {
        int[] best = null;
        for (int row = 2; row < 34; row++) {
            for (int column = 0; column < 29; column++) {
                int city = grid[row][column], distance = Math.abs(row - 16) + Math.abs(column - 16);
                if (city > 0 && wanted.test(city) && (best == null || distance < best[2])) {
                    best = new int[] {row, column, distance};
                }
            }
        }
        return best;
    }

    private static void moveCursor(Game game, int[] cell) throws InterruptedException {
        int row = Game.num(game.canvas, "costIndex"), column = Game.num(game.canvas, "cursorX");
        game.press(cell[0] > row ? Game.DOWN : Game.UP, Math.abs(cell[0] - row));
        game.press(cell[1] > column ? Game.RIGHT : Game.LEFT, Math.abs(cell[1] - column));
    }

    @Test
    public void t2_factionOfTheDataSettingsSaveAndTitleLoad() throws Exception {
        Game game = title();
        BattleThread t = game.thread;
        game.press(Game.FIRE);
        assertEquals(2, Game.num(game.canvas, "menuState"));
        for (int ruler = 2; ruler <= 9; ruler++) {
            game.press(Game.DOWN);
            assertEquals((ruler - 1) % 8 + 1, Game.num(game.canvas, "selectedIndex"));
            assertNotNull("portrait of ruler row " + Game.num(game.canvas, "selectedIndex"), ((Object[]) Game.get(game.canvas, "images"))[3]);
        }
        game.press(Game.DOWN);
        byte faction = t.factionIds[2];
        playerFirst(game, 2);
        game.press(Game.FIRE).awaitScreen(4, 2000);
        assertEquals(faction, t.playerIndex);
        awaitPlayersTurn(game, 4);

        // settings (system tab, 环境): music on, volume 2
        game.press(Game.FIRE).awaitScreen(6, 2000);
        game.press(Game.LEFT).press(Game.FIRE).press(Game.RIGHT, 2).press(Game.FIRE).awaitScreen(24, 2000);
        game.press(Game.LEFT).press(Game.DOWN, 2).press(Game.RIGHT, 2).press(Game.FIRE).press(Game.FIRE);
        game.awaitScreen(6, 5000);
        Thread.sleep(2000);
        assertEquals(1, Game.num(game.canvas, "musicEnabled"));
        assertEquals(2, Game.num(game.canvas, "volumeLevel"));
        assertNotNull(Game.get(game.canvas, "musicPlayer"));
        assertEquals("the city screen plays track 2", 2, Game.num(game.canvas, "currentTrack"));
        // music off
        game.press(Game.LEFT).press(Game.FIRE).press(Game.RIGHT, 2).press(Game.FIRE).awaitScreen(24, 2000);
        game.press(Game.UP, 2).press(Game.RIGHT).press(Game.FIRE).press(Game.FIRE);
        game.awaitScreen(6, 5000);
        Thread.sleep(1000);
        assertEquals(0, Game.num(game.canvas, "musicEnabled"));
        assertNull(Game.get(game.canvas, "musicPlayer"));

        // save to slot 1 (the record store)
        game.press(Game.LEFT).press(Game.FIRE).press(Game.FIRE).awaitScreen(18, 2000);
        game.press(Game.DOWN).press(Game.FIRE).press(Game.FIRE);
        assertEquals("\u5B58\u50A8\u6210\u529F", Game.get(game.canvas, "messageText"));

        // the next start loads it from the title menu, item 1
        game = title();
        t = game.thread;
        game.press(Game.RIGHT).press(Game.FIRE).awaitScreen(18, 2000);
        assertNotEquals("\u5C1A\u65E0\u5B58\u6863", ((String[]) Game.get(game.canvas, "labels"))[1]);
        game.press(Game.DOWN).press(Game.FIRE).press(Game.FIRE);
        awaitPlayersTurn(game, 6);
        assertEquals(faction, t.playerIndex);
    }

    @Test
    public void t3_aboutThenExit() throws Exception {
        Game game = title();
        game.press(Game.RIGHT, 3).press(Game.FIRE).awaitScreen(25, 2000);
        game.press(Game.DOWN).press(Game.SOFT_RIGHT).awaitScreen(1, 2000);
        assertEquals(0, Game.num(game.canvas, "scrollOffset"));
        game.press(Game.RIGHT, 4).press(Game.FIRE);
        game.await("exit", 5000, () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
