/*
 * Stand-in for the app's API server, which can't be had: a small working replacement on the JDK's HTTP server.
 * It keeps its data for real (a JSON file), computes every reply from it, and speaks the app's protocol:
 * GET/DELETE take plain query parameters; POST/PUT/PATCH a form field "message" encrypted with JfCrypter
 * (keys md5(X-DID) and the app's API key); every reply is {status, info, data}, encrypted the same way.
 * SMS codes are a sign-in service: the server makes the code and prints it to its log.
 * Start: java cashier.server.Server PORT DATA_FILE
 */
package cashier.server;

import JfCrypter.JfCrypter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class Server {
    static final String API_KEY = "YOUR_API_KEY";
    /** ApiClient2's key, for the paths under /pos */
    static final String POS_KEY = "YOUR_ENCRYPTION_KEY";
    static final String[] TABLES = {"shops", "users", "commodities", "member_pockets", "bills", "bill_performances",
        "integral_gifts", "accounts", "devices", "codes", "reports", "messages"};
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final File file;
    JsonObject data;
    private HttpServer http;
    private final SecureRandom random = new SecureRandom();

    public Server(File file) throws IOException {
        this.file = file;
        data = file.exists() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject() : new JsonObject();
        for (String t : TABLES) if (!data.has(t)) data.add(t, new JsonObject());
        if (!data.has("seq")) data.addProperty("seq", 1000);
    }

    public static void main(String[] args) throws IOException {
        Server s = new Server(new File(args.length > 1 ? args[1] : "server-data.json"));
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        log("listening on 127.0.0.1:" + http.getAddress().getPort());
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static void log(String s) {
        System.out.println("[server] " + s);
        System.out.flush();
    }

    // ---------------------------------------------------------------- transport

    /** One request as the handlers see it. */
    static class Call {
        String method, path, did, acid;
        boolean pos;
        int sid;
        JsonObject in = new JsonObject();
    }

    static class Refused extends Exception {
        Refused(String info) { super(info); }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        // the hosts the setting points here too, and the invite SMS's page
        if (UploadRoutes.serve(this, ex) || MapRoutes.serve(this, ex) || ShopRoutes.serve(this, ex)) return;
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/report/")) {
            send(ex, report(path.substring(8), body));
            return;
        }
        Call c = new Call();
        c.method = ex.getRequestMethod();
        c.did = header(ex, "X-DID");
        c.acid = header(ex, "X-ACID");
        try { c.sid = Integer.parseInt(header(ex, "X-SID")); } catch (NumberFormatException e) { c.sid = 0; }
        c.pos = path.startsWith("/pos/");
        c.path = path.replaceFirst("^/(pos/)?v[0-9.]+/", "");
        String key = JfCrypter.md5(c.did), apiKey = c.pos ? POS_KEY : API_KEY;
        form(ex.getRequestURI().getRawQuery(), c.in);
        JsonObject form = new JsonObject();
        form(body, form);
        if (form.has("message")) {
            String text = JfCrypter.decrypt(key, apiKey, form.get("message").getAsString());
            try {
                JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e -> c.in.add(e.getKey(), e.getValue()));
            } catch (Exception e) {
                reply(ex, key, apiKey, false, "数据格式错误", JsonNull.INSTANCE);
                return;
            }
        }
        log(c.method + " " + c.path + " " + c.in);
        JsonElement out;
        try {
            out = route(c);
        } catch (Refused r) {
            reply(ex, key, apiKey, false, r.getMessage(), JsonNull.INSTANCE);
            return;
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        save();
        reply(ex, key, apiKey, true, "ok", out);
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static void form(String text, JsonObject into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            into.addProperty(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private void reply(HttpExchange ex, String key, String apiKey, boolean status, String info, JsonElement out) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("info", info);
        r.add("data", out);
        if (!status) log("refused: " + info);
        ex.getResponseHeaders().add("X-Ip", "127.0.0.1");
        ex.getResponseHeaders().add("X-Duration", "1");
        send(ex, JfCrypter.encrypt(key, apiKey, GSON.toJson(r)));
    }

    private static void send(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    void save() throws IOException {
        Files.writeString(file.toPath(), GSON.toJson(data));
    }

    // ---------------------------------------------------------------- data

    public JsonObject table(String name) {
        if (!data.has(name)) data.add(name, new JsonObject());
        return data.getAsJsonObject(name);
    }

    int nextId() {
        int id = data.get("seq").getAsInt() + 1;
        data.addProperty("seq", id);
        return id;
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static long time(String iso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Stores a row under its id, stamping update_at. */
    public JsonObject put(String table, String id, JsonObject row) {
        row.addProperty("update_at", iso(new Date()));
        if (!row.has("delete_at")) row.add("delete_at", JsonNull.INSTANCE);
        table(table).add(id, row);
        return row;
    }

    /** The "at" cursor the app sends: epoch seconds or milliseconds, or an ISO date. */
    static long since(JsonObject in) {
        String at = str(in, "at");
        if (at.isEmpty()) return 0;
        try {
            long n = (long) Double.parseDouble(at);
            return n < 100_000_000_000L ? n * 1000 : n;
        } catch (NumberFormatException e) {
            return time(at);
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String k) {
        try { return (int) Double.parseDouble(str(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    /** The caller's account: the X-ACID header, else the account the device is signed in to. */
    JsonObject account(Call c) throws Refused {
        JsonObject d = table("devices").getAsJsonObject(c.did);
        if (c.acid.isEmpty() && d != null) c.acid = str(d, "open_aid");
        JsonObject a = c.acid.isEmpty() ? null : table("accounts").getAsJsonObject(c.acid);
        if (a == null) throw new Refused("账号已退出");
        return a;
    }

    /** The account's user row in a shop, or null. */
    JsonObject member(String acid, int sid) {
        for (Map.Entry<String, JsonElement> e : table("users").entrySet()) {
            JsonObject u = e.getValue().getAsJsonObject();
            if (acid.equals(str(u, "open_aid")) && num(u, "sid") == sid && str(u, "delete_at").isEmpty()) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- endpoints

    JsonElement route(Call c) throws Refused {
        String m = c.method, p = c.path;
        if (m.equals("PUT") && p.equals("device")) return device(c);
        if (m.equals("POST") && p.equals("phone")) return sendCode(c);
        if (m.equals("PATCH") && p.equals("phone")) return verifyCode(c);
        if (m.equals("POST") && p.equals("shop")) return addShop(c);
        if (m.equals("PUT") && p.equals("shop")) return editShop(c);
        if (m.equals("DELETE") && p.equals("shop")) return deleteShop(c);
        if (m.equals("GET") && p.equals("sync/shops")) return syncShops(c);
        if (m.equals("GET") && p.equals("sync/shop")) return syncShop(c);
        if (m.equals("GET") && p.startsWith("sync/")) return syncRows(c, p.substring(5));
        if (m.equals("GET") && p.startsWith("user/")) return user(p.substring(5));
        if (m.equals("PATCH") && p.equals("user")) return join(c);
        for (Routes r : areas) {
            JsonElement out = r.route(this, c);
            if (out != null) return out;
        }
        return null;
    }

    /** The endpoints of one area of the app, each in its own file beside this one. */
    interface Routes {
        /** The reply's data, or null when the call is not this area's. */
        JsonElement route(Server s, Call c) throws Refused;
    }

    /** The areas' endpoints, tried in turn after the ones above. */
    final Routes[] areas = {
        new ManageRoutes(),
        new BillRoutes(),
        new FundRoutes(),
        new ShopRoutes(),
        new AnalysisRoutes(),
        new MallRoutes(),
        new PluginRoutes(),
        new UploadRoutes(),
        new PartnerRoutes(),
        new CheckRoutes(),
        new DataRoutes(),
        new ApplymentRoutes(),
    };

    JsonElement device(Call c) {
        JsonObject d = c.in.deepCopy();
        JsonObject old = table("devices").getAsJsonObject(c.did);
        String acid = old == null ? "" : str(old, "open_aid");
        d.addProperty("open_aid", acid);
        table("devices").add(c.did, d);
        JsonObject out = new JsonObject();
        JsonObject a = acid.isEmpty() ? null : table("accounts").getAsJsonObject(acid);
        out.addProperty("open_aid", a == null ? "" : acid);
        out.addProperty("phone_number", a == null ? "" : str(a, "phone_number"));
        out.add("update", UploadRoutes.release(this)); // the app update offer, when one is published
        return out;
    }

    JsonElement sendCode(Call c) throws Refused {
        String pn = str(c.in, "phone_number"), action = str(c.in, "action");
        if (!pn.matches("1[3-9]\\d{9}")) throw new Refused("手机号格式错误！");
        if (action.equals("logout")) { // the app relaunches as soon as this succeeds: the device is signed out here
            if (!pn.equals(str(account(c), "phone_number"))) throw new Refused("手机号与账号不符");
            JsonObject d = table("devices").getAsJsonObject(c.did);
            if (d != null) d.addProperty("open_aid", "");
            log("device " + c.did + " signed out of " + pn);
            return new JsonObject();
        }
        if (action.equals("login") && accountOf(pn).isEmpty()) throw new Refused("该手机号未注册，请先注册新账号");
        String code = String.format("%04d", random.nextInt(10000));
        JsonObject row = new JsonObject();
        row.addProperty("code", code);
        row.addProperty("action", action);
        table("codes").add(pn, row);
        log("SMS code for " + pn + " (" + action + "): " + code);
        return new JsonObject();
    }

    JsonElement verifyCode(Call c) throws Refused {
        String pn = str(c.in, "phone_number"), action = str(c.in, "action");
        JsonObject sent = table("codes").getAsJsonObject(pn);
        if (sent == null || !str(sent, "code").equals(str(c.in, "code")) || !str(sent, "action").equals(action))
            throw new Refused("验证码错误！");
        table("codes").remove(pn);
        JsonObject out = new JsonObject();
        String acid;
        switch (action) {
            case "reset_phone_number":
                account(c).addProperty("phone_number", pn);
                acid = c.acid;
                break;
            case "reg": // binds the phone to the account the device is signed in to
                try {
                    JsonObject a = account(c);
                    if (str(a, "phone_number").isEmpty()) {
                        a.addProperty("phone_number", pn);
                        acid = c.acid;
                        break;
                    }
                } catch (Refused signedInNowhere) {
                    // a new account, as at login
                }
            default: // login
                acid = accountOf(pn);
                if (acid.isEmpty()) {
                    acid = JfCrypter.md5(pn + System.nanoTime());
                    JsonObject a = new JsonObject();
                    a.addProperty("phone_number", pn);
                    table("accounts").add(acid, a);
                }
        }
        JsonObject d = table("devices").getAsJsonObject(c.did);
        if (d == null) table("devices").add(c.did, d = new JsonObject());
        d.addProperty("open_aid", acid);
        out.addProperty("open_aid", acid);
        return out;
    }

    String accountOf(String pn) {
        for (Map.Entry<String, JsonElement> e : table("accounts").entrySet())
            if (pn.equals(str(e.getValue().getAsJsonObject(), "phone_number"))) return e.getKey();
        return "";
    }

    /** Registers a shop; a device that is signed in to no account gets a new account (its phone is bound later). */
    JsonElement addShop(Call c) throws Refused {
        JsonObject d = table("devices").getAsJsonObject(c.did);
        if (c.acid.isEmpty() && (d == null || str(d, "open_aid").isEmpty())) {
            c.acid = JfCrypter.md5(c.did + System.nanoTime());
            JsonObject na = new JsonObject();
            na.addProperty("phone_number", "");
            table("accounts").add(c.acid, na);
            if (d == null) table("devices").add(c.did, d = new JsonObject());
            d.addProperty("open_aid", c.acid);
        }
        JsonObject a = account(c);
        String name = str(c.in, "shop_name").trim();
        if (name.isEmpty()) throw new Refused("请输入门店名称");
        int sid = nextId(), uid = nextId();
        JsonObject shop = new JsonObject();
        shop.addProperty("sid", sid);
        shop.addProperty("shop_name", name);
        for (String k : new String[]{"tel", "province", "city", "district", "coordinate", "addr", "icon"})
            shop.addProperty(k, str(c.in, k));
        shop.addProperty("device_id", c.did);
        shop.addProperty("expiration", iso(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
        JsonElement types = c.in.has("business_types") ? c.in.get("business_types") : c.in.get("businessTypes");
        shop.addProperty("business_types", types == null ? "[]" : types.isJsonPrimitive() ? types.getAsString() : types.toString());
        for (String k : new String[]{"menu", "menu_index", "plugin", "plugin_index"}) shop.addProperty(k, "[]");
        shop.addProperty("album", "[]");
        shop.addProperty("open_sid", "");
        put("shops", "" + sid, shop);
        JsonObject user = new JsonObject();
        user.addProperty("uid", uid);
        user.addProperty("sid", sid);
        user.addProperty("role", 1);
        user.addProperty("sex", 0);
        user.addProperty("privilege_data", 0);
        user.addProperty("real_name", "店长");
        user.addProperty("phone_number", str(a, "phone_number"));
        user.addProperty("open_aid", c.acid);
        user.addProperty("device_id", c.did);
        user.addProperty("arrears", 0);
        user.addProperty("integral", 0);
        put("users", "" + uid, user);
        JsonObject out = new JsonObject();
        out.addProperty("sid", sid);
        out.addProperty("uid", uid);
        return out;
    }

    JsonElement editShop(Call c) throws Refused {
        int sid = num(c.in, "sid");
        JsonObject u = member(account(c) == null ? "" : c.acid, sid);
        JsonObject shop = table("shops").getAsJsonObject("" + sid);
        if (shop == null || u == null || num(u, "role") != 1) throw new Refused("没有权限");
        JsonElement plugins = c.in.get("plugin"); // switching a plugin on needs cloud storage that has not expired
        if (plugins != null && time(str(shop, "expiration")) < System.currentTimeMillis())
            for (JsonElement k : plugins.isJsonArray() ? plugins.getAsJsonArray() : JsonParser.parseString(plugins.getAsString()).getAsJsonArray())
                if (!str(shop, "plugin").contains(k.toString())) throw new Refused("此功能需要云存储，本店云存储已到期");
        for (Map.Entry<String, JsonElement> e : c.in.entrySet()) {
            String k = e.getKey();
            if (k.equals("sid") || k.equals("role") || k.equals("expiration")) continue;
            JsonElement v = e.getValue();
            if (v.isJsonArray() || v.isJsonObject()) shop.addProperty(k, v.toString()); else shop.add(k, v);
        }
        put("shops", "" + sid, shop);
        return new JsonObject();
    }

    /** Deletes an expired shop of the caller's own (the boss's): sync/shops lists it no more. */
    JsonElement deleteShop(Call c) throws Refused {
        int sid = num(c.in, "sid");
        JsonObject u = member(account(c) == null ? "" : c.acid, sid);
        JsonObject shop = table("shops").getAsJsonObject("" + sid);
        if (shop == null || !str(shop, "delete_at").isEmpty() || u == null || num(u, "role") != 1) throw new Refused("没有权限");
        if (time(str(shop, "expiration")) > System.currentTimeMillis()) throw new Refused("门店未到期，不能删除");
        shop.addProperty("delete_at", iso(new Date()));
        put("shops", "" + sid, shop);
        return new JsonObject();
    }

    JsonElement syncShops(Call c) throws Refused {
        JsonArray out = new JsonArray();
        try {
            account(c);
        } catch (Refused r) {
            return out; // signed in nowhere: no shops
        }
        // every shop of the account: the app drops the local shops that the reply leaves out
        for (Map.Entry<String, JsonElement> e : table("shops").entrySet()) {
            JsonObject shop = e.getValue().getAsJsonObject();
            JsonObject u = member(c.acid, num(shop, "sid"));
            if (u == null || !str(shop, "delete_at").isEmpty()) continue;
            JsonObject row = shop.deepCopy();
            row.addProperty("role", num(u, "role"));
            row.addProperty("device_id", c.did); // the app keeps each device's shops under its own id
            out.add(row);
        }
        return out;
    }

    JsonElement syncShop(Call c) throws Refused {
        int sid = num(c.in, "sid") == 0 ? c.sid : num(c.in, "sid");
        JsonObject shop = table("shops").getAsJsonObject("" + sid);
        if (shop == null || member(account(c) == null ? "" : c.acid, sid) == null) throw new Refused("门店不存在");
        JsonObject out = shop.deepCopy();
        if (!out.has("reservations")) out.add("reservations", new JsonArray());
        if (!out.has("ads")) out.add("ads", ShopRoutes.rows(this, "ads")); // the cards the operator publishes
        return out;
    }

    JsonElement syncRows(Call c, String table) throws Refused {
        if (!data.has(table) || table.equals("accounts") || table.equals("devices") || table.equals("codes")) return null;
        int sid = num(c.in, "sid");
        if (member(account(c) == null ? "" : c.acid, sid) == null) throw new Refused("门店不存在");
        long at = since(c.in);
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : table(table).entrySet()) {
            JsonObject row = e.getValue().getAsJsonObject();
            if (num(row, "sid") == sid && time(str(row, "update_at")) > at) out.add(row);
        }
        return out;
    }

    JsonElement user(String uid) throws Refused {
        JsonObject u = table("users").getAsJsonObject(uid);
        if (u == null) throw new Refused("用户不存在");
        JsonObject out = new JsonObject();
        out.addProperty("unionid", str(u, "unionid"));
        return out;
    }

    JsonElement join(Call c) throws Refused {
        return ShopRoutes.join(this, c);
    }

    /** The report channel of JfCrypter.report: keeps every payload; answers message pulls from its messages. */
    synchronized String report(String tag, String payload) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("tag", tag);
        r.addProperty("payload", payload);
        r.addProperty("at", iso(new Date()));
        table("reports").add("" + nextId(), r);
        save();
        if (tag.equals("AppMsgFetch")) {
            String[] f = payload.split(",", -1);
            int last = f.length > 1 && f[1].matches("\\d+") ? Integer.parseInt(f[1]) : 0; // first pull: no position
            Map<Integer, JsonObject> next = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : table("messages").entrySet())
                if (Integer.parseInt(e.getKey()) > last) next.put(Integer.parseInt(e.getKey()), e.getValue().getAsJsonObject());
            Integer id = next.keySet().stream().min(Integer::compare).orElse(null);
            if (id == null) return "";
            JsonObject m = next.get(id);
            return String.join(",", "" + id, str(m, "title"), str(m, "category"), str(m, "content"), str(m, "url"),
                str(m, "create_at"), str(m, "expire_at"), "0");
        }
        return "ok";
    }
}
