package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Collected payments and the wallet: the settlement bank card (wxBank), the payouts made to it
 * (wxBank/settle/log). WeChat Pay is billing: nothing here collects money; payouts are recorded by
 * the payment side through {@link #payout}.
 */
public class FundRoutes implements Server.Routes {

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        String m = c.method, p = c.path;
        if (p.equals("wxBank") && m.equals("GET")) return bank(s, c);
        if (p.equals("wxBank") && m.equals("PUT")) return setBank(s, c);
        if (p.equals("wxBank/settle/log") && m.equals("GET")) return settleLog(s, c);
        if (p.equals("cashier/tool/receipt/orders") && m.equals("GET")) return receipts(s, c);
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
            if (Server.num(row, "sid") == c.sid && Server.str(row, "create_at").startsWith(day)) out.add(row);
        }
        return out;
    }
}
