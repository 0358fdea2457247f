// Stand-in for the vendor's backend: OAuth login pages, the SDK's /api calls, the dashboard widget API and
// unit icons. Everything is computed from data.json and the request; state (tokens, sessions, hashes) is in memory.
// API error codes: 1 invalid sid, 4 bad input (unknown token_update action, unknown/expired auth hash),
// 7 user blocked, 8 unknown/deleted token. Auth hashes live HASH_TTL seconds.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    static final long HASH_TTL = 300, DAY = 86400;
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;

    record Hash(String sid, String user, long expires) {}

    record Trip(int unit, long time, long dist, double fuel, long engineSec) {}

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject data;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<Integer, JsonObject> units = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();   // token -> user name
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // sid -> user name
    private final Map<String, Hash> hashes = new ConcurrentHashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("data.json"), UTF8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "name"), u);
            if (u.has("token")) tokens.put(str(u, "token"), str(u, "name"));
        }
        for (JsonElement e : data.getAsJsonArray("units")) units.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String dashboardUrl() {
        return baseUrl() + "/dashboard";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.equals("/login.html")) html(ex, form(p.get("user"), p.get("redirect_uri"), p.get("client_id"), null));
            else if (path.equals("/oauth.html")) oauth(ex, p);
            else if (path.equals("/checker.html")) html(ex, "<html><body>OK</body></html>");
            else if (path.startsWith("/api/")) {
                JsonObject o = api(path.substring(5), p);
                if (o == null) send(ex, 404, null, null);
                else send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF8));
            } else if (path.startsWith("/dashboard/")) dashboard(ex, path.substring(11), p);
            else if (path.startsWith("/icons/")) icon(ex, path.substring(7));
            else send(ex, 404, null, null);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        parseForm(new String(ex.getRequestBody().readAllBytes(), UTF8), m);
        return m;
    }

    private static void parseForm(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF8), URLDecoder.decode(v, UTF8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(UTF8));
    }

    private String newHex() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static long num(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    // ---- OAuth pages ----

    private static String form(String user, String redirect, String client, String msg) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + (msg == null ? "" : "<p class=\"error\">" + esc(msg) + "</p>")
                + "<form method=\"post\" action=\"oauth.html\">"
                + "<input type=\"text\" name=\"login\" value=\"" + esc(user) + "\">"
                + "<input type=\"password\" name=\"password\" value=\"\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(redirect) + "\">"
                + "<input type=\"hidden\" name=\"client_id\" value=\"" + esc(client) + "\">"
                + "<input type=\"submit\" value=\"Sign in\"></form></body></html>";
    }

    private void oauth(HttpExchange ex, Map<String, String> p) throws IOException {
        String login = p.getOrDefault("login", ""), redirect = p.get("redirect_uri");
        JsonObject u = users.get(login);
        if (u == null || !str(u, "password").equals(p.get("password"))) {
            html(ex, form(login, redirect, p.get("client_id"), "Invalid user name or password"));
            return;
        }
        if (redirect == null || redirect.isEmpty()) redirect = baseUrl() + "/checker.html";
        String token = newHex();
        tokens.put(token, login);
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                + "access_token=" + token + "&user_name=" + URLEncoder.encode(login, UTF8));
        send(ex, 302, null, null);
    }

    // ---- SDK API ----

    private static JsonObject err(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }

    private JsonObject api(String call, Map<String, String> p) {
        long now = now();
        String sid = p.getOrDefault("sid", "");
        JsonObject o = new JsonObject();
        switch (call) {
            case "token_login": {
                String user = tokens.get(p.getOrDefault("token", ""));
                return user == null ? err(8) : login(user);
            }
            case "hash_login": {
                // An unknown or expired hash is invalid input (4); 8 is kept for tokens.
                Hash h = hashes.get(p.getOrDefault("authHash", ""));
                return h == null || h.expires < now ? err(4) : login(h.user);
            }
            case "create_hash": {
                String user = sessions.get(sid);
                if (user == null) return err(1);
                hashes.values().removeIf(h -> h.expires < now);
                String hash = newHex();
                hashes.put(hash, new Hash(sid, user, now + HASH_TTL));
                o.addProperty("authHash", hash);
                return o;
            }
            case "token_update":
                if (!"delete".equals(p.get("action"))) return err(4);
                tokens.remove(p.getOrDefault("token", ""));
                return o;
            case "logout":
                return sessions.remove(sid) == null ? err(1) : o;
            case "events":
                if (!sessions.containsKey(sid)) return err(1);
                o.addProperty("tm", now);
                return o;
            default:
                return null;
        }
    }

    private JsonObject login(String user) {
        JsonObject u = users.get(user);
        if (u == null) return err(8);
        if (u.has("blocked") && u.get("blocked").getAsBoolean()) return err(7);
        String sid = newHex();
        sessions.put(sid, user);
        JsonObject o = new JsonObject();
        o.addProperty("sid", sid);
        o.addProperty("serverTime", now());
        o.addProperty("userName", user);
        o.addProperty("tzOffset", u.get("tz").getAsInt());
        return o;
    }

    // ---- dashboard ----

    private void dashboard(HttpExchange ex, String sub, Map<String, String> p) throws IOException {
        String sid = p.getOrDefault("sid", ""), user = sessions.get(sid);
        Hash h = hashes.get(p.getOrDefault("hash", ""));
        if (user == null || h == null || !h.sid.equals(sid) || h.expires < now()) {
            send(ex, 403, null, null);
            return;
        }
        JsonObject o;
        if (sub.equals("widget/get")) o = widgetList();
        else if (sub.equals("widget/data")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            o = widgetData(p, users.get(user).get("tz").getAsInt(), host == null ? "127.0.0.1:" + port() : host);
        } else {
            send(ex, 404, null, null);
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF8));
    }

    private JsonObject widgetList() {
        JsonObject ws = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("widgets")) {
            JsonObject w = e.getAsJsonObject().deepCopy();
            String id = w.remove("id").getAsString();
            if (!w.has("filters")) w.add("filters", JsonNull.INSTANCE);
            ws.add(id, w);
        }
        JsonObject d = new JsonObject(), o = new JsonObject();
        d.add("widgets", ws);
        o.add("data", d);
        return o;
    }

    private JsonObject widgetData(Map<String, String> p, int tz, String host) {
        long now = now(), from = num(p.get("from"), 0), to = num(p.get("to"), now);
        String type = p.getOrDefault("type", "");
        JsonObject filters = null;
        try {
            JsonElement f = JsonParser.parseString(p.getOrDefault("filters", ""));
            if (f.isJsonObject()) filters = f.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        Set<Integer> ids = new HashSet<>(units.keySet());
        if (p.get("gid") != null) {
            ids.clear();
            JsonArray g = data.getAsJsonObject("groups").getAsJsonArray(p.get("gid"));
            if (g != null) for (JsonElement e : g) ids.add(e.getAsInt());
        }
        List<Trip> trips = new ArrayList<>();
        for (Trip t : trips(tz, now)) if (t.time >= from && t.time <= to && ids.contains(t.unit)) trips.add(t);
        switch (type) {
            case "mileage":
            case "fuel":
            case "engine_hours":
                return plot(type, title(type, filters), trips, filters, tz);
            case "mileage_fuel": {
                JsonObject o = ok(null);
                o.add("first_chart", chart("Mileage", "mileage", trips, tz));
                o.add("second_chart", chart("Fuel", "fuel", trips, tz));
                return o;
            }
            case "units":
                return unitsTable(ids, tz, host, now);
            case "geo-visits":
                return visits(ids, from, to, tz, now);
            default: {
                JsonObject o = new JsonObject();
                o.addProperty("status", "ERROR");
                return o;
            }
        }
    }

    /** Title of the widget with this server type (and these filters, if one matches). */
    private String title(String type, JsonObject filters) {
        String t = type;
        for (JsonElement e : data.getAsJsonArray("widgets")) {
            JsonObject w = e.getAsJsonObject();
            if (!type.equals(str(w, "server_type"))) continue;
            if (Objects.equals(filters, w.get("filters"))) return str(w, "title");
            if (t.equals(type)) t = str(w, "title");
        }
        return t;
    }

    private static long dayStart(long t, int tz) {
        return Math.floorDiv(t + tz, DAY) * DAY - tz;
    }

    /** Trips of the last "days" days in the user's zone, made from each unit's "trip" parameters; none in the future. */
    private List<Trip> trips(int tz, long now) {
        long today = dayStart(now, tz);
        int days = data.get("days").getAsInt();
        List<Trip> out = new ArrayList<>();
        for (JsonObject u : units.values()) {
            JsonArray a = u.getAsJsonArray("trip");
            if (a == null) continue;
            int id = u.get("id").getAsInt(), perDay = a.get(2).getAsInt(), every = a.get(3).getAsInt();
            int phase = a.get(4).getAsInt(), hour = a.get(5).getAsInt();
            double km = a.get(0).getAsDouble(), l100 = a.get(1).getAsDouble(), kmh = a.get(6).getAsDouble();
            for (int d = 0; d < days; d++) {
                if ((d + phase) % every != 0) continue;
                for (int k = 0; k < perDay; k++) {
                    long t = today - d * DAY + (hour + 3L * k) * 3600 + (id * 7L + d * 13L) % 60 * 60;
                    if (t > now) continue;
                    long dist = Math.round(km * 1000 * (0.5 + 0.1 * ((d * 31 + k * 17 + id * 13) % 11)));
                    out.add(new Trip(id, t, dist, dist * l100 / 100000, Math.round(dist / 1000.0 / kmh * 3600)));
                }
            }
        }
        return out;
    }

    private static double value(String kind, Trip t) {
        return kind.equals("mileage") ? t.dist : kind.equals("fuel") ? t.fuel : t.engineSec;
    }

    /** {rawValue, dataValue, dataType}: metres / litres / seconds. */
    private static JsonObject val(String kind, double v) {
        JsonObject o = new JsonObject();
        long r = Math.round(v);
        o.addProperty("rawValue", r);
        if (kind.equals("mileage")) {
            o.addProperty("dataValue", String.format(Locale.US, "%.1f km", v / 1000));
            o.addProperty("dataType", "DISTANCE");
        } else if (kind.equals("fuel")) {
            o.addProperty("dataValue", String.format(Locale.US, "%.1f l", v));
            o.addProperty("dataType", "FUEL");
        } else {
            o.addProperty("dataValue", String.format(Locale.US, "%d h %02d min", r / 3600, r / 60 % 60));
            o.addProperty("dataType", "DURATION");
        }
        return o;
    }

    private static JsonObject ok(String title) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        if (title != null) o.addProperty("title", title);
        return o;
    }

    private static JsonObject axis(String type, String format) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("format", format);
        return o;
    }

    private static JsonObject plotMeta(String kind) {
        JsonObject m = new JsonObject(), tip = new JsonObject();
        m.add("xaxis", axis("UNIX_TIME", "dd.MM"));
        m.add("yaxis", kind.equals("engine_hours") ? axis("DURATION", "HH:mm") : axis("NUMBER", "%d"));
        tip.addProperty("format", "%s: %s");
        m.add("tooltip", tip);
        return m;
    }

    /** One point per day (in the user's zone) that has trips: {time:{rawValue,dataValue}, data:{...}}. */
    private static JsonArray points(String kind, List<Trip> trips, int tz) {
        TreeMap<Long, Double> days = new TreeMap<>();
        for (Trip t : trips) days.merge(dayStart(t.time, tz), value(kind, t), Double::sum);
        SimpleDateFormat f = new SimpleDateFormat("dd.MM", Locale.US);
        f.setTimeZone(new SimpleTimeZone(tz * 1000, "User"));
        JsonArray a = new JsonArray();
        for (Map.Entry<Long, Double> e : days.entrySet()) {
            JsonObject pt = new JsonObject(), time = new JsonObject();
            time.addProperty("rawValue", e.getKey());
            time.addProperty("dataValue", f.format(new Date(e.getKey() * 1000)));
            pt.add("time", time);
            pt.add("data", val(kind, e.getValue()));
            a.add(pt);
        }
        return a;
    }

    /** Per unit with trips: total and per-day points; filters.max_min keeps the top/bottom "count" (default 5). */
    private JsonObject plot(String kind, String title, List<Trip> trips, JsonObject filters, int tz) {
        Map<Integer, List<Trip>> per = new TreeMap<>();
        for (Trip t : trips) per.computeIfAbsent(t.unit, k -> new ArrayList<>()).add(t);
        Map<Integer, Double> total = new HashMap<>();
        per.forEach((id, l) -> total.put(id, l.stream().mapToDouble(t -> value(kind, t)).sum()));
        List<Integer> order = new ArrayList<>(per.keySet());
        JsonObject mm = filters != null && filters.has("max_min") ? filters.getAsJsonObject("max_min") : null;
        if (mm != null) {
            boolean max = !mm.has("is_max") || mm.get("is_max").getAsBoolean();
            order.sort(Comparator.comparingDouble(total::get));
            if (max) Collections.reverse(order);
            int n = mm.has("count") ? mm.get("count").getAsInt() : 5;
            if (order.size() > n) order = order.subList(0, n);
        }
        JsonObject d = new JsonObject();
        for (int id : order) {
            JsonObject u = new JsonObject();
            u.addProperty("nm", str(units.get(id), "name"));
            u.add("total", val(kind, total.get(id)));
            u.add("data", points(kind, per.get(id), tz));
            d.add(String.valueOf(id), u);
        }
        JsonObject o = ok(title);
        o.add("metainfo", plotMeta(kind));
        o.add("data", d);
        return o;
    }

    private static JsonObject chart(String title, String kind, List<Trip> trips, int tz) {
        JsonObject c = new JsonObject();
        c.addProperty("title", title);
        c.add("metainfo", plotMeta(kind));
        c.add("data", points(kind, trips, tz));
        return c;
    }

    private static JsonObject tableOk(String title, boolean refreshable, JsonArray rows) {
        JsonObject o = ok(title), m = new JsonObject(), d = new JsonObject();
        m.addProperty("refreshable", refreshable);
        m.addProperty("hideable", true);
        o.add("metainfo", m);
        d.add("rows", rows);
        o.add("data", d);
        return o;
    }

    private static JsonObject row(String... typeValue) {
        JsonArray cells = new JsonArray();
        for (int i = 0; i < typeValue.length; i += 2) {
            JsonObject c = new JsonObject();
            c.addProperty("dataType", typeValue[i]);
            c.addProperty("dataValue", typeValue[i + 1]);
            cells.add(c);
        }
        JsonObject r = new JsonObject();
        r.add("rowValue", cells);
        return r;
    }

    private JsonObject unitsTable(Set<Integer> ids, int tz, String host, long now) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        f.setTimeZone(new SimpleTimeZone(tz * 1000, "User"));
        JsonArray rows = new JsonArray();
        for (JsonObject u : units.values()) {
            int id = u.get("id").getAsInt();
            if (!ids.contains(id)) continue;
            rows.add(row("NAME", str(u, "name"), "ADDRESS", str(u, "address"), "IS_ONLINE", str(u, "online"),
                    "UNIX_TIME", f.format(new Date((now - u.get("ago").getAsLong() * 60) * 1000)),
                    "SPEED", u.get("speed").getAsInt() + " km/h", "IMAGE", "http://" + host + "/icons/" + id + ".png"));
        }
        return tableOk("Units", true, rows); // live positions: refresh does not depend on the interval
    }

    private JsonObject visits(Set<Integer> ids, long from, long to, int tz, long now) {
        long today = dayStart(now, tz);
        Map<String, Integer> count = new HashMap<>();
        for (JsonElement e : data.getAsJsonArray("visits")) {
            JsonArray v = e.getAsJsonArray();
            long t = today - v.get(2).getAsLong() * DAY + v.get(3).getAsLong() * 3600;
            if (t >= from && t <= to && t <= now && ids.contains(v.get(1).getAsInt())) count.merge(v.get(0).getAsString(), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> l = new ArrayList<>(count.entrySet());
        l.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        JsonArray rows = new JsonArray();
        for (Map.Entry<String, Integer> e : l) rows.add(row("NAME", e.getKey(), "COUNT", String.valueOf(e.getValue())));
        return tableOk("Visited geofences", false, rows);
    }

    // ---- icons ----

    private void icon(HttpExchange ex, String name) throws IOException {
        JsonObject u = name.endsWith(".png") ? units.get((int) num(name.substring(0, name.length() - 4), -1)) : null;
        if (u == null) {
            send(ex, 404, null, null);
            return;
        }
        BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.decode(str(u, "color")));
        g.fillOval(1, 1, 22, 22);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        send(ex, 200, "image/png", bo.toByteArray());
    }
}
