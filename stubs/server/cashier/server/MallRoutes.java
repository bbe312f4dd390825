package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Date;
import java.util.Map;

/**
 * The online mall and its marketing: the shop's cash vouchers (mall/vouchers, mall/voucher), the
 * write-off of a customer's issued voucher (table member_vouchers: rows the mini program leaves when
 * a customer takes a voucher), and the auto-issue setting (mall/issue/voucher/setting); the mall's
 * sales detail (activity/bills), from the profit-share orders its sales leave.
 */
public class MallRoutes implements Server.Routes {

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        String m = c.method, p = c.path;
        if (p.equals("mall/issue/voucher/setting") && m.equals("GET")) return issueSetting(s, c);
        if (p.equals("mall/issue/voucher/setting") && m.equals("POST")) return setIssueSetting(s, c);
        if (p.equals("mall/vouchers") && m.equals("GET")) return vouchers(s, c);
        if (p.equals("mall/voucher") && m.equals("POST")) return addVoucher(s, c);
        if (p.equals("mall/voucher") && m.equals("DELETE")) return deleteVoucher(s, c);
        if (p.equals("mall/voucher/write_off")) return writeOff(s, c);
        if (p.equals("mall/goods/profit_share/logs") && m.equals("GET")) return profitShareLogs(s, c);
        if (p.equals("activity/bills") && m.equals("GET")) return activityBills(s, c);
        if (p.equals("marketing/jkjck") && m.equals("GET")) return ck(s, shop(s, c));
        if (p.equals("marketing/jkjck") && m.equals("PUT")) return updateCk(s, c);
        if (p.equals("marketing/jkjck/merchant") && m.equals("POST")) return createCk(s, c);
        if (p.equals("mall/goods") && m.equals("GET")) return goods(s, c);
        if (p.equals("mall/goods") && m.equals("POST")) return addGoods(s, c);
        if (p.equals("mall/goods") && m.equals("DELETE")) return deleteGoods(s, c);
        if (p.equals("marketing/profit/records") && m.equals("GET")) return profitRecords(s, c);
        if (p.equals("marketing/rpg") && m.equals("GET")) return campaign(s, c);
        if (p.equals("marketing/rpg") && m.equals("PUT")) return campaignStep(s, c);
        return null;
    }

    /** The caller's shop: the sid sent, else the X-SID header; the caller must be one of its users. */
    static int shop(Server s, Server.Call c) throws Server.Refused {
        int sid = c.in.has("sid") ? Server.num(c.in, "sid") : c.sid;
        s.account(c);
        if (s.member(c.acid, sid) == null) throw new Server.Refused("没有权限");
        return sid;
    }

    /** The caller's shop when the caller is its boss. */
    static int bossShop(Server s, Server.Call c) throws Server.Refused {
        int sid = shop(s, c);
        if (Server.num(s.member(c.acid, sid), "role") != 1) throw new Server.Refused("没有权限");
        return sid;
    }

    JsonObject setting(Server s, int sid) {
        JsonObject row = s.table("voucher_settings").getAsJsonObject("" + sid);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("sid", sid);
            row.addProperty("on_cashier", false);
            row.addProperty("on_pay", false);
        }
        return row;
    }

    JsonElement issueSetting(Server s, Server.Call c) throws Server.Refused {
        return setting(s, shop(s, c));
    }

    JsonElement setIssueSetting(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        JsonObject row = setting(s, sid);
        boolean any = false;
        for (String k : new String[]{"on_cashier", "on_pay"}) {
            if (!c.in.has(k)) continue;
            row.addProperty(k, Server.str(c.in, k).equals("true"));
            any = true;
        }
        if (!any) throw new Server.Refused("参数错误");
        return s.put("voucher_settings", "" + sid, row);
    }

    JsonElement vouchers(Server s, Server.Call c) throws Server.Refused {
        int sid = shop(s, c);
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : s.table("vouchers").entrySet()) {
            JsonObject v = e.getValue().getAsJsonObject();
            if (Server.num(v, "sid") == sid && Server.str(v, "delete_at").isEmpty()) out.add(v);
        }
        return out;
    }

    static double dbl(JsonObject o, String k) {
        try { return Double.parseDouble(Server.str(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    JsonElement addVoucher(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        String target = Server.str(c.in, "target").trim();
        double price = dbl(c.in, "price"), amount = dbl(c.in, "discount");
        int months = Server.num(c.in, "months");
        if (target.length() < 2 || target.length() > 10) throw new Server.Refused("请设置定向使用的商品/项目");
        if (price < 1 || price > 9999) throw new Server.Refused("请填写商品/项目售价");
        if (amount < 1 || amount >= price) throw new Server.Refused("抵用金额须小于售价");
        if (months < 1 || months > 12) throw new Server.Refused("请填写送出后有效期");
        int id = s.nextId();
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("sid", sid);
        v.addProperty("target", target);
        v.addProperty("price", price);
        v.addProperty("amount", amount);
        v.addProperty("months", months);
        v.addProperty("note", Server.str(c.in, "note"));
        v.add("extra", c.in.has("extra") && c.in.get("extra").isJsonObject() ? c.in.get("extra") : new JsonObject());
        v.addProperty("create_at", Server.iso(new Date()));
        s.put("vouchers", "" + id, v);
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        return out;
    }

    JsonElement deleteVoucher(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        JsonObject v = s.table("vouchers").getAsJsonObject(Server.str(c.in, "id"));
        if (v == null || Server.num(v, "sid") != sid || !Server.str(v, "delete_at").isEmpty())
            throw new Server.Refused("现金券不存在");
        v.addProperty("delete_at", Server.iso(new Date()));
        s.put("vouchers", Server.str(c.in, "id"), v);
        return new JsonObject();
    }

    /** Uses up a customer's voucher at the shop that gave it out, once, before it expires. */
    JsonElement writeOff(Server s, Server.Call c) throws Server.Refused {
        int sid = shop(s, c);
        String id = Server.str(c.in, "mv_id");
        JsonObject mv = s.table("member_vouchers").getAsJsonObject(id);
        if (mv == null || Server.num(mv, "sid") != sid) throw new Server.Refused("现金券不存在");
        if (!Server.str(mv, "write_off_at").isEmpty()) throw new Server.Refused("该券已核销");
        if (Server.time(Server.str(mv, "expire_at")) < System.currentTimeMillis()) throw new Server.Refused("现金券已过期");
        mv.addProperty("write_off_at", Server.iso(new Date()));
        mv.addProperty("write_off_uid", Server.num(s.member(c.acid, sid), "uid"));
        return s.put("member_vouchers", id, mv);
    }

    /**
     * The shop's 卡拓全城 campaign (table jkjck, by sid), made on first sight: its title starts as
     * the shop's name, its preview code is fixed then; merchant stays null until it is created.
     */
    JsonObject ck(Server s, int sid) {
        JsonObject row = s.table("jkjck").getAsJsonObject("" + sid);
        if (row != null) return row;
        row = new JsonObject();
        JsonObject shop = s.table("shops").getAsJsonObject("" + sid);
        row.addProperty("sid", sid);
        row.addProperty("title", shop == null ? "" : Server.str(shop, "shop_name"));
        row.add("items", new JsonArray());
        row.add("album", new JsonArray());
        row.add("settings", new JsonObject());
        row.addProperty("code", "ck" + sid + "x" + s.nextId());
        row.add("merchant", com.google.gson.JsonNull.INSTANCE);
        return s.put("jkjck", "" + sid, row);
    }

    /** Changes the campaign's title, items or album (the boss only). */
    JsonElement updateCk(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        JsonObject row = ck(s, sid);
        if (c.in.has("title")) {
            String title = Server.str(c.in, "title").trim();
            if (title.length() < 2 || title.length() > 12) throw new Server.Refused("标题须2~12个字");
            row.addProperty("title", title);
        }
        if (c.in.has("items")) {
            JsonArray items = c.in.get("items").isJsonArray() ? c.in.getAsJsonArray("items") : new JsonArray();
            if (items.size() < 1 || items.size() > 6) throw new Server.Refused("请填写1~6个项目");
            row.add("items", items);
        }
        if (c.in.has("album")) {
            JsonArray album = c.in.get("album").isJsonArray() ? c.in.getAsJsonArray("album") : new JsonArray();
            if (album.size() > 9) throw new Server.Refused("画册最多9张");
            row.add("album", album);
        }
        return s.put("jkjck", "" + sid, row);
    }

    /** Creates the campaign from its base info: it then has its merchant. */
    JsonElement createCk(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        JsonObject row = ck(s, sid);
        if (Server.str(row, "title").isEmpty() || row.getAsJsonArray("items").size() == 0) throw new Server.Refused("请完善基本信息");
        if (Server.str(row, "merchant").isEmpty()) row.addProperty("merchant", "JKJ" + sid);
        return s.put("jkjck", "" + sid, row);
    }

    static final java.util.List<String> GOODS_CATES = java.util.Arrays.asList("project", "product", "counting_card", "group", "group_pick");

    /** A goods row as the app lists it: sold is counted from its sales (the profit-share orders WeChat Pay leaves). */
    static JsonObject goodsRow(Server s, JsonObject g) {
        JsonObject out = g.deepCopy();
        int sold = 0;
        for (Map.Entry<String, JsonElement> e : s.table("profit_share_orders").entrySet())
            if (Server.str(e.getValue().getAsJsonObject(), "gid").equals(Server.str(g, "gid"))) sold++;
        out.addProperty("sold", sold);
        return out;
    }

    /** The caller's shop's goods of one category (mall/goods {sid, cate}), newest first. */
    JsonElement goods(Server s, Server.Call c) throws Server.Refused {
        int sid = shop(s, c);
        String cate = Server.str(c.in, "cate");
        java.util.List<JsonObject> rows = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.table("mall_goods").entrySet()) {
            JsonObject g = e.getValue().getAsJsonObject();
            if (Server.num(g, "sid") == sid && Server.str(g, "cate").equals(cate) && Server.str(g, "delete_at").isEmpty()) rows.add(g);
        }
        rows.sort((a, b) -> Integer.compare(Server.num(b, "gid"), Server.num(a, "gid")));
        JsonArray out = new JsonArray();
        for (JsonObject g : rows) out.add(goodsRow(s, g));
        return out;
    }

    /** Puts a goods of the boss's shop on sale: its category, title, price and items are checked. */
    JsonElement addGoods(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        String cate = Server.str(c.in, "cate"), title = Server.str(c.in, "title").trim();
        double price = dbl(c.in, "price");
        JsonArray items = c.in.has("items") && c.in.get("items").isJsonArray() ? c.in.getAsJsonArray("items") : new JsonArray();
        if (!GOODS_CATES.contains(cate)) throw new Server.Refused("参数错误");
        if (title.isEmpty()) throw new Server.Refused("请填写名称");
        if (price <= 0) throw new Server.Refused("请填写售价");
        for (JsonElement it : items)
            if (Server.str(it.getAsJsonObject(), "name").trim().isEmpty() || Server.num(it.getAsJsonObject(), "quantity") <= 0)
                throw new Server.Refused("包含项有误");
        if ((cate.equals("group") || cate.equals("group_pick")) && items.size() < 2) throw new Server.Refused("请添加包含项");
        if (cate.equals("counting_card") && items.size() != 1) throw new Server.Refused("请添加包含项");
        int gid = s.nextId();
        JsonObject g = c.in.deepCopy();
        g.addProperty("gid", gid);
        g.addProperty("sid", sid);
        g.addProperty("title", title);
        g.addProperty("price", price);
        g.add("items", items);
        g.addProperty("create_at", Server.iso(new Date()));
        s.put("mall_goods", "" + gid, g);
        return goodsRow(s, g);
    }

    JsonElement deleteGoods(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        String gid = Server.str(c.in, "gid");
        JsonObject g = s.table("mall_goods").getAsJsonObject(gid);
        if (g == null || Server.num(g, "sid") != sid || !Server.str(g, "delete_at").isEmpty()) throw new Server.Refused("售卖项不存在");
        g.addProperty("delete_at", Server.iso(new Date()));
        s.put("mall_goods", gid, g);
        return new JsonObject();
    }

    /**
     * The profit-share orders of a goods of the caller's shop (table profit_share_orders: rows WeChat
     * Pay's split leaves for mall sales), paid before the "at" cursor, newest first, 10 a page.
     */
    JsonElement profitShareLogs(Server s, Server.Call c) throws Server.Refused {
        java.util.List<JsonObject> rows = orders(s, shop(s, c), Server.str(c.in, "gid"), c.in);
        JsonArray out = new JsonArray();
        for (JsonObject o : rows.subList(0, Math.min(10, rows.size()))) out.add(o);
        return out;
    }

    /** The shop's profit-share orders (of goods gid; of every goods when gid is null), paid before the "at" cursor, newest first. */
    static java.util.List<JsonObject> orders(Server s, int sid, String gid, JsonObject in) {
        long before = Server.since(in);
        if (before == 0) before = Long.MAX_VALUE;
        java.util.List<JsonObject> rows = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.table("profit_share_orders").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            if (Server.num(o, "sid") == sid && (gid == null || Server.str(o, "gid").equals(gid)) && Server.time(Server.str(o, "at")) < before) rows.add(o);
        }
        rows.sort((a, b) -> Long.compare(Server.time(Server.str(b, "at")), Server.time(Server.str(a, "at"))));
        return rows;
    }

    /**
     * The mall's sales of the caller's shop (售卖明细, ActivityBillsActivity): its profit-share orders paid before the
     * "at" cursor, newest first, 50 a page, each as the screen lists a bill: the buyer, the amount paid, the order number.
     */
    JsonElement activityBills(Server s, Server.Call c) throws Server.Refused {
        java.util.List<JsonObject> rows = orders(s, shop(s, c), null, c.in);
        JsonArray out = new JsonArray();
        for (JsonObject o : rows.subList(0, Math.min(50, rows.size()))) {
            JsonObject payee = o.has("payee") && o.get("payee").isJsonObject() ? o.getAsJsonObject("payee") : new JsonObject();
            JsonObject b = new JsonObject();
            b.addProperty("head_img_url", Server.str(payee, "head_img_url"));
            b.addProperty("real_name", Server.str(payee, "name"));
            b.addProperty("pay_fees", dbl(o, "amount"));
            b.addProperty("open_bid", Server.str(o, "order_no"));
            b.addProperty("create_at", Server.str(o, "at"));
            out.add(b);
        }
        return out;
    }

    /**
     * The red-pack group sales of one campaign of the caller's shop (table red_pack_bills: rows the
     * campaign page leaves when a customer buys), of its trial run or its real run, newest first,
     * 20 a page.
     */
    JsonElement profitRecords(Server s, Server.Call c) throws Server.Refused {
        int sid = shop(s, c);
        int rpg = Server.num(c.in, "rpg_id"), page = Server.num(c.in, "page");
        boolean trial = Server.str(c.in, "is_trial").equals("true");
        java.util.List<JsonObject> rows = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.table("red_pack_bills").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            if (Server.num(o, "sid") == sid && Server.num(o, "rpg_id") == rpg && Server.str(o, "is_trial").equals("" + trial)) rows.add(o);
        }
        rows.sort((a, b) -> Long.compare(Server.time(Server.str(b, "time")), Server.time(Server.str(a, "time"))));
        JsonArray out = new JsonArray();
        for (int i = page * 20; i < Math.min(rows.size(), page * 20 + 20); i++) out.add(rows.get(i));
        return out;
    }

    /** The profit-share campaign (or its thousand-people group, qrt) of a shop: made at step 0 on first look. */
    JsonObject campaignOf(Server s, int sid, boolean qrt) {
        String key = sid + (qrt ? "-qrt" : "");
        JsonObject r = s.table("rpg_campaigns").getAsJsonObject(key);
        if (r == null) {
            r = new JsonObject();
            r.addProperty("id", s.nextId());
            r.addProperty("sid", sid);
            r.addProperty("qrt", qrt);
            r.addProperty("step", 0);
            r.add("begin_at", com.google.gson.JsonNull.INSTANCE);
            r.addProperty("content", "");
            s.put("rpg_campaigns", key, r);
        }
        return r;
    }

    JsonElement campaign(Server s, Server.Call c) throws Server.Refused {
        return campaignOf(s, shop(s, c), Server.str(c.in, "qrt").equals("true"));
    }

    /** Marks the next set-up step done; the fourth starts the campaign. */
    JsonElement campaignStep(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        boolean qrt = Server.str(c.in, "qrt").equals("true");
        JsonObject r = campaignOf(s, sid, qrt);
        int step = Server.num(c.in, "step");
        if (step != Server.num(r, "step") + 1 || step > 4) throw new Server.Refused("活动步骤已变化，请刷新");
        r.addProperty("step", step);
        if (step == 4) r.addProperty("begin_at", Server.iso(new Date()));
        return s.put("rpg_campaigns", sid + (qrt ? "-qrt" : ""), r);
    }
}
