/*
 * The endpoints of the other version's data screens (performance setting, member follow-up): a bill's
 * consumption lines and a member's year of visits. Every reply is computed from the stored bills,
 * bill_performances and users.
 */
package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import static cashier.server.Server.iso;
import static cashier.server.Server.num;
import static cashier.server.Server.str;

class DataRoutes implements Server.Routes {
    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        switch (c.method + " " + c.path) {
            case "GET bill_details": return billDetails(s, c);
            case "GET analysis/member/follow_up": return followUp(s, c);
            default: return null;
        }
    }

    /** [{key, value}]: the bill's items (name, count and price) and its payments (name, fee). */
    JsonElement billDetails(Server s, Server.Call c) throws Server.Refused {
        JsonObject b = ManageRoutes.bill(s, c, str(c.in, "bid"));
        JsonArray out = new JsonArray();
        JsonElement items = b.get("items");
        if (items != null && items.isJsonArray()) for (JsonElement e : items.getAsJsonArray()) {
            JsonObject d = e.getAsJsonObject();
            int amount = Math.max(1, num(d, "amount"));
            out.add(line(str(d, "commodity"), "x" + amount + "  ￥" + money(ManageRoutes.dbl(d, "unit_price") * amount)));
        }
        JsonElement pays = b.get("pays");
        if (pays != null && pays.isJsonArray()) for (JsonElement e : pays.getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            out.add(line(str(p, "typeName").isEmpty() ? "支付" : str(p, "typeName"), "￥" + money(ManageRoutes.dbl(p, "fee"))));
        }
        return out;
    }

    static JsonObject line(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("value", value);
        return o;
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    /**
     * {consumptions: [{month, count}], employees: [{employee, count}]}: the member's bills of the last
     * twelve months counted by month (the month's first day), and the staff who served them counted by bill.
     */
    JsonElement followUp(Server s, Server.Call c) throws Server.Refused {
        JsonObject member = s.table("users").getAsJsonObject(str(c.in, "uid"));
        if (member == null || !str(member, "delete_at").isEmpty()) throw new Server.Refused("会员不存在");
        ManageRoutes.staff(s, c, num(member, "sid"));
        Calendar from = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        from.add(Calendar.MONTH, -11);
        from.set(Calendar.DAY_OF_MONTH, 1);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        String since = iso(from.getTime());
        Map<String, Integer> months = new LinkedHashMap<>();
        Map<String, Integer> bids = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : s.table("bills").entrySet()) {
            JsonObject b = e.getValue().getAsJsonObject();
            if (num(b, "buyer_uid") != num(member, "uid") || !str(b, "delete_at").isEmpty()) continue;
            if (str(b, "create_at").compareTo(since) < 0) continue;
            String m = str(b, "create_at").substring(0, 7);
            months.merge(m, 1, Integer::sum);
            bids.put(str(b, "bid"), 1);
        }
        JsonArray consumptions = new JsonArray();
        for (Map.Entry<String, Integer> m : months.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("month", m.getKey() + "-01");
            o.addProperty("count", m.getValue());
            consumptions.add(o);
        }
        Map<String, Integer> staff = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : s.table("bill_performances").entrySet()) {
            JsonObject bp = e.getValue().getAsJsonObject();
            if (!bids.containsKey(str(bp, "bid")) || !str(bp, "delete_at").isEmpty()) continue;
            JsonObject emp = s.table("users").getAsJsonObject(str(bp, "employee_uid"));
            staff.merge(emp == null ? "员工" + str(bp, "employee_uid") : str(emp, "real_name"), 1, Integer::sum);
        }
        JsonArray employees = new JsonArray();
        for (Map.Entry<String, Integer> m : staff.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("employee", m.getKey());
            o.addProperty("count", m.getValue());
            employees.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("consumptions", consumptions);
        out.add("employees", employees);
        return out;
    }
}
