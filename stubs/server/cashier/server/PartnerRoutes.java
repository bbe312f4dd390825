/*
 * The server stand-in's partner (agent) programme: GET partner/info and partner/subordinates.
 * An account's subordinates are the shops it brought in (table "partner_subs" {aid, sid, purchase}: the shop sid
 * joined under the partner account aid and has paid purchase for its services); level 2 and 3 are the shops brought
 * in by the bosses of those shops. The rank follows the direct subordinates (10 and 50 make 中佣 and 高佣), the
 * commission is each level's rate of that rank (table LEVELS) times what the level's shops paid, the balance is
 * the commission less the payouts (table "partner_payouts" {aid, amount}). The rule, prepare and share documents
 * are the operator's (table "partner_docs", keyed rule/prepare/share {img_url, title, desc, link}); the share link
 * carries the partner's account.
 */
package cashier.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static cashier.server.Server.num;
import static cashier.server.Server.str;

class PartnerRoutes implements Server.Routes {
    /** Commission rates in percent of levels 1, 2 and 3, by rank. */
    static final int[][] LEVELS = {{20, 5, 2}, {25, 8, 3}, {30, 10, 5}};
    static final int PAGE = 50;

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        if (!c.method.equals("GET") || !c.path.startsWith("partner/")) return null;
        s.account(c);
        String aid = str(c.in, "aid").isEmpty() ? c.acid : str(c.in, "aid");
        if (!aid.equals(c.acid)) throw new Server.Refused("没有权限");
        if (c.path.equals("partner/info")) return info(s, aid);
        if (c.path.equals("partner/subordinates")) return subordinates(s, aid, Math.max(1, num(c.in, "p")));
        return null;
    }

    /** The shops aid brought in, in the order they joined. */
    static List<JsonObject> subs(Server s, String aid) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.table("partner_subs").entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            if (aid.equals(str(r, "aid"))) out.add(r);
        }
        return out;
    }

    /** The account of a shop's boss. */
    static String boss(Server s, int sid) {
        for (Map.Entry<String, JsonElement> e : s.table("users").entrySet()) {
            JsonObject u = e.getValue().getAsJsonObject();
            if (num(u, "sid") == sid && num(u, "role") == 1 && str(u, "delete_at").isEmpty()) return str(u, "open_aid");
        }
        return "";
    }

    static JsonElement info(Server s, String aid) {
        List<JsonObject> level1 = subs(s, aid), level2 = new ArrayList<>(), level3 = new ArrayList<>();
        for (JsonObject r : level1) level2.addAll(subs(s, boss(s, num(r, "sid"))));
        for (JsonObject r : level2) level3.addAll(subs(s, boss(s, num(r, "sid"))));
        int rank = level1.size() >= 50 ? 2 : level1.size() >= 10 ? 1 : 0;
        double amount = 0;
        List<List<JsonObject>> levels = List.of(level1, level2, level3);
        for (int i = 0; i < 3; i++)
            for (JsonObject r : levels.get(i)) amount += r.get("purchase").getAsDouble() * LEVELS[rank][i] / 100;
        double paid = 0;
        for (Map.Entry<String, JsonElement> e : s.table("partner_payouts").entrySet())
            if (aid.equals(str(e.getValue().getAsJsonObject(), "aid"))) paid += e.getValue().getAsJsonObject().get("amount").getAsDouble();
        JsonObject out = new JsonObject();
        out.addProperty("aid", aid);
        out.addProperty("rank", rank);
        out.addProperty("amount", Math.round(amount * 100) / 100.0);
        out.addProperty("balance", Math.round((amount - paid) * 100) / 100.0);
        out.addProperty("sub_1_count", level1.size());
        out.addProperty("sub_2_count", level2.size());
        out.addProperty("sub_3_count", level3.size());
        out.add("level", new Gson().toJsonTree(LEVELS));
        for (String k : new String[]{"rule", "prepare", "share"}) out.add(k + "_link", doc(s, k, aid));
        JsonObject share = out.getAsJsonObject("share_link");
        out.addProperty("share_string", str(share, "title") + " " + str(share, "link"));
        return out;
    }

    static JsonObject doc(Server s, String key, String aid) {
        JsonObject d = s.table("partner_docs").getAsJsonObject(key);
        JsonObject out = new JsonObject();
        for (String k : new String[]{"img_url", "title", "desc", "link"}) out.addProperty(k, d == null ? "" : str(d, k));
        if (key.equals("share") && !str(out, "link").isEmpty())
            out.addProperty("link", str(out, "link") + (str(out, "link").contains("?") ? "&" : "?") + "aid=" + aid);
        return out;
    }

    static JsonElement subordinates(Server s, String aid, int page) {
        List<JsonObject> all = subs(s, aid);
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) {
            JsonObject r = all.get(i), shop = s.table("shops").getAsJsonObject("" + num(r, "sid"));
            JsonObject a = s.table("accounts").getAsJsonObject(boss(s, num(r, "sid")));
            JsonObject row = new JsonObject();
            row.addProperty("id", "" + num(r, "sid"));
            row.addProperty("shop_name", shop == null ? "" : str(shop, "shop_name"));
            row.addProperty("phone_number", a == null ? "" : str(a, "phone_number"));
            row.addProperty("purchase", r.get("purchase").getAsDouble());
            out.add(row);
        }
        return out;
    }
}
