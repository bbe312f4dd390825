/*
 * The management area's endpoints of the server stand-in: staff and members (user), member cards
 * (member_pocket), commodities and stored-value card types (commodity), WeChat binding QR codes, card records,
 * arrears, bill performance and commission. Every reply is computed from the stored tables.
 */
package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static cashier.server.Server.iso;
import static cashier.server.Server.num;
import static cashier.server.Server.str;

class ManageRoutes implements Server.Routes {
    /** Sell types of stored-value card templates (ShopCate DiscountCard, PrerogativeCard, CashBackCard). */
    static final List<Integer> CARD_TYPES = List.of(3, 12, 15);
    /** A member card's term when the app sends none in the future (PrepaidCard.months: 10 years). */
    static final int CARD_MONTHS = 120;

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        switch (c.method + " " + c.path) {
            case "POST user": return addUser(s, c);
            case "PUT user": return editUser(s, c);
            case "DELETE user": return deleteUser(s, c);
            case "POST member_pocket": return addPocket(s, c);
            case "PUT member_pocket": return editPocket(s, c);
            case "DELETE member_pocket":
            case "PATCH member_pocket": return deletePocket(s, c);
            case "POST commodity": return addCommodity(s, c);
            case "PUT commodity": return editCommodity(s, c);
            case "DELETE commodity": return deleteCommodity(s, c);
            case "POST wx/qr": // the other version's path of it
            case "POST wxQr": return wxQr(s, c);
            case "GET analysis/card/records": return cardRecords(s, c);
            case "GET member/bill/arrears": return arrears(s, c);
            case "GET bill_performance": return billPerformance(s, c);
            case "PUT bill_performance": return setPerformances(s, c);
            case "PUT bill": return editBill(s, c);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The caller's own user row in the shop it names (sid field, else the X-SID header). */
    static JsonObject staff(Server s, Server.Call c, int sid) throws Server.Refused {
        s.account(c);
        JsonObject me = s.member(c.acid, sid);
        if (me == null) throw new Server.Refused("门店不存在");
        return me;
    }

    static int sidOf(Server.Call c) {
        return num(c.in, "sid") != 0 ? num(c.in, "sid") : c.sid;
    }

    /** A live row of a table, by id, in a shop the caller works in. */
    static JsonObject row(Server s, Server.Call c, String table, String id, String missing) throws Server.Refused {
        JsonObject r = s.table(table).getAsJsonObject(id);
        if (r == null && table.equals("bill_performances")) // keyed by whoever writes them: found by bpid
            for (Map.Entry<String, JsonElement> e : s.table(table).entrySet())
                if (str(e.getValue().getAsJsonObject(), "bpid").equals(id)) r = e.getValue().getAsJsonObject();
        if (r == null || !str(r, "delete_at").isEmpty()) throw new Server.Refused(missing);
        staff(s, c, num(r, "sid"));
        return r;
    }

    static void copy(JsonObject in, JsonObject row, String... keys) {
        for (String k : keys) if (in.has(k)) row.add(k, in.get(k));
    }

    static JsonObject one(String k, int v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    /** A date as the app writes it: ISO with or without milliseconds (UTC 'Z'), or a plain day; 0 when none. */
    static long when(String s) {
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"}) {
            try {
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(p);
                f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                return f.parse(s).getTime();
            } catch (Exception e) {
                // next pattern
            }
        }
        return 0;
    }

    static double dbl(JsonObject o, String k) {
        try { return Double.parseDouble(str(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    static void delete(Server s, String table, String id, JsonObject r) {
        r.addProperty("delete_at", iso(new Date()));
        s.put(table, id, r);
    }

    // ---------------------------------------------------------------- users: cashiers (4), employees (2), members (3)

    JsonElement addUser(Server s, Server.Call c) throws Server.Refused {
        int sid = sidOf(c), role = num(c.in, "role");
        JsonObject me = staff(s, c, sid);
        if (role != 3 && num(me, "role") != 1) throw new Server.Refused("没有权限");
        if (role != 2 && role != 3 && role != 4) throw new Server.Refused("参数错误");
        String name = str(c.in, "real_name").trim(), pn = str(c.in, "phone_number").trim();
        if (name.isEmpty()) throw new Server.Refused("请填写名称");
        if (role != 2 && !pn.matches("1[3-9]\\d{9}")) throw new Server.Refused("手机号格式错误！");
        if (role != 2) for (Map.Entry<String, JsonElement> e : s.table("users").entrySet()) {
            JsonObject u = e.getValue().getAsJsonObject();
            if (num(u, "sid") == sid && num(u, "role") == role && pn.equals(str(u, "phone_number")) && str(u, "delete_at").isEmpty())
                throw new Server.Refused(role == 3 ? "该手机号已是会员" : "该手机号已添加");
        }
        int uid = s.nextId();
        JsonObject u = new JsonObject();
        u.addProperty("uid", uid);
        u.addProperty("sid", sid);
        u.addProperty("role", role);
        u.addProperty("sex", num(c.in, "sex"));
        u.addProperty("privilege_data", num(c.in, "privilege_data"));
        u.addProperty("real_name", name);
        u.addProperty("phone_number", pn);
        for (String k : new String[]{"open_aid", "device_id", "unionid", "nickname", "headimgurl", "nk"}) u.addProperty(k, "");
        u.addProperty("arrears", 0);
        u.addProperty("integral", 0);
        u.addProperty("create_at", iso(new Date()));
        u.addProperty("last_buy_time", iso(new Date()));
        s.put("users", "" + uid, u);
        return one("uid", uid);
    }

    JsonElement editUser(Server s, Server.Call c) throws Server.Refused {
        String uid = str(c.in, "uid");
        JsonObject u = row(s, c, "users", uid, "用户不存在");
        JsonObject me = s.member(c.acid, num(u, "sid"));
        if (num(u, "role") != 3 && num(me, "role") != 1 && num(me, "uid") != num(u, "uid")) throw new Server.Refused("没有权限");
        if (c.in.has("real_name") && str(c.in, "real_name").trim().isEmpty()) throw new Server.Refused("请填写名称");
        if (c.in.has("phone_number") && num(u, "role") != 2 && !str(c.in, "phone_number").matches("1[3-9]\\d{9}"))
            throw new Server.Refused("手机号格式错误！");
        copy(c.in, u, "real_name", "phone_number", "sex", "privilege_data", "nickname", "headimgurl");
        if (c.in.has("wx_open_id") && str(c.in, "wx_open_id").isEmpty()) u.addProperty("unionid", "");
        if (c.in.has("device_id") && str(c.in, "device_id").isEmpty()) {
            // unbinding a cashier: the device and the account it joined with lose the shop
            if (num(u, "role") == 1) throw new Server.Refused("不能解绑店长");
            u.addProperty("device_id", "");
            u.addProperty("open_aid", "");
        }
        s.put("users", uid, u);
        return new JsonObject();
    }

    JsonElement deleteUser(Server s, Server.Call c) throws Server.Refused {
        String uid = str(c.in, "uid");
        JsonObject u = row(s, c, "users", uid, "用户不存在");
        if (num(u, "role") == 1) throw new Server.Refused("不能删除店长");
        if (num(s.member(c.acid, num(u, "sid")), "role") != 1) throw new Server.Refused("没有权限");
        delete(s, "users", uid, u);
        // the member's cards go with the member
        for (Map.Entry<String, JsonElement> e : new ArrayList<>(s.table("member_pockets").entrySet())) {
            JsonObject p = e.getValue().getAsJsonObject();
            if (num(p, "uid") == num(u, "uid") && str(p, "delete_at").isEmpty()) delete(s, "member_pockets", e.getKey(), p);
        }
        return new JsonObject();
    }

    /** The WeChat QR code a member or employee scans to bind; GET user/<uid> then answers its unionid. */
    JsonElement wxQr(Server s, Server.Call c) throws Server.Refused {
        String id = str(c.in, "id");
        row(s, c, "users", id, "用户不存在");
        JsonObject out = new JsonObject();
        out.addProperty("url", "https://weixin.qq.com/q/bind_" + id);
        return out;
    }

    // ---------------------------------------------------------------- member cards

    static final String[] POCKET_FIELDS = {"card_name", "sell_type_id", "frequency", "frequency_balance", "money_balance",
        "unit_price", "expire_at", "dc_pay_range", "discount", "integral"};

    JsonElement addPocket(Server s, Server.Call c) throws Server.Refused {
        int sid = sidOf(c);
        staff(s, c, sid);
        JsonObject member = s.table("users").getAsJsonObject(str(c.in, "uid"));
        if (member == null || num(member, "sid") != sid || num(member, "role") != 3 || !str(member, "delete_at").isEmpty())
            throw new Server.Refused("会员不存在");
        if (str(c.in, "card_name").trim().isEmpty()) throw new Server.Refused("请填写卡名称");
        long expire = when(str(c.in, "expire_at"));
        if (expire == 0) throw new Server.Refused("有效期不正确");
        int mpid = s.nextId();
        JsonObject p = new JsonObject();
        p.addProperty("mpid", mpid);
        p.addProperty("sid", sid);
        p.addProperty("uid", num(member, "uid"));
        p.addProperty("bid", num(c.in, "bid"));
        p.addProperty("frequency", 0);
        p.addProperty("frequency_balance", 0);
        p.addProperty("money_balance", 0);
        p.addProperty("discount", 0);
        p.addProperty("integral", 0);
        p.addProperty("dc_pay_range", "[]");
        copy(c.in, p, POCKET_FIELDS);
        if (expire <= System.currentTimeMillis()) { // a card sent without a term (the cash-back card): the app's default
            java.util.Calendar end = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            end.add(java.util.Calendar.MONTH, CARD_MONTHS);
            p.addProperty("expire_at", iso(end.getTime()));
        }
        p.addProperty("create_at", iso(new Date()));
        s.put("member_pockets", "" + mpid, p);
        return one("mpid", mpid);
    }

    JsonElement editPocket(Server s, Server.Call c) throws Server.Refused {
        String mpid = str(c.in, "mpid");
        JsonObject p = row(s, c, "member_pockets", mpid, "会员卡不存在");
        if (c.in.has("expire_at") && when(str(c.in, "expire_at")) == 0) throw new Server.Refused("有效期不正确");
        copy(c.in, p, POCKET_FIELDS);
        s.put("member_pockets", mpid, p);
        return new JsonObject();
    }

    JsonElement deletePocket(Server s, Server.Call c) throws Server.Refused {
        String mpid = str(c.in, "mpid");
        JsonObject p = row(s, c, "member_pockets", mpid, "会员卡不存在");
        if (num(s.member(c.acid, num(p, "sid")), "role") != 1) throw new Server.Refused("没有权限");
        delete(s, "member_pockets", mpid, p);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- commodities and card types

    JsonElement addCommodity(Server s, Server.Call c) throws Server.Refused {
        int sid = sidOf(c);
        staff(s, c, sid);
        String name = str(c.in, "commodity").trim();
        if (name.isEmpty()) throw new Server.Refused("请填写名称");
        for (Map.Entry<String, JsonElement> en : s.table("commodities").entrySet()) {
            JsonElement e = en.getValue();
            JsonObject o = e.getAsJsonObject();
            if (num(o, "sid") == sid && name.equals(str(o, "commodity")) && num(o, "sell_type_id") == num(c.in, "sell_type_id")
                && str(o, "delete_at").isEmpty()) throw new Server.Refused("名称已存在");
        }
        int snid = s.nextId();
        JsonObject o = new JsonObject();
        o.addProperty("snid", snid);
        o.addProperty("sid", sid);
        o.addProperty("commodity", name);
        o.addProperty("sell_type_id", num(c.in, "sell_type_id"));
        o.addProperty("unit_price", dbl(c.in, "unit_price"));
        o.addProperty("frequency", num(c.in, "frequency"));
        o.addProperty("months", num(c.in, "months"));
        o.addProperty("volume", 0);
        o.addProperty("discount", 0);
        o.addProperty("dc_pay_range", c.in.has("dc_pay_range") ? str(c.in, "dc_pay_range") : "{}");
        o.addProperty("nk", "");
        s.put("commodities", "" + snid, o);
        applySync(s, sid, snid, c.in, false);
        return one("snid", snid);
    }

    JsonElement editCommodity(Server s, Server.Call c) throws Server.Refused {
        String snid = str(c.in, "snid");
        JsonObject o = row(s, c, "commodities", snid, "商品不存在");
        if (c.in.has("commodity") && str(c.in, "commodity").trim().isEmpty()) throw new Server.Refused("请填写名称");
        for (String k : new String[]{"unit_price", "frequency", "months"})
            if (c.in.has(k)) o.addProperty(k, k.equals("unit_price") ? dbl(c.in, k) : num(c.in, k));
        copy(c.in, o, "commodity", "dc_pay_range");
        s.put("commodities", snid, o);
        applySync(s, num(o, "sid"), num(o, "snid"), c.in, true);
        return new JsonObject();
    }

    /**
     * A commodity form's "sync" {cardSnid: "[value,kind]"}: each stored-value card type of the shop gets this
     * commodity in its dc_pay_range {"snid": [value, kind]}; on an edit, the cards left out lose it.
     */
    static void applySync(Server s, int sid, int snid, JsonObject in, boolean edit) {
        if (!in.has("sync")) return;
        JsonObject sync;
        try {
            JsonElement e = in.get("sync");
            sync = e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString(e.getAsString()).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : s.table("commodities").entrySet()) {
            JsonObject card = e.getValue().getAsJsonObject();
            if (num(card, "sid") != sid || !CARD_TYPES.contains(num(card, "sell_type_id")) || !str(card, "delete_at").isEmpty()) continue;
            JsonObject range;
            try {
                JsonElement r = JsonParser.parseString(str(card, "dc_pay_range"));
                range = r.isJsonObject() ? r.getAsJsonObject() : new JsonObject();
            } catch (Exception x) {
                range = new JsonObject();
            }
            String v = sync.has(e.getKey()) ? str(sync, e.getKey()) : "";
            if (!v.isEmpty()) {
                try {
                    range.add("" + snid, JsonParser.parseString(v));
                } catch (Exception x) {
                    continue;
                }
            } else if (edit && range.has("" + snid)) {
                range.remove("" + snid);
            } else continue;
            card.addProperty("dc_pay_range", range.toString());
            s.put("commodities", e.getKey(), card);
        }
    }

    JsonElement deleteCommodity(Server s, Server.Call c) throws Server.Refused {
        String snid = str(c.in, "snid");
        JsonObject o = row(s, c, "commodities", snid, "商品不存在");
        delete(s, "commodities", snid, o);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- bills as the management screens see them

    /** A bill by its bid (the bills table is keyed by uuid). */
    static JsonObject bill(Server s, Server.Call c, String bid) throws Server.Refused {
        for (Map.Entry<String, JsonElement> e : s.table("bills").entrySet()) {
            JsonObject b = e.getValue().getAsJsonObject();
            if (str(b, "bid").equals(bid) && str(b, "delete_at").isEmpty()) {
                staff(s, c, num(b, "sid"));
                return b;
            }
        }
        throw new Server.Refused("账单不存在");
    }

    static String keyOf(Server s, String table, JsonObject row) {
        for (Map.Entry<String, JsonElement> e : s.table(table).entrySet()) if (e.getValue() == row) return e.getKey();
        return "";
    }

    static List<JsonObject> bills(Server s, int sid) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> en : s.table("bills").entrySet()) {
            JsonElement e = en.getValue();
            JsonObject b = e.getAsJsonObject();
            if (num(b, "sid") == sid && str(b, "delete_at").isEmpty()) out.add(b);
        }
        out.sort((a, b) -> str(b, "create_at").compareTo(str(a, "create_at")));
        return out;
    }

    /** The bills that used a member card: [{sell_type_id, desc, uuid}], newest first. */
    JsonElement cardRecords(Server s, Server.Call c) throws Server.Refused {
        String mpid = str(c.in, "mpid");
        JsonObject p = s.table("member_pockets").getAsJsonObject(mpid);
        if (p == null) throw new Server.Refused("会员卡不存在");
        staff(s, c, num(p, "sid"));
        JsonArray out = new JsonArray();
        for (JsonObject b : bills(s, num(p, "sid"))) {
            if (num(b, "member_card_id") != num(p, "mpid") && num(b, "mpid") != num(p, "mpid")) continue;
            JsonObject r = new JsonObject();
            r.addProperty("sell_type_id", num(b, "sell_type_id"));
            String when = str(b, "create_at");
            r.addProperty("desc", (when.length() >= 10 ? when.substring(0, 10) : when) + " ￥" + str(b, "pay_fees"));
            r.addProperty("uuid", str(b, "uuid"));
            out.add(r);
        }
        return out;
    }

    /**
     * A member's arrears: one group per bill that owed, its repayments newest first, then the bill;
     * balance is what is still owed after each row. 30 groups a page.
     */
    JsonElement arrears(Server s, Server.Call c) throws Server.Refused {
        JsonObject m = s.table("users").getAsJsonObject(str(c.in, "uid"));
        if (m == null) throw new Server.Refused("会员不存在");
        staff(s, c, num(m, "sid"));
        List<JsonObject> all = bills(s, num(m, "sid"));
        JsonArray groups = new JsonArray();
        for (JsonObject b : all) {
            if (num(b, "buyer_uid") != num(m, "uid") || num(b, "repayment_bid") != 0) continue;
            // a bill's arrears are what is still owed; what it first owed adds back its repayments
            List<JsonObject> repays = new ArrayList<>();
            for (JsonObject r : all) if (num(r, "repayment_bid") == num(b, "bid")) repays.add(0, r);
            double owed = dbl(b, "arrears");
            for (JsonObject r : repays) owed += dbl(r, "pay_fees");
            if (owed <= 0) continue;
            List<JsonObject> rows = new ArrayList<>();
            rows.add(arrearsRow(b, 0, owed, owed));
            for (JsonObject r : repays) {
                owed -= dbl(r, "pay_fees");
                rows.add(0, arrearsRow(r, dbl(r, "pay_fees"), 0, owed));
            }
            JsonArray g = new JsonArray(); // newest first: the first row's balance is what is still owed
            rows.forEach(g::add);
            groups.add(g);
        }
        int page = Math.max(num(c.in, "page"), 1);
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * 30; i < Math.min(groups.size(), page * 30); i++) out.add(groups.get(i));
        return out;
    }

    static JsonObject arrearsRow(JsonObject b, double repayment, double arrears, double balance) {
        JsonObject r = new JsonObject();
        r.addProperty("uuid", str(b, "uuid"));
        r.addProperty("bid", num(b, "bid"));
        r.addProperty("repayment", repayment);
        r.addProperty("arrears", arrears);
        r.addProperty("balance", Math.round(balance * 100) / 100.0);
        r.addProperty("create_at", str(b, "create_at"));
        return r;
    }

    /** One bill with its performance rows: what DistributionActivity edits. */
    JsonElement billPerformance(Server s, Server.Call c) throws Server.Refused {
        JsonObject b = bill(s, c, str(c.in, "bid"));
        JsonObject out = new JsonObject();
        for (String k : new String[]{"creator_uid", "member_card_id", "pay_fees", "sell_type_id", "uuid",
            "attach_pic", "create_at", "mark"}) out.add(k, b.has(k) ? b.get(k) : new com.google.gson.JsonPrimitive(""));
        JsonObject buyer = s.table("users").getAsJsonObject(str(b, "buyer_uid"));
        out.addProperty("real_name", buyer == null ? "散客" : str(buyer, "real_name"));
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> en : s.table("bill_performances").entrySet()) {
            JsonElement e = en.getValue();
            JsonObject bp = e.getAsJsonObject();
            if (num(bp, "bid") != num(b, "bid") || !str(bp, "delete_at").isEmpty()) continue;
            JsonObject r = new JsonObject();
            r.addProperty("bpid", num(bp, "bpid"));
            r.addProperty("uid", num(bp, "employee_uid"));
            JsonObject emp = s.table("users").getAsJsonObject(str(bp, "employee_uid"));
            r.addProperty("real_name", emp == null ? "" : str(emp, "real_name"));
            r.addProperty("performance", dbl(bp, "performance"));
            r.addProperty("commission", dbl(bp, "commission"));
            r.addProperty("is_appoint", bp.has("is_appoint") && bp.get("is_appoint").getAsBoolean());
            list.add(r);
        }
        out.add("list", list);
        JsonArray items = new JsonArray();
        double origin = 0; // the original price: the items' prices before the discount
        JsonElement details = b.get("items");
        if (details != null && details.isJsonArray()) for (JsonElement e : details.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject d = e.getAsJsonObject(), r = new JsonObject();
            origin += dbl(d, "unit_price") * Math.max(1, num(d, "amount"));
            r.addProperty("title", str(d, "commodity").isEmpty() ? str(d, "title") : str(d, "commodity"));
            r.addProperty("desc", "x" + (str(d, "amount").isEmpty() ? "1" : str(d, "amount")));
            items.add(r);
        }
        out.add("items", items);
        out.addProperty("origin_price", Math.round(origin * 100) / 100.0);
        return out;
    }

    /** {"<bpid>": {bpid, performance, commission}}: each performance row of a bill gets its amounts. */
    JsonElement setPerformances(Server s, Server.Call c) throws Server.Refused {
        List<Map.Entry<String, JsonObject>> rows = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : c.in.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject in = e.getValue().getAsJsonObject();
            String bpid = str(in, "bpid");
            JsonObject bp = row(s, c, "bill_performances", bpid, "业绩不存在");
            if (dbl(in, "performance") < 0 || dbl(in, "commission") < 0) throw new Server.Refused("金额不能为负数");
            JsonObject upd = bp.deepCopy();
            upd.addProperty("performance", dbl(in, "performance"));
            upd.addProperty("commission", dbl(in, "commission"));
            rows.add(Map.entry(keyOf(s, "bill_performances", bp), upd));
        }
        if (rows.isEmpty()) throw new Server.Refused("参数错误");
        for (Map.Entry<String, JsonObject> r : rows) s.put("bill_performances", r.getKey(), r.getValue());
        return new JsonObject();
    }

    /** A bill's remark (mark) and photo (attach_pic); the bill counts as processed from then on. */
    JsonElement editBill(Server s, Server.Call c) throws Server.Refused {
        JsonObject b = bill(s, c, str(c.in, "bid"));
        copy(c.in, b, "mark", "attach_pic");
        b.addProperty("processed", 1);
        s.put("bills", keyOf(s, "bills", b), b);
        return new JsonObject();
    }
}
