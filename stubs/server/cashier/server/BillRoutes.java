package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Checkout: a submitted bill (POST bill) is stored with what it does to the member: the cards it opens,
 * recharges or spends (member_pockets), the points it gives or takes (the member's 积分卡 and users.integral),
 * the arrears it leaves or repays (bills.arrears, users.arrears), and one bill_performances row per serving
 * staff member. GET bill/<uuid> is the receipt the app prints; DELETE bill cancels a bill and undoes all of it.
 * Rows use the field names of the app's models (BillSync, BillPerformanceSync, MemberCardSync, UserSync).
 */
public class BillRoutes implements Server.Routes {
    static final int PAY_FREE = 5, PAY_ARREARS = 6;

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        String m = c.method, p = c.path;
        if (m.equals("POST") && p.equals("bill")) return submit(s, c);
        if (m.equals("GET") && p.equals("bill/print")) return receipt(s, c, uuidOf(s, Server.num(c.in, "open_bid")));
        if (m.equals("GET") && p.startsWith("bill/") && p.indexOf('/', 5) < 0 && !p.equals("bill/info")) return receipt(s, c, p.substring(5));
        if (m.equals("DELETE") && p.equals("bill")) return cancel(s, c);
        return null;
    }

    static BigDecimal dec(JsonObject o, String k) {
        try { return new BigDecimal(Server.str(o, k)); } catch (NumberFormatException e) { return BigDecimal.ZERO; }
    }

    static double money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The caller's user row in the shop, or a refusal. */
    static JsonObject staff(Server s, Server.Call c, int sid) throws Server.Refused {
        JsonObject u = s.member(s.account(c) == null ? "" : c.acid, sid);
        if (u == null) throw new Server.Refused("门店不存在");
        return u;
    }

    static JsonObject user(Server s, int uid) {
        return uid <= 0 ? null : s.table("users").getAsJsonObject("" + uid);
    }

    JsonElement submit(Server s, Server.Call c) throws Server.Refused {
        JsonObject in = c.in;
        JsonObject shop = in.has("shop") && in.get("shop").isJsonObject() ? in.getAsJsonObject("shop") : new JsonObject();
        int sid = Server.num(shop, "sid");
        JsonObject me = staff(s, c, sid);
        JsonArray items = in.has("items") && in.get("items").isJsonArray() ? in.getAsJsonArray("items") : new JsonArray();
        JsonArray pays = in.has("pays") && in.get("pays").isJsonArray() ? in.getAsJsonArray("pays") : new JsonArray();
        JsonArray employees = in.has("employees") && in.get("employees").isJsonArray() ? in.getAsJsonArray("employees") : new JsonArray();
        if (items.size() == 0) throw new Server.Refused("请先选择购买项！");
        JsonObject member = in.has("member") && in.get("member").isJsonObject() ? in.getAsJsonObject("member") : new JsonObject();
        int buyer = Server.num(member, "uid");
        JsonObject buyerRow = user(s, buyer);
        if (buyer > 0 && (buyerRow == null || Server.num(buyerRow, "sid") != sid || !Server.str(buyerRow, "delete_at").isEmpty()))
            throw new Server.Refused("会员不存在");
        int sellType = Server.num(items.get(0).getAsJsonObject(), "sell_type_id");
        Date now = new Date();
        int bid = s.nextId();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        JsonArray undo = new JsonArray();

        // what was paid, what stays owed, and the card spent
        BigDecimal paid = BigDecimal.ZERO, arrears = BigDecimal.ZERO;
        int cardSpent = 0;
        for (JsonElement e : pays) {
            JsonObject pay = e.getAsJsonObject();
            int id = Server.num(pay, "id");
            BigDecimal fee = dec(pay, "fee");
            if (id == PAY_ARREARS) {
                if (buyer <= 0) throw new Server.Refused("散客不能欠款");
                arrears = arrears.add(fee);
            } else if (id > 10) {
                JsonObject card = pocket(s, id, buyer, sid);
                if (card == null) throw new Server.Refused("会员卡不存在");
                if (Server.time(Server.str(card, "expire_at")) < now.getTime()) throw new Server.Refused("会员卡已过期");
                if (dec(card, "money_balance").compareTo(fee) < 0) throw new Server.Refused("会员卡余额不足！");
                cardSpent = id;
                paid = paid.add(fee);
            } else if (id != PAY_FREE) {
                paid = paid.add(fee);
            }
        }
        if (cardSpent > 0) change(s, undo, cardSpent, "money_balance", paid.negate(), bid);

        int touched = cardSpent;
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            int type = Server.num(item, "sell_type_id"), amount = Math.max(1, Server.num(item, "amount"));
            switch (type) {
                case 1: case 3: case 7: case 12: case 13: case 15: // a new card
                    if (buyer <= 0) throw new Server.Refused("散客不能开卡");
                    for (int i = 0; i < amount; i++) touched = openCard(s, undo, item, type, buyer, sid, bid, now, BigDecimal.ZERO);
                    break;
                case 4: { // recharge a stored-value card; a 返额卡 bought from the type list is the member's only one
                    int mpid = Server.num(item, "snid");
                    JsonObject card = mpid > 0 ? pocket(s, mpid, buyer, sid) : cardOfType(s, buyer, sid, 13);
                    BigDecimal sum = dec(item, "unit_price").multiply(BigDecimal.valueOf(amount)).add(dec(in, "cash_back"));
                    if (mpid > 0 && card == null) throw new Server.Refused("会员卡不存在");
                    if (card == null) {
                        JsonObject tpl = item.deepCopy();
                        tpl.addProperty("unit_price", 0);
                        touched = openCard(s, undo, tpl, 13, buyer, sid, bid, now, sum);
                    } else {
                        touched = Server.num(card, "mpid");
                        change(s, undo, touched, "money_balance", sum, bid);
                    }
                    break;
                }
                case 6: case 8: { // use a counting or time card
                    int mpid = Server.num(item, "snid");
                    JsonObject card = pocket(s, mpid, buyer, sid);
                    if (card == null) throw new Server.Refused("会员卡不存在");
                    if (Server.time(Server.str(card, "expire_at")) < now.getTime()) throw new Server.Refused("会员卡已过期");
                    if (type == 6) {
                        if (Server.num(card, "frequency_balance") < amount) throw new Server.Refused("次卡剩余次数不足");
                        change(s, undo, mpid, "frequency_balance", BigDecimal.valueOf(-amount), bid);
                    }
                    touched = mpid;
                    if (cardSpent == 0) cardSpent = mpid;
                    break;
                }
                case 16: { // repay the arrears of an earlier bill
                    JsonObject old = byBid(s, Server.num(in, "repayment_bid"));
                    if (old == null || Server.num(old, "buyer_uid") != buyer) throw new Server.Refused("欠款账单不存在");
                    BigDecimal owed = dec(old, "arrears"), repay = paid.min(owed);
                    if (repay.signum() <= 0) throw new Server.Refused("该账单没有欠款");
                    change(s, undo, "bills", Server.str(old, "uuid"), "arrears", repay.negate());
                    change(s, undo, "users", "" + buyer, "arrears", repay.negate());
                    break;
                }
                default:
            }
            change(s, undo, "commodities", Server.str(item, "snid"), "volume", BigDecimal.valueOf(amount)); // its commodity's sales count
        }
        // points: given (or taken back for a redemption) on the member's points card and profile
        int integral = Server.num(in, "integral");
        if (sellType == 10) {
            integral = 0;
            for (JsonElement e : items) integral -= Server.num(e.getAsJsonObject(), "integral") * Math.max(1, Server.num(e.getAsJsonObject(), "amount"));
        }
        if (buyer > 0 && integral != 0) {
            JsonObject card = cardOfType(s, buyer, sid, 9);
            if (integral < 0 && (card == null || Server.num(card, "integral") < -integral)) throw new Server.Refused("积分不足");
            if (card == null) {
                JsonObject tpl = new JsonObject();
                tpl.addProperty("commodity", "积分卡");
                card = s.table("member_pockets").getAsJsonObject("" + openCard(s, undo, tpl, 9, buyer, sid, bid, now, BigDecimal.ZERO));
            }
            change(s, undo, Server.num(card, "mpid"), "integral", BigDecimal.valueOf(integral), bid);
            change(s, undo, "users", "" + buyer, "integral", BigDecimal.valueOf(integral));
        }
        if (arrears.signum() > 0) change(s, undo, "users", "" + buyer, "arrears", arrears);
        if (buyerRow != null) {
            buyerRow.addProperty("last_buy_time", Server.iso(now));
            s.put("users", "" + buyer, buyerRow);
        }

        JsonObject creator = in.has("creator") && in.get("creator").isJsonObject() ? in.getAsJsonObject("creator") : new JsonObject();
        int creatorUid = Server.num(creator, "uid") > 0 ? Server.num(creator, "uid") : Server.num(me, "uid");
        JsonObject bill = new JsonObject();
        bill.addProperty("uuid", uuid);
        bill.addProperty("bid", bid);
        bill.addProperty("sid", sid);
        bill.addProperty("buyer_uid", buyer);
        bill.addProperty("creator_uid", creatorUid);
        bill.addProperty("member_card_id", cardSpent);
        bill.addProperty("mpid", touched);
        bill.addProperty("sell_type_id", sellType);
        bill.addProperty("pay_fees", money(paid));
        bill.addProperty("arrears", money(arrears));
        bill.addProperty("repayment_bid", Server.num(in, "repayment_bid"));
        bill.addProperty("discount", dec(in, "discount").doubleValue());
        bill.addProperty("integral", integral);
        bill.addProperty("cash_back", money(dec(in, "cash_back")));
        bill.addProperty("mark", "");
        bill.addProperty("create_at", Server.iso(now));
        bill.add("member", member);
        bill.add("creator", creator);
        bill.add("items", items);
        bill.add("pays", pays);
        bill.add("employees", employees);
        s.put("bills", uuid, bill);

        // the serving staff: the takings are their performance, shared equally; commission is set later
        int n = employees.size();
        for (JsonElement e : employees) {
            JsonObject emp = e.getAsJsonObject();
            int bpid = s.nextId();
            JsonObject bp = new JsonObject();
            bp.addProperty("bpid", bpid);
            bp.addProperty("bid", bid);
            bp.addProperty("sid", sid);
            bp.addProperty("buyer_uid", buyer);
            bp.addProperty("employee_uid", Server.num(emp, "uid"));
            bp.addProperty("member_card_id", cardSpent);
            bp.addProperty("pay_fees", money(paid));
            bp.addProperty("performance", money(paid.divide(BigDecimal.valueOf(n), 2, RoundingMode.HALF_UP)));
            bp.addProperty("commission", 0);
            bp.addProperty("is_appoint", emp.has("is_appoint") && emp.get("is_appoint").getAsBoolean());
            bp.addProperty("mark", "");
            bp.addProperty("create_at", Server.iso(now));
            s.put("bill_performances", "" + bpid, bp);
        }
        s.table("bill_undo").add(uuid, undo);

        JsonObject out = new JsonObject();
        out.addProperty("uuid", uuid);
        out.addProperty("bid", bid);
        return out;
    }

    /** A live card of the member in the shop, by mpid. */
    static JsonObject pocket(Server s, int mpid, int uid, int sid) {
        JsonObject p = s.table("member_pockets").getAsJsonObject("" + mpid);
        if (p == null || Server.num(p, "uid") != uid || Server.num(p, "sid") != sid || !Server.str(p, "delete_at").isEmpty()) return null;
        return p;
    }

    static JsonObject cardOfType(Server s, int uid, int sid, int type) {
        for (Map.Entry<String, JsonElement> e : s.table("member_pockets").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            if (Server.num(p, "uid") == uid && Server.num(p, "sid") == sid && Server.num(p, "sell_type_id") == type
                && Server.str(p, "delete_at").isEmpty()) return p;
        }
        return null;
    }

    /** The uuid of a live bill by its bid (the open_bid of the auto-print screen), or "". */
    static String uuidOf(Server s, int bid) {
        JsonObject b = byBid(s, bid);
        return b == null ? "" : Server.str(b, "uuid");
    }

    static JsonObject byBid(Server s, int bid) {
        for (Map.Entry<String, JsonElement> e : s.table("bills").entrySet()) {
            JsonObject b = e.getValue().getAsJsonObject();
            if (Server.num(b, "bid") == bid && Server.str(b, "delete_at").isEmpty()) return b;
        }
        return null;
    }

    /** A member's new card from a sold item: counts, money and expiry from the commodity sold. */
    static int openCard(Server s, JsonArray undo, JsonObject item, int type, int uid, int sid, int bid, Date now, BigDecimal extra) {
        int mpid = s.nextId();
        int months = Server.num(item, "months");
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        if (months > 0) cal.add(Calendar.MONTH, months); else cal.add(Calendar.YEAR, 100);
        JsonObject commodity = s.table("commodities").getAsJsonObject(Server.str(item, "snid"));
        JsonObject p = new JsonObject();
        p.addProperty("mpid", mpid);
        p.addProperty("sid", sid);
        p.addProperty("bid", bid);
        p.addProperty("uid", uid);
        p.addProperty("snid", Server.num(item, "snid"));
        p.addProperty("sell_type_id", type);
        p.addProperty("card_name", Server.str(item, "commodity"));
        p.addProperty("frequency", Server.num(item, "frequency"));
        p.addProperty("frequency_balance", type == 1 ? Server.num(item, "frequency") : 0);
        BigDecimal money = type == 3 || type == 12 || type == 13 ? dec(item, "unit_price") : BigDecimal.ZERO;
        p.addProperty("money_balance", money(money.add(extra)));
        p.addProperty("integral", 0);
        p.addProperty("discount", dec(item, "discount").doubleValue());
        p.addProperty("expire_at", Server.iso(cal.getTime()));
        p.addProperty("dc_pay_range", commodity == null || Server.str(commodity, "dc_pay_range").isEmpty() ? "[]" : Server.str(commodity, "dc_pay_range"));
        p.addProperty("create_at", Server.iso(now));
        s.put("member_pockets", "" + mpid, p);
        JsonObject u = new JsonObject();
        u.addProperty("table", "member_pockets");
        u.addProperty("id", "" + mpid);
        u.addProperty("created", true);
        undo.add(u);
        return mpid;
    }

    static void change(Server s, JsonArray undo, int mpid, String field, BigDecimal by, int bid) {
        change(s, undo, "member_pockets", "" + mpid, field, by);
    }

    /** Adds by to a number field of a row, noting it so a cancel can take it back. */
    static void change(Server s, JsonArray undo, String table, String id, String field, BigDecimal by) {
        JsonObject row = s.table(table).getAsJsonObject(id);
        if (row == null) return;
        BigDecimal v = dec(row, field).add(by);
        if (field.equals("money_balance") || field.equals("arrears")) row.addProperty(field, money(v));
        else row.addProperty(field, v.intValue());
        s.put(table, id, row);
        JsonObject u = new JsonObject();
        u.addProperty("table", table);
        u.addProperty("id", id);
        u.addProperty("field", field);
        u.addProperty("by", by.toPlainString());
        undo.add(u);
    }

    static final String[] TYPES = {"项目", "次卡", "商品", "折扣储值卡", "储值卡充值", "", "划次卡", "时段卡", "划时段卡", "积分卡",
        "积分兑换", "积分充值", "会员价储值卡", "返额储值卡", "附加费", "折扣特权卡", "还款"};

    static String typeName(int t) {
        return t >= 0 && t < TYPES.length ? TYPES[t] : "";
    }

    static String fmt(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The receipt of a bill, as BluetoothPrinter prints it: header "key:value" pairs, body lines, footer lines. */
    JsonElement receipt(Server s, Server.Call c, String uuid) throws Server.Refused {
        JsonObject bill = s.table("bills").getAsJsonObject(uuid);
        if (bill == null || !Server.str(bill, "delete_at").isEmpty()) throw new Server.Refused("票据不存在");
        int sid = Server.num(bill, "sid");
        staff(s, c, sid);
        JsonObject shop = s.table("shops").getAsJsonObject("" + sid);
        JsonObject out = new JsonObject();
        out.addProperty("shop_name", shop == null ? "-" : Server.str(shop, "shop_name"));
        out.addProperty("tel", shop == null || Server.str(shop, "tel").isEmpty() ? "-" : Server.str(shop, "tel"));
        JsonArray header = new JsonArray();
        header.add("单号:" + Server.num(bill, "bid"));
        header.add("时间:" + new java.text.SimpleDateFormat("yyyy-MM-dd HH.mm").format(new Date(Server.time(Server.str(bill, "create_at")))));
        JsonObject member = bill.getAsJsonObject("member");
        JsonObject buyer = user(s, Server.num(bill, "buyer_uid"));
        header.add("顾客:" + (buyer == null ? Server.str(member, "real_name") : Server.str(buyer, "real_name")));
        JsonObject creator = user(s, Server.num(bill, "creator_uid"));
        header.add("收银:" + (creator == null ? "-" : Server.str(creator, "real_name")));
        header.add("类型:" + typeName(Server.num(bill, "sell_type_id")));
        out.add("header", header);
        JsonArray body = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement e : bill.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            int amount = Math.max(1, Server.num(it, "amount"));
            BigDecimal sum = dec(it, "unit_price").multiply(BigDecimal.valueOf(amount));
            total = total.add(sum);
            int type = Server.num(it, "sell_type_id");
            body.add(Server.str(it, "commodity") + " x" + amount + (type == 10 ? " " + Server.num(it, "integral") * amount + "积分" : " ￥" + fmt(sum)));
        }
        out.add("body", body);
        JsonArray footer = new JsonArray();
        footer.add("合计：￥" + fmt(total));
        BigDecimal discount = dec(bill, "discount");
        if (discount.signum() > 0 && discount.compareTo(BigDecimal.TEN) < 0) footer.add("折扣：" + discount.stripTrailingZeros().toPlainString() + "折");
        for (JsonElement e : bill.getAsJsonArray("pays")) {
            JsonObject pay = e.getAsJsonObject();
            if (Server.num(pay, "id") == PAY_FREE) footer.add("免单");
            else footer.add(Server.str(pay, "typeName") + "：￥" + fmt(dec(pay, "fee")));
        }
        if (dec(bill, "cash_back").signum() > 0) footer.add("赠送：￥" + fmt(dec(bill, "cash_back")));
        if (Server.num(bill, "integral") != 0) footer.add("积分：" + Server.num(bill, "integral"));
        JsonObject card = s.table("member_pockets").getAsJsonObject("" + Server.num(bill, "mpid"));
        if (card != null && Server.str(card, "delete_at").isEmpty()) {
            int t = Server.num(card, "sell_type_id");
            if (t == 1) footer.add(Server.str(card, "card_name") + "剩余：" + Server.num(card, "frequency_balance") + "次");
            else if (t == 3 || t == 12 || t == 13) footer.add(Server.str(card, "card_name") + "余额：￥" + fmt(dec(card, "money_balance")));
        }
        if (buyer != null && dec(buyer, "arrears").signum() > 0) footer.add("欠款：￥" + fmt(dec(buyer, "arrears")));
        out.add("footer", footer);
        return out;
    }

    /** Cancels a bill: it and its performance rows are deleted, and what it did to cards, points and arrears is undone. */
    JsonElement cancel(Server s, Server.Call c) throws Server.Refused {
        String uuid = Server.str(c.in, "uuid");
        JsonObject bill = s.table("bills").getAsJsonObject(uuid);
        if (bill == null || !Server.str(bill, "delete_at").isEmpty()) throw new Server.Refused("票据不存在");
        int sid = Server.num(bill, "sid");
        staff(s, c, sid);
        for (Map.Entry<String, JsonElement> e : s.table("bills").entrySet()) {
            JsonObject b = e.getValue().getAsJsonObject();
            if (Server.num(b, "repayment_bid") == Server.num(bill, "bid") && Server.str(b, "delete_at").isEmpty())
                throw new Server.Refused("该账单已有还款，不能撤单");
        }
        JsonArray undo = s.table("bill_undo").has(uuid) ? s.table("bill_undo").getAsJsonArray(uuid) : new JsonArray();
        for (int i = undo.size() - 1; i >= 0; i--) {
            JsonObject u = undo.get(i).getAsJsonObject();
            JsonObject row = s.table(Server.str(u, "table")).getAsJsonObject(Server.str(u, "id"));
            if (row == null) continue;
            if (u.has("created")) row.addProperty("delete_at", Server.iso(new Date()));
            else {
                BigDecimal v = dec(row, Server.str(u, "field")).subtract(new BigDecimal(Server.str(u, "by")));
                if (Server.str(u, "field").equals("money_balance") || Server.str(u, "field").equals("arrears")) row.addProperty(Server.str(u, "field"), money(v));
                else row.addProperty(Server.str(u, "field"), v.intValue());
            }
            s.put(Server.str(u, "table"), Server.str(u, "id"), row);
        }
        s.table("bill_undo").remove(uuid);
        String at = Server.iso(new Date());
        for (Map.Entry<String, JsonElement> e : s.table("bill_performances").entrySet()) {
            JsonObject bp = e.getValue().getAsJsonObject();
            if (Server.num(bp, "bid") == Server.num(bill, "bid") && Server.str(bp, "delete_at").isEmpty()) {
                bp.addProperty("delete_at", at);
                s.put("bill_performances", e.getKey(), bp);
            }
        }
        bill.addProperty("delete_at", at);
        s.put("bills", uuid, bill);
        return new JsonObject();
    }
}
