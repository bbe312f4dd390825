/*
 * The marketing plugins' endpoints of the server stand-in: plugin descriptions, red-pack group
 * campaigns, WeChat mass messages, integral gifts, distribution settings, the plugins' status counters and
 * the shop alliance. Every reply is computed from the stored tables; payments (the alliance deposit) are
 * answered with a prepay order that stays unpaid.
 */
package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

class PluginRoutes implements Server.Routes {
    /** The plugins the server offers: key, title, the line the app shows under a closed plugin. */
    static final String[][] PLUGINS = {
        {"shop_alliance", "霸王卡", "周边商户联合发卡，互相引流"},
        {"distribution", "会员三级分销", "会员推荐会员，三级返佣自动到账"},
        {"red_pack_group", "红包拼团拓客", "顾客拼团购买套餐，分享得红包"},
        {"customer_service_agent", "客服微信二维码", "顾客扫码添加店家客服微信"},
        {"wx_mass_msg", "群发微信消息", "每月4次，群发消息给订阅的会员"},
        {"dc_recharge", "会员自主充值", "会员在微信中给储值卡充值"},
        {"integral", "积分商城", "会员用积分兑换礼品"},
    };
    static final int MASS_MSG_QUOTA = 4;

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        String m = c.method, p = c.path;
        if (m.equals("GET") && p.equals("plugin/description")) return descriptions(s);
        if (p.startsWith("analysis/status/")) return m.equals("GET") ? status(s, c, p.substring(16)) : null;
        if (p.equals("plugin/red_pack_group")) return redPackGroup(s, c);
        if (p.equals("wxMassMsg")) return massMessages(s, c);
        if (p.equals("integral_gifts")) return integralGifts(s, c);
        if (m.equals("POST") && p.equals("plugin/distribution/setting")) return distributionSetting(s, c);
        if (p.equals("plugin/shop_alliance")) return alliance(s, c);
        if (p.equals("plugin/shop_alliance/shop")) return allianceShop(s, c);
        if (m.equals("POST") && p.equals("plugin/shop_alliance/shop/trade")) return allianceTrade(s, c);
        if (m.equals("GET") && p.equals("mall/distributors")) return distributors(s, c);
        if (p.equals("cashier/tool/recharges/setting")) return rechargeSetting(s, c);
        if (m.equals("GET") && p.equals("cashier/tool/recharges/logs")) return rechargeLogs(s, c);
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /** The shop the call names (sid parameter, else the X-SID header), checked against the caller's account. */
    static int shopOf(Server s, Server.Call c, boolean boss) throws Server.Refused {
        int sid = Server.num(c.in, "sid");
        if (sid == 0) sid = c.sid;
        JsonObject u = s.member(s.account(c) == null ? "" : c.acid, sid);
        if (u == null || s.table("shops").getAsJsonObject("" + sid) == null) throw new Server.Refused("门店不存在");
        if (boss && Server.num(u, "role") != 1) throw new Server.Refused("没有权限");
        return sid;
    }

