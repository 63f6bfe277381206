package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/**
 * Member login (screen 26), upload to the network slot 0 and download back into play, against the save
 * server stand-in (stubs/SaveServer.java), directly and through the gateway setting.
 */
public class SaveServerTest {
    /** A password with characters that mean something else in a URL query; the upload sends it there. */
    static final String PASSWORD = "p+w&d";

    /** Starts a stand-in on a free port of this machine and returns host:port. */
    static String standIn() throws Exception {
        Object server = Class.forName("SaveServer").getConstructor().newInstance();
        return "127.0.0.1:" + server.getClass().getMethod("start", int.class).invoke(server, 0);
    }

    /** Types a value into one of the login screen's text fields and confirms it, as its OK command does. */
    static void type(Game g, String field, String form, String value) throws InterruptedException {
        SavesTest.keys(g, Game.FIRE);
        ((TextField) Game.get(g.canvas, field)).setString(value);
        g.canvas.commandAction((Command) Game.get(g.canvas, "okCommand"), (Displayable) Game.get(g.canvas, form));
    }

    /** Fills in screen 26 and logs in; proxy 0 is the direct connection, 1 the gateway. */
    static void login(Game g, String user, String password, int proxy) throws InterruptedException {
        g.awaitScreen(26, 5000);
        SavesTest.keys(g, Game.UP, Game.UP, Game.UP);
        type(g, "userField", "userNameForm", user);
        SavesTest.keys(g, Game.DOWN);
        type(g, "passwordField", "loginForm", password);
        SavesTest.keys(g, Game.DOWN, Game.DOWN, Game.FIRE);
        if (Game.num(g.canvas, "proxySelect") != proxy) {
            SavesTest.keys(g, Game.DOWN);
        }
        g.press(Game.FIRE);
        g.await("login reply", 5000, () -> g.canvas.screenId != 26 || Game.num(g.canvas, "confirmPending") == 1);
    }

    /** Save (column 0) or load (column 1) of slot 0: without a login, the sync question, yes, then screen 26. */
    static void openNetworkSlot(Game g, int column) throws InterruptedException {
        SavesTest.toCommandMenu(g);
        SavesTest.keys(g, Game.LEFT, Game.FIRE);
        if (column == 1) {
            SavesTest.keys(g, Game.RIGHT);
        }
        SavesTest.keys(g, Game.FIRE);
        g.awaitScreen(18, 5000);
        SavesTest.keys(g, Game.UP, Game.UP, Game.FIRE, Game.FIRE);
    }

    /** The network slot as a new start of the game has it: no login, no save fetched. */
    static void startAnew(Game g) {
        g.canvas.bonus[0] = null;
        g.canvas.labels[0] = "尚无存档";
        Game.set(g.canvas, "hasAutoSave", false);
    }

    /** Logs in, uploads, starts anew (no login, no cached save), logs in again and downloads into play. */
    static void roundTrip(Game g, String user, int proxy) throws InterruptedException {
        BattleThread t = g.thread;
        startAnew(g);
        SavesTest.toCommandMenu(g);
        String[] before = SavesTest.snapshot(t);
        openNetworkSlot(g, 0);
        login(g, user, PASSWORD, proxy);
        g.awaitScreen(18, 1000);
        assertEquals("尚无存档", g.canvas.labels[0]);
        SavesTest.keys(g, Game.FIRE, Game.FIRE);
        g.await("upload", 5000, () -> Game.num(g.canvas, "networkBusy") == 0 && g.canvas.screenId == 6);
        assertEquals("存储成功", Game.get(g.canvas, "messageText"));
        String title = t.names[t.rulers[t.playerIndex]] + t.currentYear + "年" + t.currentMonth + "月";
        assertEquals(title, g.canvas.labels[0]);

        startAnew(g);
        SavesTest.change(t);
        openNetworkSlot(g, 1);
        login(g, user, PASSWORD, proxy);
        g.awaitScreen(18, 1000);
        assertEquals(title, g.canvas.labels[0]);
        SavesTest.keys(g, Game.FIRE, Game.FIRE);
        g.await("download", 5000, () -> Game.num(t, "scriptStep") == 0 && g.canvas.screenId == 6);
        String[] after = SavesTest.snapshot(t);
        for (int i = 0; i < before.length; i++) {
            assertEquals("proxy " + proxy, before[i], after[i]);
        }
    }

    @Test
    public void loginUploadDownloadDirectAndThroughGateway() throws Exception {
        String standIn = standIn(), closed = "127.0.0.1:1";
        Game g = Game.start();
        g.awaitScreen(1, 20000);
        SavesTest.seed(g.thread, 1);
        SavesTest.keys(g, Game.FIRE, Game.FIRE);
        SavesTest.customGeneral(g.thread, 10);
        // Each way works only with the stand-in behind it: the other setting names a closed port.
        System.setProperty("sango.server", standIn);
        System.setProperty("sango.gateway", closed);
        roundTrip(g, "direct", 0);
        System.setProperty("sango.server", closed);
        System.setProperty("sango.gateway", standIn);
        roundTrip(g, "gateway", 1);

        // A wrong password for a known member is refused on screen 26; the next key only clears the
        // message, and the next login uploads.
        startAnew(g);
        openNetworkSlot(g, 0);
        login(g, "gateway", "bad", 1);
        assertEquals(26, g.canvas.screenId);
        assertEquals("用户名或密码错误!", Game.get(g.canvas, "messageText"));
        assertFalse((Boolean) Game.get(g.canvas, "hasAutoSave"));
        int proxy = Game.num(g.canvas, "proxySelect");
        SavesTest.keys(g, Game.DOWN);
        assertEquals(0, Game.num(g.canvas, "confirmPending"));
        assertEquals(proxy, Game.num(g.canvas, "proxySelect"));
        login(g, "gateway", PASSWORD, 1);
        g.awaitScreen(18, 1000);
        SavesTest.keys(g, Game.FIRE, Game.FIRE);
        g.await("upload", 5000, () -> Game.num(g.canvas, "networkBusy") == 0 && g.canvas.screenId == 6);
        assertEquals("存储成功", Game.get(g.canvas, "messageText"));

        // A GET is answered too (the stand-in answers 1 to a login without a body).
        HttpDownloader get = new HttpDownloader(g.canvas);
        get.sendRequest("GET", "http://www.save-server.example/ri/grl.php", null);
        g.await("GET reply", 5000, () -> get.state == 0);
        assertEquals("1", get.getResponseText());
    }
}
