/*
 * Stand-in for the game's server, which can't be had here: a small HTTP server on loopback that
 * answers what the app asks of it, in memory. The API behind ApiService (init parameters,
 * products, notifications kept per user, payments and push tokens recorded), the game's pages
 * (the start page gives a new player the user_id cookie) and the bank page, which renders the
 * posted prices as buttons that call Android.pay(sku).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's API and pages from one loopback HTTP server: every path goes to handle, which
 * reads the body, parses it as a form when it looks like one, and picks a branch by path. API
 * replies are a JSON object with a numeric code and optional data; pages are minimal HTML with the
 * title as heading. The public fields are the server's state, so callers can change the version
 * and key values between requests and read the recorded notifications, payments and push tokens
 * afterwards. Nothing is answered until start is called.
 */
public class GameServer {
    /**
     * Group 1 is the user id and group 2 the call, so "/api/games/7/users/1001/payments/yandex"
     * gives user "1001" and call "payments"; the optional /yandex suffix is matched but not read.
     */
    private static final Pattern USER_CALL = Pattern.compile("/api/games/\\d+/users/([^/]+)/(notifications|products|payments|token)(/yandex)?");
    private static final Gson GSON = new Gson();
    /**
     * The cookie set by a start page and cleared by an exit page.
     */
    private static final String USER_ID = "user_id";

    /**
     * Sent by every init call as they stand at that moment.
     */
    public int minVersion = 1;
    public int currentVersion = 36;
    public String updateUrl;
    public String googlePublicKey = "google-public-key";
    public String yandexPublicKey = "yandex-public-key";
    /** The products on sale: id and the game money each gives. */
    public final Map<String, Integer> products = new LinkedHashMap<String, Integer>();
    /** Each user's notification kinds, as the app posts them. */
    public final Map<String, List<Map<String, Object>>> notifications = new ConcurrentHashMap<String, List<Map<String, Object>>>();
    /** Accepted payments: order id to the paying user. */
    public final Map<String, String> payments = new ConcurrentHashMap<String, String>();
    /**
     * User id to the last token posted; a later post replaces it.
     */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();

    private final HttpServer server;
    /**
     * The last id handed out, so the first new player gets 1001.
     */
    private int lastUserId = 1000;

    public GameServer(int port) throws IOException {
        // Bound to the loopback address, so only the same machine reaches it; a backlog of 0
        // leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // No executor is set, so requests run one at a time on the server's own thread.
        server.createContext("/", this::handle);
        // Uses the port as given, so it is only right when that port is not 0.
        updateUrl = "http://localhost:" + port + "/download/elems.apk";
        products.put("gold_100", 100);
        products.put("gold_550", 550);
        products.put("gold_1200", 1200);
        products.put("gold_2500", 2500);
        products.put("gold_6000", 6000);
    }

    /**
     * Returns this so construction and start can be chained.
     */
    public GameServer start() {
        server.start();
        return this;
    }

