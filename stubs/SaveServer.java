/*
 * Stand-in for the game's online save server (not the real service): a plain HTTP server on this
 * machine that answers the three calls the game makes, for the member login and the network save
 * slot. It keeps its members and saves in memory: a name is registered at its first login, and a
 * wrong password for a known name is refused. The same paths are served when the game goes through
 * the WAP gateway setting (the request then carries an X-Online-Host header, which is ignored).
 *
 *   java stubs/SaveServer.java [port]        (default port 8765)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class SaveServer {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, byte[]> saves = new HashMap<>();
    private final Map<String, String> titles = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new SaveServer().start(port);
        System.out.println("save server stand-in on port " + port);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ri/grl.php", e -> reply(e, login(text(e))));
        server.createContext("/ri/pr.php", e -> reply(e, upload(query(e), body(e))));
        server.createContext("/ri/gr.php", e -> reply(e, download(text(e))));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** user,password,platform: 0 wrong password, 1 illegal request, 3,title, or 3,0, without a save. */
    private synchronized byte[] login(String body) {
        String[] f = body.split(",", -1);
        if (f.length < 2 || f[0].isEmpty()) {
            return ascii("1");
        }
        if (!known(f[0], f[1])) {
            return ascii("0");
        }
        String title = titles.get(f[0]);
        return ascii("3," + (title == null ? "0" : title) + ",");
    }

    /** un, pd, index, ua, title in the query; the body is the save. */
    private synchronized byte[] upload(Map<String, String> q, byte[] save) {
        String user = q.get("un");
        if (user == null || q.get("pd") == null || save.length == 0) {
            return ascii("1");
        }
        if (!known(user, q.get("pd"))) {
            return ascii("0");
        }
        saves.put(user, save);
        titles.put(user, q.getOrDefault("title", "0"));
        return ascii("succ");
    }

    /** user,password,index,platform: the save, or 0 wrong password, 1 illegal request, 2 no save. */
    private synchronized byte[] download(String body) {
        String[] f = body.split(",", -1);
        if (f.length < 3) {
            return ascii("1");
        }
        if (!passwords.containsKey(f[0]) || !passwords.get(f[0]).equals(f[1])) {
            return ascii("0");
        }
        byte[] save = saves.get(f[0]);
        return save == null ? ascii("2") : save;
    }

    private boolean known(String user, String password) {
        passwords.putIfAbsent(user, password);
        return passwords.get(user).equals(password);
    }

    private static Map<String, String> query(HttpExchange e) {
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static String text(HttpExchange e) throws IOException {
        return new String(body(e), StandardCharsets.UTF_8);
    }

    private static byte[] body(HttpExchange e) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = e.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void reply(HttpExchange e, byte[] data) throws IOException {
        e.sendResponseHeaders(200, data.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(data);
        }
    }
}
