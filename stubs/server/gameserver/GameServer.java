// Stand-in for the game's server: a small HTTP server on 127.0.0.1. Every request is a POST whose body is
// one Java-serialized Map<String,Object> with an "action"; the answer is one Java-serialized HashMap
// (config, reward consumption and generated levels), or status 400 for unknown actions and bad requests.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

public final class GameServer {
    /** Entries handed out by "cfg" (after "now"); mutable, synchronized. */
    public final Map<String, Object> config;
    /** Reward ids consumed through "consumeRewards", one String[] per id. */
    public final List<String[]> consumed = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private GameServer(HttpServer http, Map<String, Object> config) {
        this.http = http;
        this.config = Collections.synchronizedMap(new HashMap<>(config == null ? Map.of() : config));
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static GameServer start(int port, Map<String, Object> config) {
        // TCP_NODELAY on accepted sockets: without it each request waits ~40 ms for a delayed ACK
        System.getProperties().putIfAbsent("sun.net.httpserver.nodelay", "true");
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            GameServer server = new GameServer(http, config);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/app/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out = null;
        try {
            Map<?, ?> req = (Map<?, ?>) new ObjectInputStream(ex.getRequestBody()).readObject();
            HashMap<String, Object> answer = answer(req);
            if (answer != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream o = new ObjectOutputStream(bytes)) { o.writeObject(answer); }
                out = bytes.toByteArray();
            }
        } catch (Exception | LinkageError e) {
            System.err.println("GameServer: bad request: " + e);
        }
        if (out == null) {
            ex.sendResponseHeaders(400, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private static int num(Map<?, ?> req, String key) {
        return ((Number) req.get(key)).intValue();
    }

    /** The answer to one request, or null for status 400. */
    HashMap<String, Object> answer(Map<?, ?> req) {
        HashMap<String, Object> a = new HashMap<>();
        switch (String.valueOf(req.get("action"))) {
            case "cfg" -> {
                a.put("now", System.currentTimeMillis());
                synchronized (config) { a.putAll(config); }
            }
            case "consumeRewards" -> {
                if (req.get("rewardsIDs") instanceof String[][] ids) consumed.addAll(Arrays.asList(ids));
                config.remove("rewardsIDs");
                a.put("ok", Boolean.TRUE);
            }
            case "getLevelNew" -> {
                int w = num(req, "width"), h = num(req, "height"), n = num(req, "numberOfBlocks");
                LevelGenerator.Level l = w > 16 || h > 16 ? null : LevelGenerator.exact(new Random(), w, h, n);
                if (l != null) { // no "data" when w*h cannot be split into n pieces of 1..8 cells
                    byte[] sol = new byte[n];
                    for (int i = 0; i < n; i++) sol[i] = (byte) (l.sol()[2 * i] << 4 | l.sol()[2 * i + 1]);
                    a.put("data", l.data());
                    a.put("sol", sol);
                }
            }
            case "getTimeAttackLevels" -> {
                int diff = List.of("novice", "normal", "expert").indexOf(String.valueOf(req.get("diff")));
                if (diff < 0) return null;
                Random rnd = new Random();
                int[][] data = new int[30][];
                for (int i = 0; i < 30; i++) data[i] = LevelGenerator.level(rnd, diff * 0.225 + i / 29.0 * 0.4, 0).data();
                a.put("data", data);
            }
            case "getLP" -> {
                int diff = num(req, "diff"), pack = num(req, "pack");
                if (diff < 0 || diff > 2 || pack < 0) return null;
                Random rnd = new Random(0x4C50L * 1_000_003L + diff * 1_000_003L + pack);
                short[][] data = new short[2000][];
                byte[][] sols = new byte[2000][];
                for (int i = 0; i < 2000; i++) {
                    double t = diff * 0.3 + i / 2000.0 * 0.25 + Math.min(pack, 20) * 0.005;
                    LevelGenerator.Level l = LevelGenerator.level(rnd, t, 0);
                    data[i] = new short[l.data().length];
                    for (int j = 0; j < data[i].length; j++) data[i][j] = (short) l.data()[j];
                    sols[i] = l.sol();
                }
                a.put("data", data);
                a.put("sol", sols);
            }
            case "getNE" -> {
                int from = num(req, "from");
                if (from < 0) return null;
                int m = from / 100 * 100;
                Random rnd = new Random(0x4E45L * 1_000_003L + m);
                int[][] data = new int[100][];
                byte[][] sols = new byte[100][];
                for (int i = 0; i < 100; i++) {
                    int id = m + i;
                    LevelGenerator.Level l = LevelGenerator.level(rnd, id / (id + 4000.0), 0);
                    data[i] = l.data();
                    sols[i] = l.sol();
                }
                a.put("m", m);
                a.put("M", m + 99);
                a.put("data", data);
                a.put("sol", sols);
            }
            default -> {
                return null;
            }
        }
        return a;
    }

    /** Runs the server on port args[0] (default 8765) until killed. */
    public static void main(String[] args) {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, new HashMap<>());
        System.out.println(server.url());
    }
}
