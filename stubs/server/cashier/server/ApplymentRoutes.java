/*
 * The WeChat Pay merchant applyment of a shop: the boss files the materials
 * (POST applyment), the applyment is audited, and a passed audit makes the shop its own merchant
 * (GET applyment shows the state). WeChat Pay's audit is an outside service: here it is computed
 * plainly from the filed materials once the audit time has come (AUDIT_MILLIS after filing, the
 * "about ten minutes" the app tells the user); every required material present passes, a missing
 * one or a legal person who is not the ID card's holder rejects it with the reasons.
 */
package cashier.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.util.Date;
import java.util.Map;

class ApplymentRoutes implements Server.Routes {
    static final String EDITING = "APPLYMENT_STATE_EDITTING", AUDITING = "APPLYMENT_STATE_AUDITING",
        REJECTED = "APPLYMENT_STATE_REJECTED", FINISHED = "APPLYMENT_STATE_FINISHED", CANCELED = "APPLYMENT_STATE_CANCELED";
    /** How long WeChat Pay takes to audit an applyment. */
    static final long AUDIT_MILLIS = 10 * 60 * 1000L;
    /** WeChat Pay's highest profit-sharing rate for a merchant, in hundredths of a percent (30%). */
    static final int COMMISSION_RATE = 3000;

    @Override
    public JsonElement route(Server s, Server.Call c) throws Server.Refused {
        if (!c.path.equals("applyment")) return null;
        if (c.method.equals("GET")) return view(s, FundRoutes.bossShop(s, c));
        if (c.method.equals("POST")) return file(s, c);
        return null;
    }

    /** The shop's applyment as the app sees it, audited first when its audit time has come. */
    static JsonObject view(Server s, int sid) {
        JsonObject row = s.table("applyments").getAsJsonObject("" + sid);
        if (row != null && Server.str(row, "status").equals(AUDITING)
            && System.currentTimeMillis() >= Server.time(Server.str(row, "audit_at"))) audit(s, row);
        JsonObject out = row == null ? new JsonObject() : row.deepCopy();
        out.addProperty("sid", sid);
        if (row == null) {
            out.addProperty("status", EDITING);
            out.add("reasons", new JsonArray());
        }
        if (!Server.str(out, "status").equals(FINISHED)) {
            // Without its own merchant a shop that has a settlement card collects through the platform's.
            out.add("merchant_id", s.table("wx_banks").has("" + sid) ? new com.google.gson.JsonPrimitive("PLATFORM_MERCHANT_ID") : JsonNull.INSTANCE);
            out.add("commission_rate", JsonNull.INSTANCE);
        }
        JsonArray faqs = new JsonArray();
        for (Map.Entry<String, JsonElement> e : s.table("applyment_faqs").entrySet()) faqs.add(e.getValue());
        out.add("faqs", faqs);
        return out;
    }

    JsonElement file(Server s, Server.Call c) throws Server.Refused {
        int sid = FundRoutes.bossShop(s, c);
        JsonObject old = s.table("applyments").getAsJsonObject("" + sid);
        String st = old == null ? EDITING : Server.str(old, "status");
        if (st.equals(AUDITING)) throw new Server.Refused("申请单审核中，请勿重复提交");
        if (st.equals(FINISHED)) throw new Server.Refused("已开通收款商户");
        JsonElement form = c.in.get("form");
        if (form == null || !form.isJsonObject()) throw new Server.Refused("缺少申请资料");
        JsonObject row = new JsonObject();
        row.addProperty("sid", sid);
        row.addProperty("applyment_id", s.nextId());
        row.addProperty("status", AUDITING);
        row.add("form", form);
        row.add("reasons", new JsonArray());
        long now = System.currentTimeMillis();
        row.addProperty("submit_at", Server.iso(new Date(now)));
        row.addProperty("audit_at", Server.iso(new Date(now + AUDIT_MILLIS)));
        s.put("applyments", "" + sid, row);
        return view(s, sid);
    }

    /** WeChat Pay's audit of the filed materials. */
    static void audit(Server s, JsonObject row) {
        JsonObject f = row.getAsJsonObject("form");
        JsonArray reasons = new JsonArray();
        JsonObject lic = part(f, "license"), id = part(f, "id_card"), pic = part(f, "pic"), acc = part(f, "account"), shop = part(f, "shop");
        need(reasons, lic, "image_url", "营业执照照片缺失");
        need(reasons, lic, "code", "营业执照编码缺失");
        need(reasons, lic, "name", "营业执照名称缺失");
        need(reasons, lic, "legal_person", "营业执照法人缺失");
        need(reasons, id, "front_url", "法人身份证人像面照片缺失");
        need(reasons, id, "back_url", "法人身份证国徽面照片缺失");
        need(reasons, id, "number", "法人身份证号缺失");
        need(reasons, pic, "door_url", "门头照片缺失");
        need(reasons, pic, "inside_url", "店内环境照片缺失");
        if (f != null && f.has("food") && f.get("food").getAsBoolean()) need(reasons, pic, "permit_url", "卫生许可证照片缺失");
        need(reasons, acc, "bank_name", "开户银行缺失");
        need(reasons, acc, "account_no", "银行账号缺失");
        need(reasons, acc, "account_name", "开户名称缺失");
        need(reasons, shop, "short_name", "商户简称缺失");
        need(reasons, shop, "contact_email", "联系邮箱缺失");
        String legal = Server.str(lic, "legal_person").trim(), holder = Server.str(id, "name").trim();
        if (!legal.isEmpty() && !legal.equals(holder)) reason(reasons, "id_card", "身份证姓名与营业执照法人不一致");
        row.add("reasons", reasons);
        if (reasons.size() > 0) {
            row.addProperty("status", REJECTED);
        } else {
            row.addProperty("status", FINISHED);
            row.addProperty("merchant_id", String.valueOf(1600000000L + Server.num(row, "applyment_id")));
            row.addProperty("commission_rate", COMMISSION_RATE);
        }
        s.put("applyments", Server.str(row, "sid"), row);
    }

    static JsonObject part(JsonObject form, String k) {
        JsonElement e = form == null ? null : form.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static void need(JsonArray reasons, JsonObject part, String k, String message) {
        if (Server.str(part, k).trim().isEmpty()) reason(reasons, k, message);
    }

    static void reason(JsonArray reasons, String field, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("field", field);
        r.addProperty("message", message);
        reasons.add(r);
    }
}
