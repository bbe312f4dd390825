/*
 * The shop area's endpoints of the server stand-in: joining a shop by invite code, message groups,
 * guide videos, welfare offers, supplies (Taobao coupon items), cloud-storage trade (payments answer unpaid).
 * Also the page the invite SMS links to (/url/cashier_bind), which shows the invite's 口令 for the invitee to copy.
 * Every reply is computed from the stored tables. Operator content (msg_types, videos, welfare, ec_categories,
 * ec_items, trade_packages, trade_supports, coupons) is published into the data file by the operator.
 */
package cashier.server;

import JfCrypter.JfCrypter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static cashier.server.Server.iso;
import static cashier.server.Server.num;
import static cashier.server.Server.str;

class ShopRoutes implements Server.Routes {
    /** The app's package name: with the day, the key of its invite codes (InviteUtils.buildInviteMessage). */
    static final String APP_PACKAGE = "com.dortabex.cashier";
    /** How many days an invite code stays good. */
    static final int INVITE_DAYS = 3;

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        switch (c.method + " " + c.path) {
            case "GET msg/types": return rows(s, "msg_types");
            case "GET video": return rows(s, "videos");
            case "GET welfare/list": return welfareList(s, c);
            case "GET welfare/status": return welfareStatus(s, c);
            case "PUT welfare": return joinWelfare(s, c);
            case "GET ec/categories": return rows(s, "ec_categories");
            case "GET ec/items": return ecItems(s, c);
            case "GET trade": return trade(s, c);
            case "POST trade":
            case "POST trade/wx": return order(s, c);
            default: return null;
        }
    }

    /** The rows of an operator table, in the order of their ids. */
    static JsonArray rows(Server s, String table) {
        List<Map.Entry<String, JsonElement>> list = new ArrayList<>(s.table(table).entrySet());
        list.sort((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())));
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : list)
            if (str(e.getValue().getAsJsonObject(), "delete_at").isEmpty()) out.add(e.getValue());
        return out;
    }

    // ---------------------------------------------------------------- invite

    /**
     * GET /url/cashier_bind?key=K, the link of the invite SMS (InviteUtils.buildInviteMessage): a plain HTML page
     * showing the 口令 ￥K￥ for the invitee to copy; the app reads it from the clipboard when it starts.
     */
    static boolean serve(Server s, HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/url/cashier_bind")) return false;
        String key = "", q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) // the app writes the key unencoded: a + in it is a +
            if (pair.startsWith("key=")) key = URLDecoder.decode(pair.substring(4).replace("+", "%2B"), StandardCharsets.UTF_8);
        Server.log("GET url/cashier_bind key=" + key);
        if (key.isEmpty()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return true;
        }
        String code = key.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        byte[] page = ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>收银员邀请</title></head><body>\n"
            + "<p>复制下面的口令，打开收银App，按提示接受邀请：</p>\n<p>￥" + code + "￥</p>\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, page.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(page);
        }
        return true;
    }

    /**
     * PATCH user {code}: the code is the uid of a cashier the boss added, encrypted by the boss's app with the
     * app's package and the day (yyyyMMddMMdd). A code of the last INVITE_DAYS days binds that cashier, while
     * nobody is bound to it yet, to the caller's account and device; a device signed in nowhere gets an account.
     */
    static JsonElement join(Server s, Server.Call c) throws Server.Refused {
        String code = str(c.in, "code");
        JsonObject u = null;
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMddMMdd");
        for (int i = 0; i < INVITE_DAYS && u == null; i++) {
            String uid = JfCrypter.decrypt(JfCrypter.md5(APP_PACKAGE), day.format(new Date(System.currentTimeMillis() - i * 86_400_000L)), code);
            if (uid.matches("\\d+")) u = s.table("users").getAsJsonObject(uid);
        }
        if (u == null || !str(u, "delete_at").isEmpty() || num(u, "role") != 4) throw new Server.Refused("邀请码无效");
        if (!str(u, "device_id").isEmpty()) throw new Server.Refused("该邀请已被接受");
        JsonObject d = s.table("devices").getAsJsonObject(c.did);
        if (c.acid.isEmpty() && (d == null || str(d, "open_aid").isEmpty())) {
            c.acid = JfCrypter.md5(c.did + System.nanoTime());
            JsonObject a = new JsonObject();
            a.addProperty("phone_number", "");
            s.table("accounts").add(c.acid, a);
            if (d == null) s.table("devices").add(c.did, d = new JsonObject());
            d.addProperty("open_aid", c.acid);
        }
        s.account(c);
        int sid = num(u, "sid");
        if (s.member(c.acid, sid) != null) throw new Server.Refused("你已是该门店的成员");
        u.addProperty("open_aid", c.acid);
        u.addProperty("device_id", c.did);
        s.put("users", str(u, "uid"), u);
        JsonObject out = new JsonObject();
        out.addProperty("sid", sid);
        out.addProperty("uid", num(u, "uid"));
        return out;
    }

    // ---------------------------------------------------------------- welfare

    /** The offers, each with "join": whether the shop has applied for it. */
    static JsonElement welfareList(Server s, Server.Call c) throws Server.Refused {
        int sid = num(c.in, "sid");
        s.account(c);
        if (s.member(c.acid, sid) == null) throw new Server.Refused("门店不存在");
        JsonArray out = new JsonArray();
        for (JsonElement e : rows(s, "welfare")) {
            JsonObject w = e.getAsJsonObject().deepCopy();
            w.addProperty("join", s.table("welfare_joins").has(sid + ":" + str(w, "key")));
            w.remove("conditions");
            out.add(w);
        }
        return out;
    }

    /** The offer's conditions ("conditions": codes) and whether the user's shop meets each. */
    static JsonArray conditions(Server s, JsonObject user, String key) throws Server.Refused {
        JsonObject w = null;
        for (JsonElement e : rows(s, "welfare")) if (key.equals(str(e.getAsJsonObject(), "key"))) w = e.getAsJsonObject();
        if (w == null) throw new Server.Refused("福利不存在");
        JsonObject shop = s.table("shops").getAsJsonObject("" + num(user, "sid"));
        JsonObject account = s.table("accounts").getAsJsonObject(str(user, "open_aid"));
        JsonArray out = new JsonArray();
        if (w.has("conditions")) for (JsonElement e : w.getAsJsonArray("conditions")) {
            JsonObject r = new JsonObject();
            switch (e.getAsString()) {
                case "phone":
                    r.addProperty("name", "绑定手机号");
                    r.addProperty("status", account != null && !str(account, "phone_number").isEmpty());
                    break;
                case "shop_info":
                    r.addProperty("name", "完善门店电话和地址");
                    r.addProperty("status", !str(shop, "tel").isEmpty() && !str(shop, "addr").isEmpty());
                    break;
                case "cloud_storage":
                    r.addProperty("name", "开通云存储");
                    r.addProperty("status", Server.time(str(shop, "expiration")) > System.currentTimeMillis());
                    break;
                default:
                    r.addProperty("name", e.getAsString());
                    r.addProperty("status", false);
            }
            out.add(r);
        }
        return out;
    }

    /** The user the app names by uid, when it is the caller's own row. */
    static JsonObject caller(Server s, Server.Call c) throws Server.Refused {
        s.account(c);
        JsonObject u = s.table("users").getAsJsonObject(str(c.in, "uid"));
        if (u == null || !c.acid.equals(str(u, "open_aid"))) throw new Server.Refused("用户不存在");
        return u;
    }

    static JsonElement welfareStatus(Server s, Server.Call c) throws Server.Refused {
        return conditions(s, caller(s, c), str(c.in, "key"));
    }

    static JsonElement joinWelfare(Server s, Server.Call c) throws Server.Refused {
        JsonObject u = caller(s, c);
        String key = str(c.in, "key");
        for (JsonElement e : conditions(s, u, key))
            if (!e.getAsJsonObject().get("status").getAsBoolean()) throw new Server.Refused("未满足参与条件：" + str(e.getAsJsonObject(), "name"));
        JsonObject j = new JsonObject();
        j.addProperty("sid", num(u, "sid"));
        j.addProperty("uid", num(u, "uid"));
        j.addProperty("key", key);
        j.addProperty("create_at", iso(new Date()));
        s.table("welfare_joins").add(num(u, "sid") + ":" + key, j);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- supplies

    /** The coupon items of a category (cid), whose coupons have not run out or expired. */
    static JsonElement ecItems(Server s, Server.Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows(s, "ec_items")) {
            JsonObject i = e.getAsJsonObject();
            String end = str(i, "coupon_end_time");
            if (str(i, "cid").equals(str(c.in, "cid")) && num(i, "coupon_remain_count") > 0
                && (end.isEmpty() || Server.time(end) == 0 || Server.time(end) > System.currentTimeMillis())) out.add(i);
        }
        return out;
    }

    // ---------------------------------------------------------------- cloud storage

    static JsonObject shopOf(Server s, Server.Call c) throws Server.Refused {
        int sid = num(c.in, "sid");
        s.account(c);
        JsonObject shop = s.table("shops").getAsJsonObject("" + sid);
        if (shop == null || s.member(c.acid, sid) == null) throw new Server.Refused("门店不存在");
        return shop;
    }

    /** The shop's cloud-storage state: vip while its expiration lies ahead; packages, supports, its coupons. */
    static JsonElement trade(Server s, Server.Call c) throws Server.Refused {
        JsonObject shop = shopOf(s, c);
        long exp = Server.time(str(shop, "expiration"));
        boolean vip = exp > System.currentTimeMillis();
        JsonObject out = new JsonObject();
        out.addProperty("is_vip", vip);
        out.addProperty("tip", vip ? "云存储有效期至" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(exp)) : "云存储已过期，续费后恢复数据同步");
        JsonArray packages = rows(s, "trade_packages");
        out.add("packages", packages);
        out.addProperty("price", packages.size() == 0 ? 0 : packages.get(0).getAsJsonObject().get("price").getAsDouble());
        out.add("supports", rows(s, "trade_supports"));
        JsonArray coupons = new JsonArray();
        for (JsonElement e : rows(s, "coupons")) {
            JsonObject cp = e.getAsJsonObject();
            if (num(cp, "sid") == num(shop, "sid") && !cp.has("used_by")) coupons.add(cp);
        }
        out.add("coupons", coupons);
        return out;
    }

    /**
     * POST trade/wx {sid, pid, cid} (POST trade {sid}: the first package): an order at the package's price less the
     * coupon, kept unpaid; the reply is the WeChat Pay request the app hands to WeChat. Payment is billing, which
     * this stand-in does not do: the order stays NOTPAY and the expiry does not move.
     */
    static JsonElement order(Server s, Server.Call c) throws Server.Refused {
        JsonObject shop = shopOf(s, c);
        JsonArray packages = rows(s, "trade_packages");
        JsonObject pkg = null;
        for (JsonElement e : packages)
            if (c.path.equals("trade") ? pkg == null : num(e.getAsJsonObject(), "pid") == num(c.in, "pid")) pkg = e.getAsJsonObject();
        if (pkg == null) throw new Server.Refused("套餐不存在");
        double price = pkg.get("price").getAsDouble();
        int cid = num(c.in, "cid");
        if (cid != 0) {
            JsonObject cp = s.table("coupons").getAsJsonObject("" + cid);
            if (cp == null || num(cp, "sid") != num(shop, "sid") || cp.has("used_by")) throw new Server.Refused("优惠券不可用");
            price = price * num(cp, "discount") / 10.0;
        }
        int tid = s.nextId();
        JsonObject t = new JsonObject();
        t.addProperty("tid", tid);
        t.addProperty("sid", num(shop, "sid"));
        t.addProperty("pid", num(pkg, "pid"));
        t.addProperty("cid", cid);
        t.addProperty("total_fee", Math.round(price * 100));
        t.addProperty("status", "NOTPAY");
        t.addProperty("create_at", iso(new Date()));
        s.put("trades", "" + tid, t);
        JsonObject pay = new JsonObject();
        pay.addProperty("appid", "YOUR_WECHAT_APP_ID");
        pay.addProperty("partnerid", "stand-in");
        pay.addProperty("prepayid", "wx" + tid);
        pay.addProperty("package", "Sign=WXPay");
        pay.addProperty("noncestr", JfCrypter.md5("" + System.nanoTime()).substring(0, 16));
        pay.addProperty("timestamp", "" + System.currentTimeMillis() / 1000);
        pay.addProperty("sign", JfCrypter.md5("wx" + tid + t.get("total_fee")).toUpperCase());
        return pay;
    }
}
