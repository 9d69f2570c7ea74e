/*
 * STAND-IN for the shop's server, which can't be had here: a small in-memory server that answers the
 * paths the app calls, from stubs/shop-data.json, and serves product pictures over HTTPS. It also hosts
 * the agent platform stand-in (AgentPlatformServer) at the same address. Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopServer {

    /** The certificate that pom.xml makes for the HTTPS pictures; the tests' JVM trusts it. */
    static final String KEYSTORE = "target/stub-tls.p12";

    public final AgentPlatformServer platform = new AgentPlatformServer();

    private final JSONObject data;

    private final List<JSONObject> transactions = new ArrayList<>();

    private final AtomicInteger pictureRequests = new AtomicInteger();

    private HttpServer http;

    private HttpsServer https;

    private long nextId = 5000;

    public ShopServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shop-data.json")), StandardCharsets.UTF_8));
    }

    /** Starts on the port (0: a free one) with the pictures on another; returns the API base. */
    public synchronized String start(int port) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", this::serve);
        http.start();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/pictures/", this::picture);
        https.start();
        return base();
    }

    public synchronized void stop() {
        http.stop(0);
        https.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://localhost:" + port();
    }

    /** The business, as the sign-in hands it to the app. */
    public JSONObject business() {
        return data.optJSONObject("business");
    }

    public JSONObject user() {
        return data.optJSONObject("user");
    }

    /** The transactions posted so far. */
    public synchronized List<JSONObject> transactions() {
        return new ArrayList<>(transactions);
    }

    public int pictureRequests() {
        return pictureRequests.get();
    }

    /** An answer: the HTTP status and the JSON body. */
    static final class Reply {

        final int code;

        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    static Reply reply(int code, String status, String message) throws Exception {
        return new Reply(code, new JSONObject().put("status", status).put("message", message));
    }

    private void serve(HttpExchange x) throws IOException {
        Reply r;
        try {
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            String path = x.getRequestURI().getPath();
            r = path.startsWith("/api/agent/") ? platform.handle(path.substring(11), in) : shop(path, in);
        } catch (Exception e) {
            r = new Reply(400, JSONObject.quote(String.valueOf(e)));
        }
        send(x, r.code, String.valueOf(r.body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange x, int code, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private synchronized Reply shop(String path, JSONObject in) throws Exception {
        JSONObject biz = business();
        if (in.optLong("oid") != biz.optLong("id")) {
            return reply(403, "error", "unknown business");
        }
        switch (path) {
            case "/api/org/inventory/product/listxy.php": {
                JSONArray rows = new JSONArray();
                for (JSONObject p : list("products")) {
                    if (in.has("itype") && !in.optString("itype").equals(p.optString("itype", "product"))) continue;
                    if (in.has("istatus") && !in.optString("istatus").equals(p.optString("status", "active"))) continue;
                    JSONObject row = new JSONObject(p.toString());
                    String pictures = "https://localhost:" + https.getAddress().getPort() + "/pictures";
                    row.put("img_url", p.optString("img_url").replace("{pictures}", pictures));
                    rows.put(row);
                }
                return new Reply(200, new JSONObject().put("status", "success").put("data", rows));
            }
            case "/api/org/inventory/product/shortlistxy.php": {
                JSONObject s = data.getJSONObject("shortlist"), out = new JSONObject().put("status", "success");
                for (String k : new String[]{"bookmarks", "recent"}) {
                    JSONArray ids = new JSONArray();
                    for (int i = 0; i < s.getJSONArray(k).length(); i++) {
                        ids.put(new JSONObject().put("id", s.getJSONArray(k).get(i)));
                    }
                    out.put(k, ids);
                }
                return new Reply(200, out);
            }
            case "/api/org/accounts/list_sales.php": {
                JSONArray rows = new JSONArray();
                for (JSONObject a : list("accounts")) {
                    if (!"Sundry Creditors".equals(a.optString("parent_name"))) rows.put(a);
                }
                return new Reply(200, rows);
            }
            case "/api/org/accounts/create.php":
                return createAccount(in.getJSONObject("acc"));
            case "/api/org/warehouse/listx.php":
                return new Reply(200, data.getJSONArray("warehouses"));
            case "/api/org/self/list_attributes.php":
                return new Reply(200, biz.getJSONArray("attrs"));
            case "/api/org/transactions/create/standardxy.php": {
                JSONObject tr = in.optJSONObject("tr");
                if (tr == null || tr.optString("ledger_name").isEmpty()) return reply(400, "error", "no ledger");
                JSONArray items = tr.optJSONArray("items");
                if (items == null || items.length() == 0) return reply(400, "error", "no items");
                long id = nextId++;
                transactions.add(new JSONObject(in.toString()).put("id", id));
                return new Reply(200, new JSONObject().put("status", "success").put("id", id));
            }
            default:
                return reply(404, "error", "no such path");
        }
    }

    /** A new ledger: 403 "locked" for a connected business's phone, 409 for a phone or name already there. */
    private Reply createAccount(JSONObject acc) throws Exception {
        String phone = tail(acc.optString("phone")), name = acc.optString("name").trim();
        for (JSONObject c : list("connected")) {
            if (!phone.isEmpty() && phone.equals(tail(c.optString("phone")))) {
                JSONObject out = new JSONObject().put("status", "locked").put("message", "a connected business's ledger");
                return new Reply(403, c.has("ledger_id") ? out.put("id", c.getLong("ledger_id")) : out);
            }
        }
        for (JSONObject a : list("accounts")) {
            if (a.optString("name").equalsIgnoreCase(name) || !phone.isEmpty() && phone.equals(tail(a.optString("phone")))) {
                return reply(409, "exists", "the account " + a.optString("name") + " exists");
            }
        }
        JSONObject a = new JSONObject(acc.toString()).put("id", nextId++).put("code", sha1(name.toLowerCase(Locale.ROOT)));
        data.getJSONArray("accounts").put(a);
        return new Reply(200, new JSONObject().put("status", "success").put("id", a.get("id"))
                .put("name", name).put("code", a.get("code")));
    }

    private List<JSONObject> list(String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static String tail(String phone) {
        String d = phone.replaceAll("\\D", "");
        return d.substring(Math.max(0, d.length() - 10));
    }

    private static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET /pictures/ID.png: a picture drawn for the product, counted. */
    private void picture(HttpExchange x) throws IOException {
        pictureRequests.incrementAndGet();
        String id = x.getRequestURI().getPath().replaceAll(".*/(\\w+)\\.png$", "$1");
        boolean known = false;
        try {
            for (JSONObject p : list("products")) known |= p.optString("img_url").equals("{pictures}/" + id + ".png");
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (!known) {
            send(x, 404, new byte[0], "text/plain");
            return;
        }
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 640, 480);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(x, 200, png.toByteArray(), "image/png");
    }

    /** Runs the stand-ins on their own: the port is the first argument (8080 when none). */
    public static void main(String[] args) throws Exception {
        ShopServer s = new ShopServer();
        String base = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop server and agent platform stand-ins at " + base);
        System.out.println("Point the app at them with -Dbilly.api.base=" + base);
        Thread.currentThread().join();
    }
}