    /** The rows of a table. */
    static java.util.List<JsonElement> rows(Server s, String table) {
        java.util.List<JsonElement> out = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.table(table).entrySet()) out.add(e.getValue());
        return out;
    }

    static boolean live(JsonObject row) {
        return Server.str(row, "delete_at").isEmpty();
    }

    static long created(JsonObject row) {
        String at = Server.str(row, "create_at");
        return Server.time(at.isEmpty() ? Server.str(row, "update_at") : at);
    }

    /** Start of today (days = 0), of an earlier day (days < 0), or of this month plus months (Asia/Shanghai). */
    static long start(int days, int months, boolean month) {
        Calendar k = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        k.set(Calendar.HOUR_OF_DAY, 0);
        k.set(Calendar.MINUTE, 0);
        k.set(Calendar.SECOND, 0);
        k.set(Calendar.MILLISECOND, 0);
        if (month) {
            k.set(Calendar.DAY_OF_MONTH, 1);
            k.add(Calendar.MONTH, months);
        } else {
            k.add(Calendar.DAY_OF_MONTH, days);
        }
        return k.getTimeInMillis();
    }

    static JsonObject stamp(JsonObject row) {
        if (!row.has("create_at")) row.addProperty("create_at", Server.iso(new Date()));
        return row;
    }

    // ---------------------------------------------------------------- plugins

    JsonElement descriptions(Server s) {
        JsonObject t = s.table("plugins");
        if (t.size() == 0) for (String[] pl : PLUGINS) {
            JsonObject row = new JsonObject();
            row.addProperty("key", pl[0]);
            row.addProperty("title", pl[1]);
            row.addProperty("description", pl[2]);
            t.add(pl[0], row);
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : t.entrySet())
            out.addProperty(e.getKey(), Server.str(e.getValue().getAsJsonObject(), "description"));
        return out;
    }

    /** Counters the plugin cards show, computed from visits, members, scans and recharges of the shop. */
    JsonElement status(Server s, Server.Call c, String plugin) throws Server.Refused {
        int sid = shopOf(s, c, false);
        JsonObject out = new JsonObject();
        switch (plugin) {
            case "red_pack_group":
            case "shop_alliance": {
                int visitors = 0, members = 0;
                for (JsonElement e : rows(s, "plugin_visits")) {
                    JsonObject v = e.getAsJsonObject();
                    if (Server.num(v, "sid") == sid && plugin.equals(Server.str(v, "plugin"))) visitors++;
                }
                for (JsonElement e : rows(s, "users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (Server.num(u, "sid") == sid && live(u) && plugin.equals(Server.str(u, "origin"))) members++;
                }
                out.addProperty("visitors", visitors);
                out.addProperty("members", members);
                return out;
            }
            case "distribution": {
                int month = 0, all = 0;
                long since = start(0, 0, true);
                for (JsonElement e : rows(s, "users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (Server.num(u, "sid") != sid || !live(u) || Server.num(u, "parent_uid") == 0) continue;
                    all++;
                    if (created(u) >= since) month++;
                }
                out.addProperty("current_month", month);
                out.addProperty("all", all);
                JsonObject set = s.table("distribution_settings").getAsJsonObject("" + sid);
                if (set != null) for (String k : new String[]{"parent_1_percent", "parent_2_percent", "parent_3_percent"})
                    out.add(k, set.get(k));
                return out;
            }
            case "customer_service_agent": {
                int times = 0;
                for (JsonElement e : rows(s, "cs_agent_scans"))
                    if (Server.num(e.getAsJsonObject(), "sid") == sid) times++;
                out.addProperty("times", times);
                return out;
            }
            case "dc_recharge": {
                long today = start(0, 0, false), yesterday = start(-1, 0, false), month = start(0, 0, true),
                    lastMonth = start(0, -1, true), now = Long.MAX_VALUE;
                out.add("today", recharges(s, sid, today, now));
                out.add("yesterday", recharges(s, sid, yesterday, today));
                out.add("current_month", recharges(s, sid, month, now));
                out.add("last_month", recharges(s, sid, lastMonth, month));
                return out;
            }
            default:
                return null;
        }
    }

    /** Count and sum of the members' online recharges of a shop in [from, to). */
    static JsonObject recharges(Server s, int sid, long from, long to) {
        int count = 0;
        double amount = 0;
        for (JsonElement e : rows(s, "dc_recharges")) {
            JsonObject r = e.getAsJsonObject();
            long at = created(r);
            if (Server.num(r, "sid") != sid || at < from || at >= to) continue;
            count++;
            amount += r.get("amount").getAsDouble();
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", count);
        o.addProperty("amount", Math.round(amount * 100) / 100.0);
        return o;
    }

    // ---------------------------------------------------------------- red-pack group

    JsonElement redPackGroup(Server s, Server.Call c) throws Server.Refused {
        JsonObject t = s.table("red_pack_groups");
        switch (c.method) {
            case "GET": {
                int sid = shopOf(s, c, false);
                JsonObject row = t.getAsJsonObject("" + sid);
                // no campaign: an object without rpg_open_id, and the app opens the add screen
                return row == null || !live(row) ? new JsonObject() : row;
            }
            case "POST": {
                int sid = shopOf(s, c, true);
                JsonObject old = t.getAsJsonObject("" + sid);
                if (old != null && live(old)) throw new Server.Refused("已有进行中的活动");
                JsonObject settings;
                try {
                    settings = JsonParser.parseString(Server.str(c.in, "settings")).getAsJsonObject();
                } catch (Exception e) {
                    throw new Server.Refused("活动设置错误");
                }
                double amount = settings.has("amount") ? settings.get("amount").getAsDouble() : 0;
                double commission = settings.has("commission") ? settings.get("commission").getAsDouble() : 0;
                JsonArray items = settings.has("items") && settings.get("items").isJsonArray() ? settings.getAsJsonArray("items") : new JsonArray();
                if (amount <= 0 || amount >= 200) throw new Server.Refused("套餐售价需在0～200元之间");
                if (commission < 6 || commission > 30 || commission >= amount) throw new Server.Refused("红包金额需在6～30元之间");
                if (items.size() == 0) throw new Server.Refused("套餐内容不得为空");
                JsonObject row = new JsonObject();
                row.addProperty("sid", sid);
                row.addProperty("open_sid", Server.str(c.in, "open_sid"));
                row.addProperty("settings", settings.toString());
                row.addProperty("rpg_open_id", "rpg" + s.nextId());
                row.addProperty("first_buy_wx_open_id", "");
                s.put("red_pack_groups", "" + sid, stamp(row));
                JsonObject out = new JsonObject();
                out.addProperty("rpg_open_id", Server.str(row, "rpg_open_id"));
                return out;
            }
            case "DELETE": {
                int sid = shopOf(s, c, true);
                JsonObject row = t.getAsJsonObject("" + sid);
                if (row == null || !live(row)) throw new Server.Refused("活动不存在");
                row.addProperty("delete_at", Server.iso(new Date()));
                s.put("red_pack_groups", "" + sid, row);
                return new JsonObject();
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- WeChat mass messages

    JsonElement massMessages(Server s, Server.Call c) throws Server.Refused {
        int sid = shopOf(s, c, !c.method.equals("GET"));
        long month = start(0, 0, true);
        JsonArray sent = new JsonArray();
        for (JsonElement e : rows(s, "wx_mass_msgs")) {
            JsonObject msg = e.getAsJsonObject();
            if (Server.num(msg, "sid") == sid && created(msg) >= month) sent.add(msg);
        }
        if (c.method.equals("GET")) return sent;
        if (!c.method.equals("POST")) return null;
        if (sent.size() >= MASS_MSG_QUOTA) throw new Server.Refused("你本月的群发次数已用完");
        if (!"text".equals(Server.str(c.in, "msg_type"))) throw new Server.Refused("不支持的消息类型");
        String content = Server.str(c.in, "content").trim();
        if (content.length() < 5) throw new Server.Refused("群发内容至少5个字以上");
        int subscribers = 0;
        for (JsonElement e : rows(s, "users")) {
            JsonObject u = e.getAsJsonObject();
            if (Server.num(u, "sid") == sid && Server.num(u, "role") == 3 && live(u) && !Server.str(u, "unionid").isEmpty()) subscribers++;
        }
        if (subscribers < 2) throw new Server.Refused("至少要2位会员订阅微信消息，才能群发！");
        int id = s.nextId();
        JsonObject msg = new JsonObject();
        msg.addProperty("msg_id", "" + id);
        msg.addProperty("sid", sid);
        msg.addProperty("msg_type", "text");
        msg.addProperty("content", content);
        msg.addProperty("total_count", subscribers);
        msg.addProperty("send_count", subscribers);
        s.put("wx_mass_msgs", "" + id, stamp(msg));
        return msg;
    }

    // ---------------------------------------------------------------- integral gifts

    JsonElement integralGifts(Server s, Server.Call c) throws Server.Refused {
        JsonObject t = s.table("integral_gifts");
        if (c.method.equals("POST")) {
            int sid = shopOf(s, c, true);
            String title = Server.str(c.in, "title").trim(), img = Server.str(c.in, "img");
            if (img.isEmpty()) throw new Server.Refused("礼品头图必须上传");
            if (title.isEmpty()) throw new Server.Refused("礼品名称必须填写");
            if (Server.num(c.in, "integral") <= 0) throw new Server.Refused("积分价值必须填写");
            int ifid = s.nextId();
            JsonObject row = new JsonObject();
            row.addProperty("ifid", ifid);
            row.addProperty("sid", sid);
            row.addProperty("title", title);
            row.addProperty("integral", Server.num(c.in, "integral"));
            row.addProperty("img", img);
            String imgs = Server.str(c.in, "imgs");
            row.addProperty("imgs", imgs.isEmpty() ? "[]" : imgs);
            s.put("integral_gifts", "" + ifid, stamp(row));
            JsonObject out = new JsonObject();
            out.addProperty("ifid", ifid);
            return out;
        }
        if (c.method.equals("DELETE")) {
            JsonObject row = t.getAsJsonObject(Server.str(c.in, "ifid"));
            if (row == null || !live(row)) throw new Server.Refused("礼品不存在");
            c.in.addProperty("sid", Server.num(row, "sid"));
            shopOf(s, c, true);
            row.addProperty("delete_at", Server.iso(new Date()));
            s.put("integral_gifts", Server.str(c.in, "ifid"), row);
            return new JsonObject();
        }
        return null;
    }

    // ---------------------------------------------------------------- distribution

    JsonElement distributionSetting(Server s, Server.Call c) throws Server.Refused {
        int sid = shopOf(s, c, true);
        int p1 = Server.num(c.in, "parent_1_percent"), p2 = Server.num(c.in, "parent_2_percent"), p3 = Server.num(c.in, "parent_3_percent");
        if (p1 <= 0 || p1 >= 100 || p2 <= 0 || p2 >= 100 || p3 <= 0 || p3 >= 100) throw new Server.Refused("提点越界");
        if (p1 + p2 + p3 >= 100) throw new Server.Refused("累计提点越界");
        if (!(p1 > p2 && p2 > p3)) throw new Server.Refused("提点必须按级别递减");
        JsonObject row = new JsonObject();
        row.addProperty("sid", sid);
        row.addProperty("parent_1_percent", p1);
        row.addProperty("parent_2_percent", p2);
        row.addProperty("parent_3_percent", p3);
        s.put("distribution_settings", "" + sid, row);
        return new JsonObject();
    }

    /** The mall's distributors of a shop (name, code, orders brought, their amount), 50 a page, newest first before "at". */
    JsonElement distributors(Server s, Server.Call c) throws Server.Refused {
        int sid = shopOf(s, c, false);
        long before = Server.since(c.in);
        if (before == 0) before = Long.MAX_VALUE;
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement e : rows(s, "mall_distributors")) {
            JsonObject d = e.getAsJsonObject();
            if (Server.num(d, "sid") == sid && live(d) && created(d) < before) list.add(d);
        }
        list.sort((a, b) -> Long.compare(created(b), created(a)));
        JsonArray out = new JsonArray();
        for (JsonObject d : list.subList(0, Math.min(50, list.size()))) out.add(d);
        return out;
    }

    /** The lowest amount a member may recharge online (GET), or its change by the boss (POST, 100 to 9999). */
    JsonElement rechargeSetting(Server s, Server.Call c) throws Server.Refused {
        int sid = shopOf(s, c, !c.method.equals("GET"));
        JsonObject set = s.table("dc_recharge_settings").getAsJsonObject("" + sid);
        if (c.method.equals("GET")) {
            JsonObject out = new JsonObject();
            out.addProperty("min_limit", set == null ? 100.0 : set.get("min_limit").getAsDouble());
            return out;
        }
        if (!c.method.equals("POST")) return null;
        double min = c.in.has("min_limit") ? c.in.get("min_limit").getAsDouble() : 0;
        if (min < 100 || min > 9999) throw new Server.Refused("充值起步价需在100~9999之间");
        JsonObject row = new JsonObject();
        row.addProperty("sid", sid);
        row.addProperty("min_limit", min);
        s.put("dc_recharge_settings", "" + sid, row);
        return row;
    }

    /** The members' online recharges of the shop, 50 a page, newest first before "at", with the member and the ticket. */
    JsonElement rechargeLogs(Server s, Server.Call c) throws Server.Refused {
        int sid = shopOf(s, c, false);
        long before = Server.since(c.in);
        if (before == 0) before = Long.MAX_VALUE;
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement e : rows(s, "dc_recharges")) {
            JsonObject r = e.getAsJsonObject();
            if (Server.num(r, "sid") == sid && created(r) < before) list.add(r);
        }
        list.sort((a, b) -> Long.compare(created(b), created(a)));
        JsonArray out = new JsonArray();
        for (JsonObject r : list.subList(0, Math.min(50, list.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("out_trade_no", Server.str(r, "out_trade_no"));
            o.add("amount", r.get("amount"));
            JsonObject u = s.table("users").getAsJsonObject(Server.str(r, "uid")), buyer = new JsonObject();
            buyer.addProperty("real_name", u == null ? "" : Server.str(u, "real_name"));
            buyer.addProperty("phone_number", u == null ? "" : Server.str(u, "phone_number"));
            o.add("buyer", buyer);
            if (Server.str(r, "transaction_id").isEmpty()) o.add("trade", JsonNull.INSTANCE);
            else {
                JsonObject t = new JsonObject();
                t.addProperty("transaction_id", Server.str(r, "transaction_id"));
                t.addProperty("trade_state", Server.str(r, "trade_state"));
                o.add("trade", t);
            }
            if (Server.str(r, "open_bid").isEmpty()) o.add("cashier", JsonNull.INSTANCE);
            else {
                JsonObject k = new JsonObject();
                k.addProperty("open_bid", Server.str(r, "open_bid"));
                o.add("cashier", k);
            }
            o.addProperty("create_at", Server.iso(new Date(created(r))));
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- shop alliance

    static final int ALLIANCE_SHOPS = 3, ALLIANCE_DAYS = 15;

    static JsonObject doc(String title, String detail, String link) {
        JsonObject d = new JsonObject();
        d.addProperty("title", title);
        d.addProperty("detail", detail);
        d.addProperty("link", link);
        return d;
    }

    static JsonObject guide() {
        JsonObject g = new JsonObject();
        g.add("creator", doc("发起爆王卡活动", "联合周边商户，一起发卡拓客", "https://app.example/url/shop_alliance"));
        g.add("join", doc("参与附近的活动", "方圆5公里内的商户联合发卡", "https://app.example/url/shop_alliance"));
        g.add("prepare", doc("活动准备中", "所有商户完成准备后即可开始", "https://app.example/url/shop_alliance"));
        g.add("progress", doc("活动进行中", "活动期15天", "https://app.example/url/shop_alliance"));
        return g;
    }

    /** An alliance with its live shops, its sales and its guide, as the app decodes it. */
    static JsonObject allianceOut(Server s, JsonObject a) {
        JsonObject out = a.deepCopy();
        JsonArray shops = new JsonArray();
        int sales = 0;
        for (JsonElement e : rows(s, "shop_alliance_shops")) {
            JsonObject sh = e.getAsJsonObject();
            if (!Server.str(sh, "sa_id").equals(Server.str(a, "sa_id")) || !live(sh)) continue;
            shops.add(sh);
            sales += Server.num(sh, "transaction_count");
        }
        int visits = 0;
        for (JsonElement e : rows(s, "plugin_visits"))
            if (Server.str(e.getAsJsonObject(), "sa_id").equals(Server.str(a, "sa_id"))) visits++;
        out.add("shops", shops);
        out.addProperty("guest_count", visits);
        out.addProperty("transaction_count", sales);
        out.add("guide", guide());
        out.remove("update_at");
        out.remove("delete_at");
        return out;
    }

    static JsonObject allianceOf(Server s, String saId) throws Server.Refused {
        JsonObject a = s.table("shop_alliances").getAsJsonObject(saId);
        if (a == null || !live(a)) throw new Server.Refused("活动不存在");
        return a;
    }

    /** The shop's live entry in an alliance (any alliance when saId is null). */
    static JsonObject entryOf(Server s, int sid, String saId) {
        for (JsonElement e : rows(s, "shop_alliance_shops")) {
            JsonObject sh = e.getAsJsonObject();
            if (Server.num(sh, "sid") == sid && live(sh) && (saId == null || saId.equals(Server.str(sh, "sa_id")))) return sh;
        }
        return null;
    }

    static int shopCount(Server s, String saId) {
        int n = 0;
        for (JsonElement e : rows(s, "shop_alliance_shops")) {
            JsonObject sh = e.getAsJsonObject();
            if (saId.equals(Server.str(sh, "sa_id")) && live(sh)) n++;
        }
        return n;
    }

    JsonElement alliance(Server s, Server.Call c) throws Server.Refused {
        switch (c.method) {
            case "GET":
                s.account(c);
                return allianceOut(s, allianceOf(s, Server.str(c.in, "sa_id")));
            case "POST": {
                c.in.addProperty("sid", Server.num(c.in, "master_sid"));
                int sid = shopOf(s, c, true);
                if (entryOf(s, sid, null) != null) throw new Server.Refused("本店已参与其他活动");
                double money = c.in.has("earnest_money") ? c.in.get("earnest_money").getAsDouble() : 0;
                int count = Server.num(c.in, "earnest_count");
                if (money < 200 || money > 1000) throw new Server.Refused("保证金数值越界");
                if (count < 20 || count > 50) throw new Server.Refused("业绩数值越界");
                JsonArray shops = c.in.has("shops") && c.in.get("shops").isJsonArray() ? c.in.getAsJsonArray("shops") : new JsonArray();
                if (shops.size() != 1 || Server.str(shops.get(0).getAsJsonObject(), "setting").matches("\\[?\\]?"))
                    throw new Server.Refused("至少要有一个赠送项目");
                String saId = "sa" + s.nextId();
                JsonObject shop = s.table("shops").getAsJsonObject("" + sid);
                JsonObject a = new JsonObject();
                a.addProperty("sa_id", saId);
                a.addProperty("master_sid", sid);
                for (String k : new String[]{"coordinate", "city", "place"}) a.addProperty(k, Server.str(c.in, k));
                a.addProperty("title", Server.str(c.in, "title").isEmpty() ? Server.str(shop, "city") + "爆王卡" : Server.str(c.in, "title"));
                a.addProperty("post", Server.str(shop, "icon"));
                a.add("begin_at", JsonNull.INSTANCE);
                a.add("expire_at", JsonNull.INSTANCE);
                a.addProperty("earnest_money", money);
                a.addProperty("earnest_count", count);
                a.addProperty("price", c.in.has("price") ? c.in.get("price").getAsDouble() : 0);
                a.addProperty("rp_amount", c.in.has("rp_amount") ? c.in.get("rp_amount").getAsDouble() : 0);
                a.addProperty("stock", 0);
                a.addProperty("shop_count_limit", ALLIANCE_SHOPS);
                a.addProperty("invite_string", "我在【管店宝】发起了爆王卡联合拓客活动，下载管店宝并填写邀请码 __ID__ 一起参加吧！");
                s.put("shop_alliances", saId, stamp(a));
                JsonObject entry = addEntry(s, saId, sid, shops.get(0).getAsJsonObject(), money);
                JsonObject out = new JsonObject();
                out.addProperty("sa_id", saId);
                out.add("sas_id", entry.get("sas_id"));
                return out;
            }
            case "PUT": {
                JsonObject a = allianceOf(s, Server.str(c.in, "sa_id"));
                c.in.addProperty("sid", Server.num(a, "master_sid"));
                shopOf(s, c, true);
                if (!Server.str(a, "begin_at").isEmpty()) throw new Server.Refused("活动已开始");
                int ready = 0;
                for (JsonElement e : allianceOut(s, a).getAsJsonArray("shops"))
                    if (!Server.str(e.getAsJsonObject(), "earnest_transaction_id").isEmpty()) ready++;
                if (ready < Server.num(a, "shop_count_limit")) throw new Server.Refused("完成准备的商户不足" + Server.num(a, "shop_count_limit") + "家");
                Date now = new Date();
                a.addProperty("begin_at", Server.iso(now));
                a.addProperty("expire_at", Server.iso(new Date(now.getTime() + ALLIANCE_DAYS * 24L * 3600 * 1000)));
                s.put("shop_alliances", Server.str(a, "sa_id"), a);
                JsonObject out = new JsonObject();
                out.add("begin_at", a.get("begin_at"));
                out.add("expire_at", a.get("expire_at"));
                return out;
            }
            case "DELETE": {
                JsonObject a = allianceOf(s, Server.str(c.in, "sa_id"));
                c.in.addProperty("sid", Server.num(a, "master_sid"));
                shopOf(s, c, true);
                if (!Server.str(a, "begin_at").isEmpty()) throw new Server.Refused("活动已开始，不能放弃");
                String now = Server.iso(new Date());
                for (Map.Entry<String, JsonElement> e : s.table("shop_alliance_shops").entrySet()) {
                    JsonObject sh = e.getValue().getAsJsonObject();
                    if (Server.str(sh, "sa_id").equals(Server.str(a, "sa_id")) && live(sh)) {
                        sh.addProperty("delete_at", now);
                        s.put("shop_alliance_shops", e.getKey(), sh);
                    }
                }
                a.addProperty("delete_at", now);
                s.put("shop_alliances", Server.str(a, "sa_id"), a);
                return new JsonObject();
            }
            default:
                return null;
        }
    }

    static JsonObject addEntry(Server s, String saId, int sid, JsonObject in, double money) {
        int sasId = s.nextId();
        JsonObject sh = new JsonObject();
        sh.addProperty("sas_id", sasId);
        sh.addProperty("sa_id", saId);
        sh.addProperty("sid", sid);
        sh.addProperty("shop_name", Server.str(s.table("shops").getAsJsonObject("" + sid), "shop_name"));
        sh.addProperty("setting", Server.str(in, "setting"));
        sh.addProperty("earnest_money", money);
        sh.addProperty("earnest_balance", money);
        sh.addProperty("earnest_trade_no", "");
        sh.add("earnest_transaction_id", JsonNull.INSTANCE);
        sh.add("qr", JsonNull.INSTANCE);
        sh.add("wx_open_id", JsonNull.INSTANCE);
        sh.addProperty("rp_amount", 0);
        sh.addProperty("transaction_count", 0);
        return s.put("shop_alliance_shops", "" + sasId, stamp(sh));
    }

    JsonElement allianceShop(Server s, Server.Call c) throws Server.Refused {
        switch (c.method) {
            case "GET": {
                int sid = shopOf(s, c, false);
                JsonObject entry = entryOf(s, sid, null);
                if (entry != null) return allianceOut(s, allianceOf(s, Server.str(entry, "sa_id")));
                // no alliance yet: the terms of a new one, and the alliances nearby (same city) still preparing
                JsonObject shop = s.table("shops").getAsJsonObject("" + sid);
                JsonObject out = new JsonObject();
                out.addProperty("sa_id", "");
                out.addProperty("title", Server.str(shop, "city") + "爆王卡");
                out.addProperty("price", 99.0);
                out.addProperty("rp_amount", 10.0);
                out.addProperty("earnest_money", 200.0);
                out.addProperty("earnest_count", 20);
                out.addProperty("shop_count_limit", ALLIANCE_SHOPS);
                out.add("guide", guide());
                JsonArray around = new JsonArray();
                for (JsonElement e : rows(s, "shop_alliances")) {
                    JsonObject a = e.getAsJsonObject();
                    if (!live(a) || !Server.str(a, "begin_at").isEmpty() || !Server.str(a, "city").equals(Server.str(shop, "city"))) continue;
                    JsonObject full = allianceOut(s, a), near = new JsonObject();
                    for (String k : new String[]{"sa_id", "title", "city", "place", "post", "earnest_money", "earnest_count", "price", "stock"})
                        near.add(k, full.has(k) ? full.get(k) : JsonNull.INSTANCE);
                    if (Server.str(near, "post").isEmpty()) near.addProperty("post", "");
                    JsonArray shops = new JsonArray();
                    for (JsonElement x : full.getAsJsonArray("shops")) {
                        JsonObject sh = s.table("shops").getAsJsonObject(Server.str(x.getAsJsonObject(), "sid")), as = new JsonObject();
                        as.addProperty("shop_name", Server.str(sh, "shop_name"));
                        as.addProperty("addr", Server.str(sh, "addr"));
                        shops.add(as);
                    }
                    near.add("shops", shops);
                    around.add(near);
                }
                out.add("around", around);
                return out;
            }
            case "POST": {
                int sid = shopOf(s, c, true);
                JsonObject a = allianceOf(s, Server.str(c.in, "sa_id"));
                if (!Server.str(a, "begin_at").isEmpty()) throw new Server.Refused("活动已开始");
                if (entryOf(s, sid, null) != null) throw new Server.Refused("本店已参与其他活动");
                if (Server.str(c.in, "setting").matches("\\[?\\]?")) throw new Server.Refused("至少要有一个赠送项目");
                JsonObject sh = addEntry(s, Server.str(a, "sa_id"), sid, c.in, a.get("earnest_money").getAsDouble());
                JsonObject out = new JsonObject();
                out.add("sas_id", sh.get("sas_id"));
                return out;
            }
            case "PUT": {
                JsonObject sh = s.table("shop_alliance_shops").getAsJsonObject(Server.str(c.in, "sas_id"));
                if (sh == null || !live(sh)) throw new Server.Refused("商户不存在");
                c.in.addProperty("sid", Server.num(sh, "sid"));
                shopOf(s, c, true);
                JsonElement setting = c.in.get("setting");
                sh.addProperty("setting", setting == null ? "[]" : setting.isJsonPrimitive() ? setting.getAsString() : setting.toString());
                s.put("shop_alliance_shops", Server.str(c.in, "sas_id"), sh);
                return new JsonObject();
            }
            case "DELETE": {
                JsonObject a = allianceOf(s, Server.str(c.in, "sa_id"));
                int sid = Server.num(c.in, "sid");
                JsonObject sh = entryOf(s, sid, Server.str(a, "sa_id"));
                if (sh == null) throw new Server.Refused("商户不存在");
                // the organiser removes a shop, or a shop leaves
                c.in.addProperty("sid", Server.num(a, "master_sid"));
                try {
                    shopOf(s, c, true);
                } catch (Server.Refused r) {
                    c.in.addProperty("sid", sid);
                    shopOf(s, c, true);
                }
                if (!Server.str(a, "begin_at").isEmpty()) throw new Server.Refused("活动已开始");
                if (sid == Server.num(a, "master_sid")) throw new Server.Refused("发起人不能退出，可放弃活动");
                sh.addProperty("delete_at", Server.iso(new Date()));
                s.put("shop_alliance_shops", Server.str(sh, "sas_id"), sh);
                return new JsonObject();
            }
            default:
                return null;
        }
    }

    /** The deposit: a WeChat Pay order for the shop's entry, kept unpaid (payments are billing, not served here). */
    JsonElement allianceTrade(Server s, Server.Call c) throws Server.Refused {
        int sid = shopOf(s, c, true);
        JsonObject sh = entryOf(s, sid, Server.str(c.in, "sa_id"));
        if (sh == null) throw new Server.Refused("商户不存在");
        if (!Server.str(sh, "earnest_transaction_id").isEmpty()) throw new Server.Refused("保证金已缴纳");
        String tradeNo = "SA" + s.nextId();
        JsonObject trade = new JsonObject();
        trade.addProperty("sid", sid);
        trade.addProperty("sas_id", Server.num(sh, "sas_id"));
        trade.addProperty("amount", sh.get("earnest_money").getAsDouble());
        trade.addProperty("status", "unpaid");
        s.put("trades", tradeNo, stamp(trade));
        sh.addProperty("earnest_trade_no", tradeNo);
        s.put("shop_alliance_shops", Server.str(sh, "sas_id"), sh);
        JsonObject out = new JsonObject();
        out.addProperty("appid", "wx_app");
        out.addProperty("partnerid", "1900000000");
        out.addProperty("prepayid", "wx" + tradeNo);
        out.addProperty("package", "Sign=WXPay");
        out.addProperty("noncestr", tradeNo);
        out.addProperty("timestamp", "" + System.currentTimeMillis() / 1000);
        out.addProperty("sign", tradeNo);
        return out;
    }
}
