/*
 * The server stand-in's map geocoder, in place of Tencent's (apis.map.qq.com/ws/geocoder/v1/), which the app's
 * "cashier.server" setting points here under /map. A reverse geocode (?location=lat,lng&key=..&output=json)
 * answers, in Tencent's own reply form, the region nearest to the point among the stored table "regions"
 * ({province, city, district, street, lat, lng}: the operator's map data), else among a small table of district
 * centres below; a point more than 50 km from every region finds nothing (status 347), as the real one does
 * at sea.
 */
package cashier.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static cashier.server.Server.str;

class MapRoutes {
    /** District centres: province, city, district, street, lat, lng. */
    private static final String[][] CENTRES = {
        {"北京市", "北京市", "东城区", "东长安街", "39.9288", "116.4164"},
        {"北京市", "北京市", "海淀区", "中关村大街", "39.9593", "116.2981"},
        {"上海市", "上海市", "黄浦区", "南京东路", "31.2317", "121.4846"},
        {"上海市", "上海市", "浦东新区", "世纪大道", "31.2215", "121.5447"},
        {"广东省", "广州市", "天河区", "天河路", "23.1249", "113.3613"},
        {"广东省", "深圳市", "南山区", "深南大道", "22.5333", "113.9305"},
        {"广东省", "深圳市", "福田区", "福华路", "22.5410", "114.0550"},
        {"浙江省", "杭州市", "西湖区", "文三路", "30.2594", "120.1300"},
        {"四川省", "成都市", "武侯区", "人民南路", "30.6423", "104.0433"},
        {"湖北省", "武汉市", "武昌区", "中南路", "30.5538", "114.3162"},
    };

    /** A geocoder call, answered here; false when the call is not one. */
    static boolean serve(Server s, HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().startsWith("/map/ws/geocoder/v1")) return false;
        JsonObject in = new JsonObject();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) in.addProperty(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        Server.log("GET map geocoder " + in);
        JsonObject out = new JsonObject();
        String[] at = str(in, "location").split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(at[0]);
            lng = Double.parseDouble(at[1]);
        } catch (RuntimeException e) {
            answer(ex, status(out, 310, "请求参数信息有误"));
            return true;
        }
        if (str(in, "key").isEmpty()) {
            answer(ex, status(out, 311, "key格式错误"));
            return true;
        }
        String[] best = null;
        double bestKm = 50;
        for (String[] r : regions(s)) {
            double km = distanceKm(lat, lng, Double.parseDouble(r[4]), Double.parseDouble(r[5]));
            if (km < bestKm) {
                bestKm = km;
                best = r;
            }
        }
        if (best == null) {
            answer(ex, status(out, 347, "查询无结果"));
            return true;
        }
        status(out, 0, "query ok");
        JsonObject result = new JsonObject(), location = new JsonObject(), component = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        result.add("location", location);
        result.addProperty("address", best[0] + (best[1].equals(best[0]) ? "" : best[1]) + best[2] + best[3]);
        component.addProperty("nation", "中国");
        component.addProperty("province", best[0]);
        component.addProperty("city", best[1]);
        component.addProperty("district", best[2]);
        component.addProperty("street", best[3]);
        component.addProperty("street_number", best[3]);
        result.add("address_component", component);
        out.add("result", result);
        answer(ex, out);
        return true;
    }

    /** The stored regions, then the district centres. */
    private static List<String[]> regions(Server s) {
        List<String[]> all = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : s.table("regions").entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            all.add(new String[]{str(r, "province"), str(r, "city"), str(r, "district"), str(r, "street"), str(r, "lat"), str(r, "lng")});
        }
        for (String[] c : CENTRES) all.add(c);
        return all;
    }

    /** The great-circle distance. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject status(JsonObject out, int status, String message) {
        out.addProperty("status", status);
        out.addProperty("message", message);
        return out;
    }

    private static void answer(HttpExchange ex, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
