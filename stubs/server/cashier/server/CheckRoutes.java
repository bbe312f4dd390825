package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Takings checks (收款核对, 耗卡核对): one day's takings per pay type and cashier, the card use per card
 * type and cashier, the bills behind each row, a bill's detail, and the boss marking a bill as checked.
 * Everything is computed from the bills BillRoutes stores (pays[{id, fee, typeName}], items[], creator_uid,
 * buyer_uid); a checked bill carries check_at.
 */
public class CheckRoutes implements Server.Routes {
    /** Pay ids of the pays that are no card: 现金 .. 免单 (AnalysisRoutes.PAY_TYPES), then 欠款. */
    static final String[] PAYS = {"现金", "银联卡", "微支付", "支付宝", "其它", "免单", "欠款"};
    /** Card uses counted rather than summed: 划次卡, 划时段卡, 积分兑换. */
    static final int[] COUNTED = {6, 8, 10};

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        String m = c.method, p = c.path;
        if (m.equals("GET") && p.equals("analysis/cashier/pay_type/summary")) return paySummary(s, c);
        if (m.equals("POST") && p.equals("analysis/cashier/stocks")) return payBills(s, c);
        if (m.equals("GET") && p.equals("analysis/cashier/expend/debit_card/summary")) return useSummary(s, c);
        if (m.equals("POST") && p.equals("analysis/cashier/expend/debit_card/stocks")) return useBills(s, c);
        if (m.equals("GET") && p.equals("bill/info")) return info(s, c);
        if (m.equals("POST") && p.startsWith("bill/check/")) return check(s, c, p.substring(11));
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /** The bills the caller may see in [from, to): all of the shop's for the boss, else the caller's own. */
    static List<JsonObject> visible(Server s, Server.Call c, long from, long to) throws Server.Refused {
        int sid = AnalysisRoutes.sid(c);
        JsonObject me = AnalysisRoutes.me(s, c, sid);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : AnalysisRoutes.bills(s, sid, from, to))
            if (AnalysisRoutes.isBoss(me) || Server.num(b, "creator_uid") == Server.num(me, "uid")) out.add(b);
        return out;
    }

    /** A range end the app sends: unix seconds (summaries) or its date text (the bill lists' FilterParam). */
    static long when(JsonObject in, String k) {
        String v = Server.str(in, k);
        try {
            return (long) (Double.parseDouble(v) * 1000);
        } catch (NumberFormatException e) {
            try {
                // Date.fmt writes local time followed by a literal Z
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(v).getTime();
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    /** The name a summary row shows for the bill's cashier: the boss is 老板. */
    static String cashier(Server s, JsonObject bill) {
        JsonObject u = AnalysisRoutes.user(s, Server.num(bill, "creator_uid"));
        if (u != null && Server.num(u, "role") == 1) return "老板";
        return AnalysisRoutes.name(s, Server.num(bill, "creator_uid"), bill, "creator");
    }

    static boolean counted(int type) {
        for (int t : COUNTED) if (t == type) return true;
        return false;
    }

    static JsonObject row(int key, String name, String cashier, int cashierId) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("cashier", cashier);
        o.addProperty("cashier_id", cashierId);
        o.addProperty("amount", 0.0);
        o.addProperty("count", 0);
        return o;
    }

    static void add(JsonObject o, BigDecimal amount, int count) {
        o.addProperty("amount", BillRoutes.money(BigDecimal.valueOf(o.get("amount").getAsDouble()).add(amount)));
        o.addProperty("count", o.get("count").getAsInt() + count);
    }

    /** One bill as the bill lists show it: when, who bought, the amount of the row it stands under. */
    static JsonObject listItem(Server s, JsonObject b, BigDecimal amount) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Server.num(b, "bid"));
        o.addProperty("bid", "" + Server.num(b, "bid"));
        o.addProperty("title", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(AnalysisRoutes.at(b))));
        o.addProperty("user_name", AnalysisRoutes.name(s, Server.num(b, "buyer_uid"), b, "member"));
        o.addProperty("avatar", "");
        o.addProperty("amount", BillRoutes.money(amount));
        o.addProperty("card_amount", BillRoutes.money(AnalysisRoutes.cardFees(s, b)));
        o.addProperty("checked", !Server.str(b, "check_at").isEmpty());
        return o;
    }

    /** What a bill took in one way: a pay id (0-6), or a card type (a stored-value card's money, or uses counted). */
    static BigDecimal part(Server s, JsonObject b, int payId, int cardType) {
        BigDecimal sum = null;
        if (cardType > 0 && counted(cardType)) {
            for (JsonElement ie : AnalysisRoutes.items(b)) {
                JsonObject i = ie.getAsJsonObject();
                if (Server.num(i, "sell_type_id") == cardType) sum = BillRoutes.dec(b, "pay_fees");
            }
            return sum;
        }
        for (JsonElement pe : AnalysisRoutes.pays(b)) {
            JsonObject pay = pe.getAsJsonObject();
            boolean hit = cardType > 0 ? AnalysisRoutes.cardType(s, pay) == cardType
                : Server.num(pay, "id") == payId;
            if (hit) sum = (sum == null ? BigDecimal.ZERO : sum).add(BillRoutes.dec(pay, "fee"));
        }
        return sum;
    }

    // ---------------------------------------------------------------- endpoints

    /** Per pay type and cashier: the amount taken and the number of bills. */
    JsonElement paySummary(Server s, Server.Call c) throws Server.Refused {
        Map<String, JsonObject> rows = new TreeMap<>();
        for (JsonObject b : visible(s, c, when(c.in, "start"), when(c.in, "end"))) {
            int uid = Server.num(b, "creator_uid");
            Map<Integer, BigDecimal> byPay = new LinkedHashMap<>();
            for (JsonElement pe : AnalysisRoutes.pays(b)) {
                JsonObject pay = pe.getAsJsonObject();
                int id = Server.num(pay, "id");
                if (id >= 0 && id < PAYS.length) byPay.merge(id, BillRoutes.dec(pay, "fee"), BigDecimal::add);
            }
            for (Map.Entry<Integer, BigDecimal> e : byPay.entrySet()) {
                String key = String.format("%02d-%09d", e.getKey(), uid);
                JsonObject o = rows.computeIfAbsent(key, k -> {
                    JsonObject r = row(e.getKey(), PAYS[e.getKey()], cashier(s, b), uid);
                    r.addProperty("pay_type_id", e.getKey());
                    return r;
                });
                add(o, e.getValue(), 1);
            }
        }
        JsonArray out = new JsonArray();
        rows.values().forEach(out::add);
        return out;
    }

    /** One cashier's bills of one pay type. */
    JsonElement payBills(Server s, Server.Call c) throws Server.Refused {
        int uid = Server.num(c.in, "cashier_id"), payId = Server.num(c.in, "pay_type_id");
        JsonArray out = new JsonArray();
        for (JsonObject b : visible(s, c, when(c.in, "start"), when(c.in, "end"))) {
            if (Server.num(b, "creator_uid") != uid) continue;
            BigDecimal amount = part(s, b, payId, 0);
            if (amount != null) out.add(listItem(s, b, amount));
        }
        return out;
    }

    /** Per card type and cashier: money spent from stored-value cards, or the uses of counting/time cards and gifts redeemed. */
    JsonElement useSummary(Server s, Server.Call c) throws Server.Refused {
        Map<String, JsonObject> rows = new TreeMap<>();
        for (JsonObject b : visible(s, c, when(c.in, "start"), when(c.in, "end"))) {
            int uid = Server.num(b, "creator_uid");
            Map<Integer, BigDecimal> money = new LinkedHashMap<>();
            for (JsonElement pe : AnalysisRoutes.pays(b)) {
                int t = AnalysisRoutes.cardType(s, pe.getAsJsonObject());
                if (AnalysisRoutes.debit(t)) money.merge(t, BillRoutes.dec(pe.getAsJsonObject(), "fee"), BigDecimal::add);
            }
            Map<Integer, Integer> uses = new LinkedHashMap<>();
            for (JsonElement ie : AnalysisRoutes.items(b)) {
                JsonObject i = ie.getAsJsonObject();
                int t = Server.num(i, "sell_type_id");
                if (counted(t)) uses.merge(t, Math.max(1, Server.num(i, "amount")), Integer::sum);
            }
            for (Map.Entry<Integer, BigDecimal> e : money.entrySet())
                add(useRow(rows, s, b, e.getKey(), true, uid), e.getValue(), 1);
            for (Map.Entry<Integer, Integer> e : uses.entrySet())
                add(useRow(rows, s, b, e.getKey(), false, uid), BigDecimal.ZERO, e.getValue());
        }
        JsonArray out = new JsonArray();
        rows.values().forEach(out::add);
        return out;
    }

    static JsonObject useRow(Map<String, JsonObject> rows, Server s, JsonObject b, int type, boolean debit, int uid) {
        return rows.computeIfAbsent(String.format("%02d-%09d", type, uid), k -> {
            JsonObject r = row(type, BillRoutes.typeName(type), cashier(s, b), uid);
            r.addProperty("is_debit_card", debit);
            r.addProperty("sell_type_id", type);
            return r;
        });
    }

    /** One cashier's bills that used one card type. */
    JsonElement useBills(Server s, Server.Call c) throws Server.Refused {
        int uid = Server.num(c.in, "cashier_id"), type = Server.num(c.in, "sell_type_id");
        JsonArray out = new JsonArray();
        for (JsonObject b : visible(s, c, when(c.in, "start"), when(c.in, "end"))) {
            if (Server.num(b, "creator_uid") != uid) continue;
            BigDecimal amount = part(s, b, -1, type);
            if (amount != null) out.add(listItem(s, b, amount));
        }
        return out;
    }

    static JsonObject bill(Server s, int bid) throws Server.Refused {
        for (Map.Entry<String, JsonElement> e : s.table("bills").entrySet()) {
            JsonObject b = e.getValue().getAsJsonObject();
            if (Server.num(b, "bid") == bid && AnalysisRoutes.live(b)) return b;
        }
        throw new Server.Refused("账单不存在");
    }

    /** A bill's lines, pays, buyer, serving staff and summary. */
    JsonElement info(Server s, Server.Call c) throws Server.Refused {
        JsonObject b = bill(s, Server.num(c.in, "open_bid"));
        AnalysisRoutes.me(s, c, Server.num(b, "sid"));
        JsonObject out = new JsonObject();
        JsonArray items = new JsonArray();
        for (JsonElement ie : AnalysisRoutes.items(b)) {
            JsonObject i = ie.getAsJsonObject(), o = new JsonObject();
            o.addProperty("name", Server.str(i, "commodity"));
            o.addProperty("type_code", Server.num(i, "sell_type_id"));
            o.addProperty("price", BillRoutes.dec(i, "unit_price").doubleValue());
            o.addProperty("quantity", Math.max(1, Server.num(i, "amount")));
            items.add(o);
        }
        out.add("items", items);
        JsonArray payments = new JsonArray();
        for (JsonElement pe : AnalysisRoutes.pays(b)) {
            JsonObject pay = pe.getAsJsonObject(), o = new JsonObject();
            int id = Server.num(pay, "id");
            o.addProperty("name", !Server.str(pay, "typeName").isEmpty() ? Server.str(pay, "typeName")
                : id >= 0 && id < PAYS.length ? PAYS[id] : "会员卡");
            o.addProperty("amount", BillRoutes.dec(pay, "fee").doubleValue());
            payments.add(o);
        }
        out.add("payments", payments);
        out.addProperty("paid_amount", BillRoutes.dec(b, "pay_fees").doubleValue());
        JsonObject guest = new JsonObject();
        guest.addProperty("顾客", AnalysisRoutes.name(s, Server.num(b, "buyer_uid"), b, "member"));
        JsonObject buyer = AnalysisRoutes.user(s, Server.num(b, "buyer_uid"));
        if (buyer != null && !Server.str(buyer, "phone_number").isEmpty()) guest.addProperty("电话", Server.str(buyer, "phone_number"));
        out.add("guest_info", guest);
        JsonArray staff = new JsonArray();
        if (b.has("employees") && b.get("employees").isJsonArray())
            for (JsonElement ee : b.getAsJsonArray("employees")) staff.add(Server.str(ee.getAsJsonObject(), "real_name"));
        out.add("staff", staff);
        JsonObject summary = new JsonObject();
        summary.addProperty("单号", "" + Server.num(b, "bid"));
        summary.addProperty("时间", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(AnalysisRoutes.at(b))));
        summary.addProperty("收银", cashier(s, b));
        summary.addProperty("核对", Server.str(b, "check_at").isEmpty() ? "未核对" : "已核对");
        out.add("summary", summary);
        return out;
    }

    /** The boss marks a bill as checked. */
    JsonElement check(Server s, Server.Call c, String bid) throws Server.Refused {
        int n;
        try { n = Integer.parseInt(bid); } catch (NumberFormatException e) { throw new Server.Refused("账单不存在"); }
        JsonObject b = bill(s, n);
        JsonObject me = AnalysisRoutes.me(s, c, Server.num(b, "sid"));
        if (Server.num(me, "role") != 1) throw new Server.Refused("只有老板可以核对账单");
        if (!Server.str(b, "check_at").isEmpty()) throw new Server.Refused("账单已核对");
        b.addProperty("check_at", Server.iso(new Date()));
        s.put("bills", Server.str(b, "uuid"), b);
        JsonObject out = new JsonObject();
        out.addProperty("bid", n);
        return out;
    }
}
