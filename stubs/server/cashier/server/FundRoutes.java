package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import JfCrypter.JfCrypter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Collected payments and the wallet: the settlement bank card (wxBank), the payouts made to it
 * (wxBank/settle/log, rows WeChat Pay's payouts leave in table wx_settlements), the WeChat receipts.
 * WeChat Pay is billing: nothing here collects or pays out money.
 */
public class FundRoutes implements Server.Routes {

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        String m = c.method, p = c.path;
        if (p.equals("wxBank") && m.equals("GET")) return bank(s, c);
        if (p.equals("wxBank") && m.equals("PUT")) return setBank(s, c);
        if (p.equals("wxBank/settle/log") && m.equals("GET")) return settleLog(s, c);
        if (p.equals("cashier/tool/receipt/orders") && m.equals("GET")) return receipts(s, c);
        if (p.equals("fund/account") && m.equals("GET")) return fundAccount(s, bossShop(s, c));
        if (p.equals("fund/account") && m.equals("PUT")) return saveAccount(s, c);
        if (p.equals("fund/account/enterprise") && m.equals("POST")) return certify(s, c);
        if (p.equals("fund/flows") && m.equals("GET")) return flows(s, c);
        if (p.equals("wx/auth") && m.equals("GET")) return wxAuth(c);
        if (p.equals("fund/account/bind/wx") && m.equals("POST")) return bindWx(s, c);
        if (p.equals("fund/account/balance/withdraw/wx") && m.equals("GET")) return withdraw(s, c);
        return null;
    }

    /** The shop's boss or a refusal. */
    static int bossShop(Server s, Server.Call c) throws Server.Refused {
        int sid = Server.num(c.in, "sid");
        JsonObject u = s.member(s.account(c) == null ? "" : c.acid, sid);
        if (u == null || Server.num(u, "role") != 1) throw new Server.Refused("没有权限");
        return sid;
    }

    static List<JsonObject> payouts(Server s, int sid) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.table("wx_settlements").entrySet()) {
            JsonObject row = e.getValue().getAsJsonObject();
            if (Server.num(row, "sid") == sid) out.add(row);
        }
        out.sort((a, b) -> Server.str(b, "create_at").compareTo(Server.str(a, "create_at")));
        return out;
    }

    JsonElement bank(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        JsonObject card = s.table("wx_banks").getAsJsonObject("" + sid);
        JsonObject out = card == null ? new JsonObject() : card.deepCopy();
        // the refund account: payouts the bank sent back after they were paid
        long refunded = 0;
        for (JsonObject row : payouts(s, sid)) {
            String st = Server.str(row, "status");
            if ((st.equals("BANK_FAIL") || st.equals("FAILED")) && !Server.str(row, "payment_no").isEmpty())
                refunded += Server.num(row, "amount_fen");
        }
        out.addProperty("wallet", refunded / 100.0);
        return out;
    }

    JsonElement setBank(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        String no = Server.str(c.in, "bank_no").trim(), name = Server.str(c.in, "true_name").trim();
        if (!no.matches("\\d{12,19}")) throw new Server.Refused("银行卡号格式错误");
        if (name.isEmpty()) throw new Server.Refused("请填写收款人姓名");
        JsonObject card = new JsonObject();
        card.addProperty("sid", sid);
        card.addProperty("bank_code", Server.str(c.in, "bank_code"));
        card.addProperty("bank_no", no);
        card.addProperty("true_name", name);
        s.put("wx_banks", "" + sid, card);
        return new JsonObject();
    }

    JsonElement settleLog(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c), page = Math.max(1, Server.num(c.in, "page"));
        List<JsonObject> rows = payouts(s, sid);
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * 30; i < Math.min(rows.size(), page * 30); i++) out.add(rows.get(i));
        return out;
    }

    /** One day's WeChat receipts of the caller's shop (table wx_receipts, rows the payment side records). */
    JsonElement receipts(Server s, Server.Call c) throws Server.Refused {
        if (s.member(s.account(c) == null ? "" : c.acid, c.sid) == null) throw new Server.Refused("门店不存在");
        String day = Server.str(c.in, "date");
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : s.table("wx_receipts").entrySet()) {
            JsonObject row = e.getValue().getAsJsonObject();
            if (Server.num(row, "sid") == c.sid && local(Server.str(row, "create_at")).equals(day)) out.add(row);
        }
        return out;
    }

    // ------------------------------------------------------------ wallet

    static final String[] ACCOUNT_FIELDS = {"enterprise_name", "payee_name", "card_number", "bank_code", "business_license",
        "legal_front_id_card", "legal_back_id_card", "wx_open_id", "wx_id", "wx_account", "status"};

    /** The shop's wallet account row, made on first use. */
    static JsonObject account(Server s, int sid) {
        JsonObject a = s.table("fund_accounts").getAsJsonObject("" + sid);
        if (a == null) {
            a = new JsonObject();
            a.addProperty("sid", sid);
            for (String k : ACCOUNT_FIELDS) a.addProperty(k, "");
            a.addProperty("amount", 0.0);
            a.addProperty("submitted", false);
            s.put("fund_accounts", "" + sid, a);
        }
        return a;
    }

    /** The shop's fund flows, newest first. */
    static List<JsonObject> fundFlows(Server s, int sid) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.table("fund_flows").entrySet()) {
            JsonObject row = e.getValue().getAsJsonObject();
            if (Server.num(row, "sid") == sid) out.add(row);
        }
        out.sort((a, b) -> Server.str(b, "time").compareTo(Server.str(a, "time")));
        return out;
    }

    static double balance(Server s, int sid) {
        double b = 0;
        for (JsonObject f : fundFlows(s, sid)) b += f.get("amount").getAsDouble();
        return Math.round(b * 100) / 100.0;
    }

    /** A certified enterprise may withdraw 20000 a day, others 500; less what went out today. */
    static double[] quota(Server s, int sid) {
        double limit = Server.str(account(s, sid), "status").equals("ok") ? 20000 : 500, out = 0;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (JsonObject f : fundFlows(s, sid)) {
            double a = f.get("amount").getAsDouble();
            if (a < 0 && Server.str(f, "kind").equals("withdraw") && local(Server.str(f, "time")).equals(today)) out -= a;
        }
        return new double[]{limit, Math.max(0, limit - out)};
    }

    static String local(String iso) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Server.time(iso)));
    }

    JsonElement fundAccount(Server s, int sid) {
        JsonObject out = account(s, sid).deepCopy();
        double[] q = quota(s, sid);
        out.addProperty("balance", balance(s, sid));
        out.addProperty("daily_limit", q[0]);
        out.addProperty("remaining", q[1]);
        out.addProperty("needs_enterprise_auth", !Server.str(out, "status").equals("ok"));
        JsonArray flows = new JsonArray();
        for (JsonObject f : fundFlows(s, sid)) if (flows.size() < 50) flows.add(f);
        out.add("flows", flows);
        return out;
    }

    JsonElement saveAccount(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        JsonObject a = account(s, sid);
        String card = Server.str(c.in, "card_number");
        if (!card.isEmpty() && !card.matches("\\d{11,29}")) throw new Server.Refused("储蓄卡号不合理");
        for (String k : new String[]{"payee_name", "card_number", "bank_code", "business_license", "legal_front_id_card", "legal_back_id_card"})
            if (c.in.has(k) && !(k.equals("payee_name") && Server.str(a, "status").equals("ok"))) a.addProperty(k, Server.str(c.in, k));
        s.put("fund_accounts", "" + sid, a);
        return new JsonObject();
    }

    /** Enterprise certification: the three photos go to review; the licence holder is the shop. */
    JsonElement certify(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        JsonObject a = account(s, sid);
        String[][] photos = {{"business_license", "营业执照未上传"}, {"legal_front_id_card", "法人身份证正面照未上传"},
            {"legal_back_id_card", "法人身份证背面照未上传"}};
        for (String[] p : photos) {
            if (Server.str(c.in, p[0]).isEmpty()) throw new Server.Refused(p[1]);
            a.addProperty(p[0], Server.str(c.in, p[0]));
        }
        JsonObject shop = s.table("shops").getAsJsonObject("" + sid);
        a.addProperty("enterprise_name", shop == null ? "" : Server.str(shop, "shop_name"));
        a.addProperty("status", "in-review");
        a.addProperty("submitted", true);
        s.put("fund_accounts", "" + sid, a);
        return fundAccount(s, sid);
    }

    JsonElement flows(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        long at = Server.since(c.in);
        JsonArray out = new JsonArray();
        for (JsonObject f : fundFlows(s, sid))
            if ((at == 0 || Server.time(Server.str(f, "time")) < at) && out.size() < 50) out.add(f);
        return out;
    }

    /** WeChat sign-in stand-in: the code WeChat gave the app names one WeChat user. */
    JsonElement wxAuth(Server.Call c) throws Server.Refused {
        String code = Server.str(c.in, "code");
        if (code.isEmpty()) throw new Server.Refused("微信授权失败");
        JsonObject out = new JsonObject();
        String id = JfCrypter.md5("wx" + code).substring(0, 16);
        out.addProperty("openid", "o" + id);
        out.addProperty("unionid", "u" + id);
        out.addProperty("nickname", "微信用户" + id.substring(0, 4));
        return out;
    }

    JsonElement bindWx(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        if (Server.str(c.in, "openid").isEmpty()) throw new Server.Refused("微信授权失败");
        JsonObject a = account(s, sid);
        a.addProperty("wx_open_id", Server.str(c.in, "openid"));
        a.addProperty("wx_id", Server.str(c.in, "unionid"));
        a.addProperty("wx_account", Server.str(c.in, "nickname"));
        s.put("fund_accounts", "" + sid, a);
        return new JsonObject();
    }

    /** Withdraws the balance to the linked WeChat, up to what is left of today's quota: a flow out of the wallet. */
    JsonElement withdraw(Server s, Server.Call c) throws Server.Refused {
        int sid = bossShop(s, c);
        JsonObject a = account(s, sid);
        if (Server.str(a, "wx_open_id").isEmpty()) throw new Server.Refused("必须先完成关联微信，才能提现！");
        double balance = balance(s, sid), amount = Math.min(balance, quota(s, sid)[1]);
        if (balance <= 0) throw new Server.Refused("余额不足以提现！");
        if (amount <= 0) throw new Server.Refused("今日提现额度已用完");
        int id = s.nextId();
        JsonObject f = new JsonObject();
        f.addProperty("sid", sid);
        f.addProperty("kind", "withdraw");
        f.addProperty("time", Server.iso(new Date()));
        f.addProperty("title", "提现至微信零钱");
        f.addProperty("amount", -amount);
        f.addProperty("balance", Math.round((balance - amount) * 100) / 100.0);
        JsonArray tickets = new JsonArray();
        JsonObject t = new JsonObject();
        t.addProperty("type", "withdraw");
        t.addProperty("title", "提现单号");
        t.addProperty("number", "W" + sid + "-" + id);
        tickets.add(t);
        f.add("tickets", tickets);
        s.put("fund_flows", "" + id, f);
        JsonObject out = new JsonObject();
        out.addProperty("amount", amount);
        return out;
    }
}
