package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reports: every answer is computed from the stored bills (as BillRoutes stores them: pays [{id, fee}], items,
 * member, creator), bill_performances, member_pockets, users and shops. Days and months are local time.
 * Also the shop's data wipe (DELETE shop/clean), which deletes its bills, performances and member cards.
 */
public class AnalysisRoutes implements Server.Routes {
    /** Pay ids of ShopConfig: 0 现金 .. 4 其它, 5 免单, 6 欠款; a larger id is the member card (mpid) spent. */
    static final String[] PAY_TYPES = {"现金", "银联卡", "微支付", "支付宝", "其它", "免单"};
    /** Stored-value card types, as CashierAnalysis lists them: 折扣, 会员价, 返额. */
    static final int[] DEBIT_CARDS = {3, 12, 13};
    static final int[] SELL_TYPES = {0, 1, 2, 3, 4, 7, 12, 13, 14, 15, 16};
    static final String[] SEX = {"男客", "女客", "未知"};

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        String m = c.method, p = c.path;
        if (m.equals("DELETE") && p.equals("shop/clean")) return clean(s, c);
        if (!m.equals("GET") || !p.startsWith("analysis/")) return null;
        switch (p.substring(9)) {
            case "bills": return dayBills(s, c);
            case "bills/month": return month(s, c);
            case "cashier": return cashiers(s, c);
            case "cashier/stock": return stock(s, c, false);
            case "cashier/card": return cards(s, c);
            case "cashier/card/stock": return stock(s, c, true);
            case "cashier/card/print": return print(s, c);
            case "consumption": return consumption(s, c);
            case "bill/member/list": return memberBills(s, c);
            case "bill/sellType/chart": return shopChart(s, c, "sellType");
            case "bill/chart": return shopChart(s, c, "pay");
            case "bill/mc/chart": return shopChart(s, c, "mc");
            case "gender/chart": return shopChart(s, c, "gender");
            case "employee/chart": return staffChart(s, c, "performance");
            case "employee/commission/chart": return staffChart(s, c, "commission");
            case "employee/mc/chart": return staffChart(s, c, "mc");
            case "employee/appoint/chart": return staffChart(s, c, "appoint");
            case "employee/gender/chart": return staffChart(s, c, "gender");
            default: return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    static int sid(Server.Call c) {
        return Server.num(c.in, "sid") != 0 ? Server.num(c.in, "sid") : c.sid;
    }

    /** The caller's user row in the shop, or a refusal. */
    static JsonObject me(Server s, Server.Call c, int sid) throws Server.Refused {
        JsonObject u = s.member(s.account(c) == null ? "" : c.acid, sid);
        if (u == null) throw new Server.Refused("门店不存在");
        return u;
    }

    static boolean isBoss(JsonObject u) {
        return Server.num(u, "role") == 1 || Server.num(u, "privilege_data") == 1;
    }

    static boolean live(JsonObject row) {
        return Server.str(row, "delete_at").isEmpty();
    }

    static List<JsonObject> rows(Server s, String table, int sid) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.table(table).entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            if (Server.num(r, "sid") == sid && live(r)) out.add(r);
        }
        return out;
    }

    static long at(JsonObject row) {
        return Server.time(Server.str(row, "create_at"));
    }

    /** The shop's live bills created in [from, to), newest first. */
    static List<JsonObject> bills(Server s, int sid, long from, long to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : rows(s, "bills", sid)) if (at(b) >= from && at(b) < to) out.add(b);
        out.sort(Comparator.comparingLong(AnalysisRoutes::at).reversed());
        return out;
    }

    /** "yyyy-MM-dd" is that day, "yyyy-MM" that month: {start, end} in local time. */
    static long[] range(String date) throws Server.Refused {
        boolean day = date.length() > 7;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM").parse(date));
            long from = cal.getTimeInMillis();
            cal.add(day ? Calendar.DAY_OF_MONTH : Calendar.MONTH, 1);
            return new long[]{from, cal.getTimeInMillis()};
        } catch (ParseException e) {
            throw new Server.Refused("日期格式错误");
        }
    }

    static long[] month(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        long from = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        return new long[]{from, cal.getTimeInMillis()};
    }

    static JsonArray pays(JsonObject bill) {
        return bill.has("pays") && bill.get("pays").isJsonArray() ? bill.getAsJsonArray("pays") : new JsonArray();
    }

    static JsonArray items(JsonObject bill) {
        return bill.has("items") && bill.get("items").isJsonArray() ? bill.getAsJsonArray("items") : new JsonArray();
    }

    /** The sell type of the member card a pay spent, or -1 when the pay is no card. */
    static int cardType(Server s, JsonObject pay) {
        int id = Server.num(pay, "id");
        if (id <= 10) return -1;
        JsonObject p = s.table("member_pockets").getAsJsonObject("" + id);
        return p == null ? -1 : Server.num(p, "sell_type_id");
    }

    static boolean debit(int type) {
        for (int t : DEBIT_CARDS) if (t == type) return true;
        return false;
    }

    /** What the bill took from stored-value cards. */
    static BigDecimal cardFees(Server s, JsonObject bill) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonElement e : pays(bill)) if (debit(cardType(s, e.getAsJsonObject()))) sum = sum.add(dec(e.getAsJsonObject(), "fee"));
        return sum;
    }

    static JsonObject user(Server s, int uid) {
        return uid <= 0 ? null : s.table("users").getAsJsonObject("" + uid);
    }

    static String name(Server s, int uid, JsonObject bill, String part) {
        JsonObject u = user(s, uid);
        if (u != null) return Server.str(u, "real_name");
        JsonObject o = bill != null && bill.has(part) && bill.get(part).isJsonObject() ? bill.getAsJsonObject(part) : null;
        return o == null || Server.str(o, "real_name").isEmpty() ? "散客" : Server.str(o, "real_name");
    }

    /** 0 男, 1 女, 2 unknown; a walk-in customer by the sex the bill carries. */
    static int sex(Server s, int uid, JsonObject bill) {
        JsonObject u = user(s, uid);
        if (u == null && bill != null && bill.has("member") && bill.get("member").isJsonObject()) u = bill.getAsJsonObject("member");
        int sex = u == null ? 0 : Server.num(u, "sex");
        return sex == 1 ? 0 : sex == 2 ? 1 : 2;
    }

    static BigDecimal dec(JsonObject o, String k) {
        try { return new BigDecimal(Server.str(o, k)); } catch (NumberFormatException e) { return BigDecimal.ZERO; }
    }

    static String fmt(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The sell types' names (ShopCate), by id. */
    static String typeName(int t) {
        String[] names = {"项目", "次卡", "商品", "折扣储值卡", "储值卡充值", "", "划次卡", "时段卡", "划时段卡", "积分卡",
            "积分兑换", "积分充值", "会员价储值卡", "返额储值卡", "附加费", "折扣特权卡", "还款"};
        return t >= 0 && t < names.length ? names[t] : "";
    }

    static double money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    static String local(long t, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(t));
    }

    static int page(Server.Call c) {
        return Math.max(1, Server.num(c.in, "p"));
    }

    // ---------------------------------------------------------------- wipe

    /** Deletes the shop's bills, performances and member cards, and clears its members' arrears and points. Boss only. */
    JsonElement clean(Server s, Server.Call c) throws Server.Refused {
        int sid = sid(c);
        if (Server.num(me(s, c, sid), "role") != 1) throw new Server.Refused("没有权限");
        String now = Server.iso(new Date());
        for (String t : new String[]{"bills", "bill_performances", "member_pockets"}) {
            for (Map.Entry<String, JsonElement> e : s.table(t).entrySet()) {
                JsonObject r = e.getValue().getAsJsonObject();
                if (Server.num(r, "sid") != sid || !live(r)) continue;
                r.addProperty("delete_at", now);
                s.put(t, e.getKey(), r);
            }
        }
        for (Map.Entry<String, JsonElement> e : s.table("users").entrySet()) {
            JsonObject u = e.getValue().getAsJsonObject();
            if (Server.num(u, "sid") != sid || Server.num(u, "role") != 3 || !live(u)) continue;
            if (dec(u, "arrears").signum() == 0 && Server.num(u, "integral") == 0) continue;
            u.addProperty("arrears", 0);
            u.addProperty("integral", 0);
            s.put("users", e.getKey(), u);
        }
        return new JsonObject();
    }

    // ---------------------------------------------------------------- bills

    /** One day's bills, newest first (BillAdapter, VOBListActivity). */
    JsonElement dayBills(Server s, Server.Call c) throws Server.Refused {
        int sid = sid(c);
        me(s, c, sid);
        long[] r = range(Server.str(c.in, "date"));
        JsonArray out = new JsonArray();
        for (JsonObject b : bills(s, sid, r[0], r[1])) {
            JsonObject o = new JsonObject();
            o.addProperty("bid", Server.num(b, "bid"));
            o.addProperty("uuid", Server.str(b, "uuid"));
            o.addProperty("open_bid", Server.str(b, "uuid"));
            o.addProperty("real_name", name(s, Server.num(b, "buyer_uid"), b, "member"));
            o.addProperty("member_card_id", Server.num(b, "member_card_id"));
            o.addProperty("pay_fees", money(dec(b, "pay_fees")));
            o.addProperty("member_card_fees", money(cardFees(s, b)));
            o.addProperty("sell_type_id", Server.num(b, "sell_type_id"));
            o.addProperty("at", Server.str(b, "create_at"));
            out.add(o);
        }
        return out;
    }

    /** The days of one month that have bills, newest first: takings less card use, card use, bill count. */
    JsonElement month(Server s, Server.Call c) throws Server.Refused {
        int sid = sid(c);
        me(s, c, sid);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Server.since(c.in) == 0 ? System.currentTimeMillis() : Server.since(c.in));
        long[] r = month(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        Map<String, BigDecimal[]> days = new LinkedHashMap<>();
        for (JsonObject b : bills(s, sid, r[0], r[1])) {
            BigDecimal[] d = days.computeIfAbsent(local(at(b), "yyyy-MM-dd"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal card = cardFees(s, b);
            d[0] = d[0].add(dec(b, "pay_fees").subtract(card));
            d[1] = d[1].add(card);
            d[2] = d[2].add(BigDecimal.ONE);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, BigDecimal[]> e : days.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("date", e.getKey());
            o.addProperty("amount", money(e.getValue()[0]));
            o.addProperty("dc_amount", money(e.getValue()[1]));
            o.addProperty("count", e.getValue()[2].intValue());
            out.add(o);
        }
        return out;
    }

    /** A member's bills, newest first, 15 a page. */
    JsonElement memberBills(Server s, Server.Call c) throws Server.Refused {
        int uid = Server.num(c.in, "uid");
        JsonObject u = user(s, uid);
        if (u == null || !live(u)) throw new Server.Refused("用户不存在");
        int sid = Server.num(u, "sid");
        me(s, c, sid);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject b : bills(s, sid, 0, Long.MAX_VALUE)) if (Server.num(b, "buyer_uid") == uid) mine.add(b);
        JsonArray out = new JsonArray();
        int p = page(c);
        for (int i = (p - 1) * 15; i < Math.min(mine.size(), p * 15); i++) {
            JsonObject b = mine.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("create_at", local(at(b), "yyyy-MM-dd HH:mm:ss"));
            o.addProperty("pay_fees", money(dec(b, "pay_fees")));
            o.addProperty("uuid", Server.str(b, "uuid"));
            out.add(o);
        }
        return out;
    }

    /** Members ranked by what their bills paid, 30 a page. */
    JsonElement consumption(Server s, Server.Call c) throws Server.Refused {
        int sid = sid(c);
        if (!isBoss(me(s, c, sid))) throw new Server.Refused("没有权限");
        Map<Integer, BigDecimal> fees = new LinkedHashMap<>();
        for (JsonObject b : bills(s, sid, 0, Long.MAX_VALUE)) {
            int uid = Server.num(b, "buyer_uid");
            if (uid > 0) fees.merge(uid, dec(b, "pay_fees"), BigDecimal::add);
        }
        List<Map.Entry<Integer, BigDecimal>> ranked = new ArrayList<>(fees.entrySet());
        ranked.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        JsonArray out = new JsonArray();
        int p = page(c);
        for (int i = (p - 1) * 30; i < Math.min(ranked.size(), p * 30); i++) {
            int uid = ranked.get(i).getKey();
            JsonObject u = user(s, uid);
            JsonObject o = new JsonObject();
            o.addProperty("uid", uid);
            o.addProperty("real_name", u == null ? "" : Server.str(u, "real_name"));
            o.addProperty("headimgurl", u == null ? "" : Server.str(u, "headimgurl"));
            o.addProperty("sex", u == null ? 0 : Server.num(u, "sex"));
            o.addProperty("fees", money(ranked.get(i).getValue()));
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- cashier hand-over

    /** The bills of the period that the caller may see, by cashier: a boss sees every cashier, others themselves. */
    static Map<Integer, List<JsonObject>> byCashier(Server s, Server.Call c) throws Server.Refused {
        int sid = sid(c);
        JsonObject me = me(s, c, sid);
        long[] r = range(Server.str(c.in, "date"));
        Map<Integer, List<JsonObject>> out = new TreeMap<>();
        for (JsonObject b : bills(s, sid, r[0], r[1])) {
            int uid = Server.num(b, "creator_uid");
            if (isBoss(me) || uid == Server.num(me, "uid")) out.computeIfAbsent(uid, k -> new ArrayList<>()).add(b);
        }
        return out;
    }

    /** Per cashier: a total row, then one row per pay type (in PAY_TYPES order, so a row's index is its pay id). */
    JsonElement cashiers(Server s, Server.Call c) throws Server.Refused {
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, List<JsonObject>> e : byCashier(s, c).entrySet()) {
            BigDecimal[] sums = new BigDecimal[PAY_TYPES.length];
            java.util.Arrays.fill(sums, BigDecimal.ZERO);
            for (JsonObject b : e.getValue())
                for (JsonElement pe : pays(b)) {
                    int id = Server.num(pe.getAsJsonObject(), "id");
                    if (id >= 0 && id < PAY_TYPES.length) sums[id] = sums[id].add(dec(pe.getAsJsonObject(), "fee"));
                }
            String operator = name(s, e.getKey(), e.getValue().get(0), "creator");
            JsonArray rows = new JsonArray();
            BigDecimal total = BigDecimal.ZERO;
            for (BigDecimal v : sums) total = total.add(v);
            rows.add(state(operator, e.getKey(), "合计", total));
            for (int i = 0; i < PAY_TYPES.length; i++) rows.add(state(operator, e.getKey(), PAY_TYPES[i], sums[i]));
            out.add(rows);
        }
        return out;
    }

    static JsonObject state(String operator, int uid, String type, BigDecimal amount) {
        JsonObject o = new JsonObject();
        o.addProperty("operator", operator);
        o.addProperty("uid", uid);
        o.addProperty("type_name", type);
        o.addProperty("amount", money(amount));
        return o;
    }

    /** Card use per cashier: money from 折扣/会员价/返额 cards, then times of 次卡 and 时段卡 used. */
    JsonElement cards(Server s, Server.Call c) throws Server.Refused {
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, List<JsonObject>> e : byCashier(s, c).entrySet()) {
            double[] data = cardUse(s, e.getValue());
            JsonObject o = new JsonObject();
            o.addProperty("Operator", name(s, e.getKey(), e.getValue().get(0), "creator"));
            o.addProperty("CreatorUid", e.getKey());
            o.addProperty("Total", money(BigDecimal.valueOf(data[0] + data[1] + data[2])));
            JsonArray d = new JsonArray();
            for (double v : data) d.add(v);
            o.add("Data", d);
            out.add(o);
        }
        return out;
    }

    static double[] cardUse(Server s, List<JsonObject> bills) {
        BigDecimal[] money = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        int counting = 0, timed = 0;
        for (JsonObject b : bills) {
            for (JsonElement pe : pays(b)) {
                int t = cardType(s, pe.getAsJsonObject());
                for (int i = 0; i < DEBIT_CARDS.length; i++)
                    if (t == DEBIT_CARDS[i]) money[i] = money[i].add(dec(pe.getAsJsonObject(), "fee"));
            }
            for (JsonElement ie : items(b)) {
                int t = Server.num(ie.getAsJsonObject(), "sell_type_id"), n = Math.max(1, Server.num(ie.getAsJsonObject(), "amount"));
                if (t == 6) counting += n;
                if (t == 8) timed += n;
            }
        }
        return new double[]{money(money[0]), money(money[1]), money(money[2]), counting, timed};
    }

    /** One cashier's bills behind a row: a pay type (pay_type_id 0-5), or with card a card type (3, 12, 13, 6, 8). */
    JsonElement stock(Server s, Server.Call c, boolean card) throws Server.Refused {
        int uid = Server.num(c.in, "uid"), type = Server.num(c.in, "pay_type_id");
        List<JsonObject> list = byCashier(s, c).getOrDefault(uid, new ArrayList<>());
        JsonArray out = new JsonArray();
        for (JsonObject b : list) {
            BigDecimal fee = null;
            if (card && (type == 6 || type == 8)) {
                for (JsonElement ie : items(b)) if (Server.num(ie.getAsJsonObject(), "sell_type_id") == type) fee = dec(b, "pay_fees");
            } else {
                for (JsonElement pe : pays(b)) {
                    JsonObject pay = pe.getAsJsonObject();
                    boolean hit = card ? cardType(s, pay) == type : Server.num(pay, "id") == type;
                    if (hit) fee = (fee == null ? BigDecimal.ZERO : fee).add(dec(pay, "fee"));
                }
            }
            if (fee == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("create_at", local(at(b), "yyyy-MM-dd"));
            o.addProperty("bid", Server.num(b, "bid"));
            o.addProperty("uuid", Server.str(b, "uuid"));
            o.addProperty("real_name", name(s, Server.num(b, "buyer_uid"), b, "member"));
            o.addProperty("pay_fees", money(fee));
            out.add(o);
        }
        return out;
    }

    /** The caller's hand-over slip for the period: takings per pay type and card use. */
    JsonElement print(Server s, Server.Call c) throws Server.Refused {
        int sid = sid(c);
        JsonObject me = me(s, c, sid);
        JsonObject shop = s.table("shops").getAsJsonObject("" + sid);
        List<JsonObject> mine = byCashier(s, c).getOrDefault(Server.num(me, "uid"), new ArrayList<>());
        JsonObject out = new JsonObject();
        out.addProperty("shop_name", shop == null ? "-" : Server.str(shop, "shop_name"));
        out.addProperty("tel", shop == null || Server.str(shop, "tel").isEmpty() ? "-" : Server.str(shop, "tel"));
        JsonArray header = new JsonArray();
        header.add("日期:" + Server.str(c.in, "date"));
        header.add("收银:" + Server.str(me, "real_name"));
        header.add("开单:" + mine.size() + "笔");
        out.add("header", header);
        JsonArray body = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < PAY_TYPES.length; i++) {
            BigDecimal sum = BigDecimal.ZERO;
            for (JsonObject b : mine)
                for (JsonElement pe : pays(b)) if (Server.num(pe.getAsJsonObject(), "id") == i) sum = sum.add(dec(pe.getAsJsonObject(), "fee"));
            total = total.add(sum);
            body.add(PAY_TYPES[i] + "：￥" + fmt(sum));
        }
        double[] use = cardUse(s, mine);
        String[] names = {"耗折扣储值卡", "耗会员价储值卡", "耗返额储值卡"};
        for (int i = 0; i < 3; i++) body.add(names[i] + "：￥" + fmt(BigDecimal.valueOf(use[i])));
        body.add("耗次卡：" + (int) use[3] + "次");
        body.add("耗时段卡：" + (int) use[4] + "次");
        out.add("body", body);
        JsonArray footer = new JsonArray();
        footer.add("收款合计：￥" + fmt(total));
        out.add("footer", footer);
        return out;
    }

    // ---------------------------------------------------------------- charts

    static JsonObject chart(List<String> x, List<String> labels, List<double[]> data) {
        JsonObject o = new JsonObject();
        JsonArray xs = new JsonArray(), ls = new JsonArray(), ds = new JsonArray();
        x.forEach(xs::add);
        labels.forEach(ls::add);
        for (double[] row : data) {
            JsonArray r = new JsonArray();
            for (double v : row) r.add(v);
            ds.add(r);
        }
        o.add("x", xs);
        o.add("label", ls);
        o.add("data", ds);
        return o;
    }

    /** The shop's last 7 days (the gender chart: last 6 months), one stacked bar each, oldest first. */
    JsonElement shopChart(Server s, Server.Call c, String kind) throws Server.Refused {
        int sid = sid(c);
        if (!isBoss(me(s, c, sid))) throw new Server.Refused("没有权限");
        boolean months = kind.equals("gender");
        List<String> labels = new ArrayList<>();
        switch (kind) {
            case "sellType": for (int t : SELL_TYPES) labels.add(typeName(t)); break;
            case "pay": for (int i = 0; i < 5; i++) labels.add(PAY_TYPES[i]); break;
            case "mc": labels.addAll(List.of("折扣储值卡", "会员价储值卡", "返额储值卡")); break;
            default: labels.addAll(List.of(SEX));
        }
        List<String> x = new ArrayList<>();
        List<double[]> data = new ArrayList<>();
        int n = months ? 6 : 7;
        for (int back = n - 1; back >= 0; back--) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (months) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, -back);
            } else cal.add(Calendar.DAY_OF_MONTH, -back);
            long from = cal.getTimeInMillis();
            cal.add(months ? Calendar.MONTH : Calendar.DAY_OF_MONTH, 1);
            x.add(local(from, months ? "yy-MM" : "MM-dd"));
            BigDecimal[] row = new BigDecimal[labels.size()];
            java.util.Arrays.fill(row, BigDecimal.ZERO);
            for (JsonObject b : bills(s, sid, from, cal.getTimeInMillis())) {
                switch (kind) {
                    case "sellType":
                        for (int i = 0; i < SELL_TYPES.length; i++)
                            if (SELL_TYPES[i] == Server.num(b, "sell_type_id")) row[i] = row[i].add(dec(b, "pay_fees"));
                        break;
                    case "pay":
                        for (JsonElement pe : pays(b)) {
                            int id = Server.num(pe.getAsJsonObject(), "id");
                            if (id >= 0 && id < 5) row[id] = row[id].add(dec(pe.getAsJsonObject(), "fee"));
                        }
                        break;
                    case "mc":
                        for (JsonElement pe : pays(b)) {
                            int t = cardType(s, pe.getAsJsonObject());
                            for (int i = 0; i < DEBIT_CARDS.length; i++) if (t == DEBIT_CARDS[i]) row[i] = row[i].add(dec(pe.getAsJsonObject(), "fee"));
                        }
                        break;
                    default:
                        int sx = sex(s, Server.num(b, "buyer_uid"), b);
                        row[sx] = row[sx].add(BigDecimal.ONE);
                }
            }
            double[] r = new double[row.length];
            for (int i = 0; i < r.length; i++) r[i] = money(row[i]);
            data.add(r);
        }
        return chart(x, labels, data);
    }

    /** One stacked bar per staff member (every user of the shop but its members) for the month asked. */
    JsonElement staffChart(Server s, Server.Call c, String kind) throws Server.Refused {
        int sid = sid(c);
        me(s, c, sid);
        int year = Server.num(c.in, "year"), mon = Server.num(c.in, "month");
        if (year <= 0 || mon < 1 || mon > 12) throw new Server.Refused("日期格式错误");
        long[] r = month(year, mon);
        List<String> labels;
        switch (kind) {
            case "performance": labels = List.of("现金业绩", "划卡业绩"); break;
            case "commission": labels = List.of("提成"); break;
            case "mc": labels = List.of("划储值卡"); break;
            case "appoint": labels = List.of("指定客", "非指定客"); break;
            default: labels = List.of(SEX);
        }
        List<JsonObject> staff = new ArrayList<>();
        for (JsonObject u : rows(s, "users", sid)) if (Server.num(u, "role") != 3) staff.add(u);
        staff.sort(Comparator.comparingInt(u -> Server.num(u, "uid")));
        List<String> x = new ArrayList<>();
        List<double[]> data = new ArrayList<>();
        for (JsonObject u : staff) {
            double[] row = new double[labels.size()];
            for (JsonObject bp : rows(s, "bill_performances", sid)) {
                if (Server.num(bp, "employee_uid") != Server.num(u, "uid") || at(bp) < r[0] || at(bp) >= r[1]) continue;
                double perf = dec(bp, "performance").doubleValue();
                int card = Server.num(bp, "member_card_id");
                switch (kind) {
                    case "performance": row[card > 0 ? 1 : 0] += perf; break;
                    case "commission": row[0] += dec(bp, "commission").doubleValue(); break;
                    case "mc": {
                        JsonObject p = s.table("member_pockets").getAsJsonObject("" + card);
                        if (p != null && debit(Server.num(p, "sell_type_id"))) row[0] += perf;
                        break;
                    }
                    case "appoint": row[bp.has("is_appoint") && bp.get("is_appoint").getAsBoolean() ? 0 : 1] += 1; break;
                    default: row[sex(s, Server.num(bp, "buyer_uid"), BillRoutes.byBid(s, Server.num(bp, "bid")))] += 1;
                }
            }
            for (int i = 0; i < row.length; i++) row[i] = money(BigDecimal.valueOf(row[i]));
            x.add(Server.str(u, "real_name"));
            data.add(row);
        }
        return chart(x, labels, data);
    }
}
