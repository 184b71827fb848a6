/*
 * Stand-in for the app's game server, which can't be had here. It listens on this machine's
 * loopback, keeps its accounts, balances, vouchers and transactions in memory, serves the menu
 * and the games from a content folder (main/, and per game game.properties, js/, media/ and
 * icon.png) and answers each action of the app's protocol (shared/server.md) from what it was sent.
 * Mail it would send (new password, transfer codes) lands in its outbox.
 */
package casinoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    /* what the store sells, item id and the points it credits */
    static final Map<String, Integer> PAYMENT_ITEMS = new LinkedHashMap<>();
    static {
        PAYMENT_ITEMS.put("punkte_100", 100);
        PAYMENT_ITEMS.put("punkte_500", 500);
    }

    public static class Account {
        public String pass, email, token;
        public int userid, guthaben = 100;
        public String usertype = "player", userstatus = "active", userflags = "";
        public List<JSONObject> vouchers = new ArrayList<>(), transactions = new ArrayList<>();
        Set<String> listedGames = new TreeSet<>();
    }

    static class Transfer {
        Account from, to;
        double punkte;
        int art;
        String code;
    }

    private final File content;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Transfer> transfers = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    private HttpServer http;
    /* every request's parameters, oldest first */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    /* every mail sent, as "address: text" */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

    public GameServer(File content) {
        this.content = content;
    }

    /* listens on the loopback at port (0: a free one), returns the port */
    public int start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Account addAccount(String user, String pass, String email) {
        Account a = new Account();
        a.pass = pass;
        a.email = email;
        a.userid = nextId++;
        a.vouchers.add(new JSONObject(Map.of("id", nextId++, "wert", 10)));
        accounts.put(user, a);
        return a;
    }

    public synchronized Account account(String user) {
        return accounts.get(user);
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> p = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            received.add(p);
            System.out.println("game server: " + p.get("action") + " from " + p.get("user"));
            byte[] answer;
            synchronized (this) {
                answer = answer(p);
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private byte[] answer(Map<String, String> p) throws Exception {
        String action = p.getOrDefault("action", "");
        if (action.equals("register")) return json(register(p));
        if (action.equals("reqp")) {
            for (Account a : accounts.values()) {
                if (a.email.equalsIgnoreCase(p.getOrDefault("mail", ""))) {
                    outbox.add(a.email + ": Dein Passwort: " + a.pass);
                    return json(error(0));
                }
            }
            return json(error(7));
        }
        Account a = accounts.get(p.getOrDefault("user", ""));
        if (action.equals("logoff")) { // the app clears its password first: the device's token stands for it
            if (a == null || a.token != null && !a.token.equals(p.get("token"))) return json(error(1));
            a.token = null;
            return json(error(0));
        }
        if (a == null || !a.pass.equals(p.get("pass"))) return json(error(1));
        if (action.equals("dwn")) {
            byte[] file = files().get(p.getOrDefault("file", ""));
            return file != null ? file : json(error(3).put("errorMsg", "file"));
        }
        JSONObject r = error(0);
        switch (action) {
            case "login":
                return json(r.put("email", a.email).put("userid", a.userid));
            case "list":
                return json(list(a));
            case "dopanik": // the player locks himself out, then answers as status does
                a.userstatus = "locked";
            case "status":
                return json(r.put("status", status(a)));
            case "changemail":
                if (!a.pass.equals(p.get("passcur"))) return json(error(3));
                a.email = p.get("mail");
                return json(r);
            case "changepass":
                if (!a.pass.equals(p.get("oldpass"))) return json(error(3));
                a.pass = p.get("passnew");
                return json(r);
            case "token":
                a.token = p.get("token");
                return json(r);
            case "sendpunkte1": {
                Account to = accounts.get(p.getOrDefault("username", ""));
                if (to == null) return json(error(3));
                JSONArray steps = new JSONArray();
                for (int step : new int[]{10, 50, 100, 500})
                    if (step <= a.guthaben) steps.put(step);
                return json(r.put("status", new JSONObject().put("result", to.userid)
                        .put("punkte", "2".equals(p.get("art")) ? a.guthaben : steps)));
            }
            case "sendpunkte2": {
                Transfer t = new Transfer();
                t.from = a;
                t.to = byId(p.get("userid"));
                t.punkte = Double.parseDouble(p.get("punkte"));
                t.art = Integer.parseInt(p.get("art"));
                if (t.to == null || t.punkte <= 0 || t.punkte > a.guthaben) return json(error(3));
                t.code = String.format("%04d", random.nextInt(10000));
                int id = nextId++;
                transfers.put(id, t);
                outbox.add(a.email + ": Code für Transaktion " + id + ": " + t.code);
                return json(r.put("status", id));
            }
            case "sendpunkte3": {
                int id = Integer.parseInt(p.get("transaktion"));
                Transfer t = transfers.get(id);
                if (t == null || t.from != a || !t.code.equals(p.get("code")) || t.punkte > a.guthaben)
                    return json(error(3));
                transfers.remove(id);
                a.guthaben -= (int) t.punkte;
                t.to.guthaben += (int) t.punkte;
                book(a, id, t.art, -t.punkte, t.to);
                book(t.to, id, t.art, t.punkte, a);
                return json(r.put("status", status(a).put("transaktion", id)));
            }
            case "sendgut2": {
                Account to = byId(p.get("userid"));
                for (JSONObject voucher : a.vouchers) {
                    if (to != null && String.valueOf(voucher.getInt("id")).equals(p.get("gutid"))) {
                        a.vouchers.remove(voucher);
                        to.vouchers.add(voucher);
                        int id = nextId++;
                        book(a, id, 3, -voucher.getInt("wert"), to);
                        book(to, id, 3, voucher.getInt("wert"), a);
                        return json(r.put("status", id));
                    }
                }
                return json(error(3));
            }
            case "lsgut":
                return json(r.put("list", last(a.vouchers, p.get("num"))));
            case "transaktionen":
                return json(r.put("list", last(a.transactions, p.get("num"))));
            case "payment": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Integer> item : PAYMENT_ITEMS.entrySet())
                    list.put(new JSONObject().put("id", item.getKey()).put("punkte", item.getValue()));
                return json(r.put("list", list));
            }
            case "appstorepay": {
                Integer punkte = PAYMENT_ITEMS.get(p.getOrDefault("item", ""));
                if (punkte == null) return json(error(3));
                a.guthaben += punkte;
                book(a, nextId++, 4, punkte, null);
                return json(r.put("status", new JSONObject().put("guthaben", a.guthaben)));
            }
            default:
                return json(error(3).put("errorMsg", "action"));
        }
    }

    private JSONObject register(Map<String, String> p) throws Exception {
        String user = p.getOrDefault("user", ""), pass = p.getOrDefault("pass", ""), email = p.getOrDefault("email", "");
        if (user.isEmpty() || pass.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return error(3).put("errorMsg", "input");
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email)) return error(3).put("errorMsg", "email");
        if (accounts.containsKey(user)) return error(3).put("errorMsg", "username");
        return error(0).put("userid", addAccount(user, pass, email).userid);
    }

    private JSONObject list(Account a) throws Exception {
        Map<String, byte[]> files = files();
        JSONObject list = new JSONObject();
        byte[] main = files.get("main.zip");
        list.put("main", new JSONObject().put("hash", md5(main)).put("size", main.length).put("zip", "main.zip"));
        Set<String> games = new TreeSet<>();
        for (File dir : gameDirs()) {
            String id = dir.getName();
            Properties pr = new Properties();
            try (InputStream in = new FileInputStream(new File(dir, "game.properties"))) {
                pr.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
            String title = pr.getProperty("title", id);
            JSONObject game = new JSONObject().put("title", title).put("titlehash", md5(title.getBytes(StandardCharsets.UTF_8)))
                    .put("id", Integer.parseInt(pr.getProperty("id", "0"))).put("gut", Integer.parseInt(pr.getProperty("gut", "0")))
                    .put("force", Integer.parseInt(pr.getProperty("force", "0")));
            for (String[] part : new String[][]{{"icon", id + ".png"}, {"js", id + "-js.zip"}, {"media", id + "-media.zip"}}) {
                byte[] bytes = files.get(part[1]);
                game.put(part[0], part[1]).put(part[0] + "hash", md5(bytes)).put(part[0] + "size", bytes.length);
            }
            list.put(id, game);
            games.add(id);
        }
        JSONArray forcedel = new JSONArray();
        for (String id : a.listedGames)
            if (!games.contains(id)) forcedel.put(id);
        a.listedGames = games;
        return error(0).put("email", a.email).put("list", list).put("forcedel", forcedel);
    }

    /* every file that dwn serves, by the name that list gives it */
    private Map<String, byte[]> files() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("main.zip", zip(new File(content, "main")));
        for (File dir : gameDirs()) {
            files.put(dir.getName() + ".png", Files.readAllBytes(new File(dir, "icon.png").toPath()));
            files.put(dir.getName() + "-js.zip", zip(new File(dir, "js")));
            files.put(dir.getName() + "-media.zip", zip(new File(dir, "media")));
        }
        return files;
    }

    private List<File> gameDirs() {
        List<File> dirs = new ArrayList<>();
        File[] all = content.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File dir : all)
                if (new File(dir, "game.properties").isFile()) dirs.add(dir);
        }
        return dirs;
    }

    /* the folder's files, in a zip that stays the same while they do */
    private static byte[] zip(File folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = folder.listFiles();
            Arrays.sort(files);
            for (File f : files) {
                ZipEntry entry = new ZipEntry(f.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private Account byId(String userid) {
        for (Account a : accounts.values())
            if (String.valueOf(a.userid).equals(userid)) return a;
        return null;
    }

    private static void book(Account a, int id, int art, double punkte, Account other) throws Exception {
        a.transactions.add(new JSONObject().put("id", id).put("art", art).put("punkte", punkte)
                .put("userid", other != null ? other.userid : 0).put("zeit", System.currentTimeMillis() / 1000));
    }

    private static JSONArray last(List<JSONObject> items, String num) {
        int n = Math.min(items.size(), Integer.parseInt(num));
        return new JSONArray(items.subList(items.size() - n, items.size()));
    }

    private static JSONObject status(Account a) throws Exception {
        int gutschein = 0;
        for (JSONObject voucher : a.vouchers) gutschein += voucher.getInt("wert");
        return new JSONObject().put("guthaben", a.guthaben).put("guthabengutschein", gutschein).put("userid", a.userid)
                .put("usertype", a.usertype).put("userstatus", a.userstatus).put("userflags", a.userflags);
    }

    private static JSONObject error(int error) throws Exception {
        return new JSONObject().put("error", error);
    }

    private static byte[] json(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