    public void stop() {
        // A delay of 0 closes at once without waiting for open exchanges.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Read for every request, including GETs, where it is empty.
            String body = readBody(exchange.getRequestBody());
            Map<String, String> form = parseForm(body);
            Matcher call = USER_CALL.matcher(path);
            // Checked before the user pattern; any numeric game id is accepted.
            if (path.matches("/api/games/\\d+/init")) {
                Map<String, Object> config = new HashMap<String, Object>();
                config.put("min_version", minVersion);
                config.put("current_version", currentVersion);
                config.put("current_version_url", updateUrl);
                config.put("google_public_key", googlePublicKey);
                config.put("yandex_public_key", yandexPublicKey);
                json(exchange, 200, 0, config);
            } else if (call.matches()) {
                userCall(exchange, call.group(1), call.group(2), body, form);
            } else if (path.endsWith("/start")) {
                String user = cookie(exchange, USER_ID);
                // No cookie, or one with an empty value, makes a new player, and Path=/ makes
                // every page send the id back.
                if (user == null) {
                    user = newUser();
                    exchange.getResponseHeaders().add("Set-Cookie", USER_ID + "=" + user + "; Path=/");
                }
                page(exchange, 200, "Game", "<p>Welcome, player " + user + "</p>");
            } else if (path.endsWith("/exit")) {
                // An empty value with Max-Age=0 drops the cookie, so the next start page makes a
                // new player.
                exchange.getResponseHeaders().add("Set-Cookie", USER_ID + "=; Path=/; Max-Age=0");
                page(exchange, 200, "Goodbye", "");
            } else if (path.matches("(/fb)?/bank(/.*)?") && "POST".equals(exchange.getRequestMethod())) {
                page(exchange, 200, "Bank", "<p>" + escape(exchange.getRequestURI().toString()) + "</p>" + bankButtons(form.get("data")));
            } else if (path.matches("(/fb)?/(game|profile|bank|bank/gold|bank/xsolla|more|top/mob|top/igro)")) {
                // The title is the path without its leading slash, e.g. "/fb/top/mob" gives
                // "fb/top/mob".
                page(exchange, 200, path.substring(1), "<p>" + escape(exchange.getRequestURI().toString()) + "</p>");
            } else {
                page(exchange, 404, "Not found", "");
            }
        } catch (RuntimeException e) {
            // Bad JSON or a missing field (a null dereference) ends here as a 400 page with the
            // exception text; IOExceptions still propagate.
            page(exchange, 400, "Bad request", e.toString());
        }
    }

    private void userCall(HttpExchange exchange, String user, String call, String body, Map<String, String> form) throws IOException {
        boolean post = "POST".equals(exchange.getRequestMethod());
        // Answered for any method, in the products map's insertion order.
        if (call.equals("products")) {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Integer> product : products.entrySet()) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("inAppId", product.getKey());
                item.put("realMoney", product.getValue());
                items.add(item);
            }
            json(exchange, 200, 0, items);
        } else if (call.equals("notifications") && post) {
            // Replaces the user's whole list with the posted array; Gson reads untyped numbers as
            // Double, so a posted "selected":1 is sent back as 1.0.
            notifications.put(user, GSON.fromJson(body, List.class));
            json(exchange, 200, 0, null);
        } else if (call.equals("notifications")) {
            List<Map<String, Object>> list = notifications.get(user);
            // Code -1 with no data when the user has no list or an empty one, 0 with the list
            // otherwise.
            json(exchange, 200, list == null || list.isEmpty() ? -1 : 0, list);
        } else if (call.equals("payments") && post) {
            // Expects form fields orderId and body, the purchase JSON; a missing body gives null
            // here and the next lines fail into the 400 page.
            JsonObject purchase = GSON.fromJson(form.get("body"), JsonObject.class);
            String orderId = form.get("orderId");
            // putIfAbsent runs last, so only an otherwise valid purchase is recorded; posting the
            // same orderId again finds it stored and gets 400 with code 1.
            boolean accepted = orderId != null && orderId.equals(purchase.get("orderId").getAsString())
                    && products.containsKey(purchase.get("productId").getAsString())
                    && payments.putIfAbsent(orderId, user) == null;
            json(exchange, accepted ? 200 : 400, accepted ? 0 : 1, null);
        } else if (call.equals("token") && post && form.get("token") != null) {
            pushTokens.put(user, form.get("token"));
            json(exchange, 200, 0, null);
        } else {
            json(exchange, 404, 1, null);
        }
    }

    /**
     * Each new player starts with two notification kinds, all selected.
     */
    private synchronized String newUser() {
        String user = String.valueOf(++lastUserId);
        List<Map<String, Object>> kinds = new ArrayList<Map<String, Object>>();
        kinds.add(notification("Battles", "Attacks", "When your castle is attacked", "Castle", "Army"));
        kinds.add(notification("Friends", "Messages", "When a friend writes to you"));
        notifications.put(user, kinds);
        return user;
    }

    /**
     * The kind and each sub get selected 1; no subNames gives an empty subs list.
     */
    private static Map<String, Object> notification(String group, String name, String desc, String... subNames) {
        Map<String, Object> kind = new LinkedHashMap<String, Object>();
        kind.put("group", group);
        kind.put("name", name);
        kind.put("desc", desc);
        kind.put("selected", 1);
        List<Map<String, Object>> subs = new ArrayList<Map<String, Object>>();
        for (String subName : subNames) {
            Map<String, Object> sub = new LinkedHashMap<String, Object>();
            sub.put("name", subName);
            sub.put("selected", 1);
            subs.add(sub);
        }
        kind.put("subs", subs);
        return kind;
    }

    /** One button a product of the posted prices: {"currency", "prices": {sku: {"price", "gold"}}}. */
    private static String bankButtons(String data) {
        // A post with no data field gets a line of text instead of buttons.
        if (data == null) {
            return "<p>No prices</p>";
        }
        StringBuilder html = new StringBuilder();
        // A missing prices object gives null, which fails into the 400 page; e.g.
        // {"prices":{"gold_100":{"price":"0.99","gold":100}}} gives a button "100 gold: 0.99"
        // calling Android.pay('gold_100').
        JsonObject prices = GSON.fromJson(data, JsonObject.class).getAsJsonObject("prices");
        for (Map.Entry<String, JsonElement> price : prices.entrySet()) {
            JsonObject item = price.getValue().getAsJsonObject();
            html.append("<button onclick=\"Android.pay('").append(escape(price.getKey())).append("')\">")
                    .append(escape(item.get("gold").getAsString())).append(" gold: ")
                    .append(escape(item.get("price").getAsString())).append("</button>\n");
        }
        return html.toString();
    }

    private static String escape(String text) {
        // The ampersand goes first so the entities made by later replacements are not escaped
        // again: "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String cookie(HttpExchange exchange, String name) {
        // Only the first Cookie header is read; pairs split on ';' and on the first '=', and an
        // empty value counts as absent.
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name) && !kv[1].isEmpty()) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at the end of the stream; the bytes are decoded as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** The fields of a form body; none for a JSON body. */
    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        // A body needs an '=' and must not start like a JSON array or object; e.g.
        // "orderId=A1&token=x%3Dy" gives orderId "A1" and token "x=y", and a key with no '=' gets
        // "".
        if (body.contains("=") && !body.startsWith("[") && !body.startsWith("{")) {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    /**
     * The envelope is {"code": code, "data": data}, with data left out when null.
     */
    private static void json(HttpExchange exchange, int status, int code, Object data) throws IOException {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("code", code);
        if (data != null) {
            message.put("data", data);
        }
        send(exchange, status, "application/json", GSON.toJson(message));
    }

    /**
     * Title and body go in as given; callers escape what they echo.
     */
    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        send(exchange, status, "text/html; charset=UTF-8",
                "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is the UTF-8 byte count, not the character count; closing the body ends the
        // exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
