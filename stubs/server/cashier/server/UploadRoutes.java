/*
 * The server stand-in's file storage, in the Qiniu protocol that the app's real Qiniu Android SDK speaks:
 * - GET fs/token: an upload token in Qiniu's own form, accessKey:urlsafe-base64(hmac-sha1(secretKey, policy)):policy,
 *   policy = urlsafe-base64({"scope":"cashier","deadline":unix seconds one hour on});
 * - the SDK posts each file as multipart/form-data (fields token, key, crc32, file) to its upload host, which the
 *   app's "cashier.server" setting points at this server ("/"). The token is checked (signature, deadline, scope),
 *   the crc32 too, and the file is stored insert-only, as a bucket scope allows (the same key with other content
 *   is refused: 614 file exists). The answer is {key, hash}, hash being the file's Qiniu etag, with an X-Reqid.
 * - GET /media/<key>: a stored file (the app's image host under the setting); the "-sq.200" image style gives
 *   a 200x200 square thumbnail of it.
 * Also the app update offer that PUT device answers: the newest row of the table "releases" {version, info, apk},
 * apk being the key of a stored file (the operator publishes both), as {version, info, apk: its URL here}.
 */
package cashier.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.CRC32;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static cashier.server.Server.num;
import static cashier.server.Server.str;

class UploadRoutes implements Server.Routes {
    static final String ACCESS_KEY = "cashier-access-key";
    private static final String SECRET_KEY = "cashier-secret-key";
    static final String BUCKET = "cashier";
    /** Each server's own address as its callers reach it (for URLs of stored files). */
    private static final Map<Server, String> hosts = Collections.synchronizedMap(new WeakHashMap<>());

    /** The calls that are not the API's: uploads and stored files. True when this one was answered here. */
    static boolean serve(Server s, HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null) hosts.put(s, "http://" + host);
        String path = ex.getRequestURI().getPath(), type = ex.getRequestHeaders().getFirst("Content-Type");
        if (ex.getRequestMethod().equals("POST") && path.equals("/") && type != null && type.startsWith("multipart/form-data")) {
            upload(s, ex, type);
            return true;
        }
        if (ex.getRequestMethod().equals("GET") && path.startsWith("/media/")) {
            file(s, ex, path.substring(7));
            return true;
        }
        return false;
    }

    @Override
    public JsonElement route(Server s, Server.Call c) {
        return c.method.equals("GET") && c.path.equals("fs/token") ? token() : null;
    }

    static JsonElement token() {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", BUCKET);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        String encoded = b64(policy.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject out = new JsonObject();
        out.addProperty("token", ACCESS_KEY + ":" + sign(encoded) + ":" + encoded);
        return out;
    }

    /** The update offer for PUT device: the newest release, or null when none is published. */
    static JsonElement release(Server s) {
        JsonObject last = null;
        for (Map.Entry<String, JsonElement> e : s.table("releases").entrySet())
            if (last == null || num(e.getValue().getAsJsonObject(), "version") > num(last, "version")) last = e.getValue().getAsJsonObject();
        if (last == null) return null;
        JsonObject out = new JsonObject();
        out.addProperty("version", num(last, "version"));
        out.addProperty("info", str(last, "info"));
        out.addProperty("apk", hosts.getOrDefault(s, "") + "/media/" + str(last, "apk"));
        return out;
    }

    /** Stores a file under key, as the bucket's owner does; its row in the table "files". */
    static synchronized JsonObject store(Server s, String key, byte[] bytes, String mime) throws IOException {
        File f = new File(dir(s), key);
        Files.write(f.toPath(), bytes);
        JsonObject row = new JsonObject();
        row.addProperty("key", key);
        row.addProperty("hash", etag(bytes));
        row.addProperty("fsize", bytes.length);
        row.addProperty("mime", mime);
        row.addProperty("put_time", Server.iso(new Date()));
        s.table("files").add(key, row);
        s.save();
        return row;
    }

    private static File dir(Server s) {
        File d = new File(s.file.getPath() + ".files");
        d.mkdirs();
        return d;
    }

    private static void upload(Server s, HttpExchange ex, String type) throws IOException {
        Map<String, byte[]> parts = multipart(ex.getRequestBody().readAllBytes(), type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        String token = text(parts.get("token")), key = text(parts.get("key"));
        byte[] file = parts.get("file");
        String[] t = token.split(":");
        if (t.length != 3 || !t[0].equals(ACCESS_KEY) || !t[1].equals(sign(t[2]))) {
            answer(ex, 401, error("bad token"));
            return;
        }
        JsonObject policy = com.google.gson.JsonParser.parseString(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        String scope = str(policy, "scope");
        if (num(policy, "deadline") < System.currentTimeMillis() / 1000) {
            answer(ex, 401, error("token out of date"));
            return;
        }
        if (file == null || key.isEmpty() || !(scope.equals(BUCKET) || scope.equals(BUCKET + ":" + key))) {
            answer(ex, 400, error(file == null ? "file is empty" : "key doesn't match with scope"));
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(file);
        if (parts.containsKey("crc32") && !text(parts.get("crc32")).equals("" + crc.getValue())) {
            answer(ex, 406, error("crc32 not match"));
            return;
        }
        JsonObject old = s.table("files").getAsJsonObject(key);
        if (old != null && scope.equals(BUCKET) && !str(old, "hash").equals(etag(file))) {
            answer(ex, 614, error("file exists"));
            return;
        }
        JsonObject row = store(s, key, file, "application/octet-stream");
        Server.log("upload " + key + " (" + file.length + " bytes)");
        JsonObject out = new JsonObject();
        out.addProperty("key", key);
        out.addProperty("hash", str(row, "hash"));
        answer(ex, 200, out);
    }

    private static void file(Server s, HttpExchange ex, String name) throws IOException {
        boolean square = name.endsWith("-sq.200");
        String key = square ? name.substring(0, name.length() - 7) : name;
        File f = new File(dir(s), key);
        if (!s.table("files").has(key) || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] b = Files.readAllBytes(f.toPath());
        BufferedImage img = square ? ImageIO.read(new ByteArrayInputStream(b)) : null;
        if (img != null) { // the style's thumbnail: the centre square, scaled to 200x200
            int side = Math.min(img.getWidth(), img.getHeight());
            BufferedImage out = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(img, 0, 0, 200, 200, (img.getWidth() - side) / 2, (img.getHeight() - side) / 2,
                (img.getWidth() + side) / 2, (img.getHeight() + side) / 2, null);
            g.dispose();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", os);
            b = os.toByteArray();
        }
        ex.getResponseHeaders().add("Content-Type", img != null ? "image/jpeg" : str(s.table("files").getAsJsonObject(key), "mime"));
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void answer(HttpExchange ex, int code, JsonObject body) throws IOException {
        if (code != 200) Server.log("upload refused: " + code + " " + body);
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.getResponseHeaders().add("X-Reqid", Long.toHexString(System.nanoTime()));
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o;
    }

    /** The parts of a multipart/form-data body, by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2; // past the boundary and its CRLF
            int next = indexOf(body, sep, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            int end = next - 2; // the CRLF before the next boundary
            byte[] value = new byte[Math.max(0, end - headEnd - 4)];
            System.arraycopy(body, headEnd + 4, value, 0, value.length);
            parts.put(name, value);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Qiniu's etag: 0x16 + sha1 of a file up to 4 MB; else 0x96 + sha1 of the 4 MB blocks' sha1s. */
    static String etag(byte[] data) {
        try {
            int block = 4 << 20;
            if (data.length <= block) {
                byte[] h = MessageDigest.getInstance("SHA-1").digest(data);
                byte[] out = new byte[21];
                out[0] = 0x16;
                System.arraycopy(h, 0, out, 1, 20);
                return b64(out);
            }
            MessageDigest all = MessageDigest.getInstance("SHA-1");
            for (int i = 0; i < data.length; i += block) {
                MessageDigest one = MessageDigest.getInstance("SHA-1");
                one.update(data, i, Math.min(block, data.length - i));
                all.update(one.digest());
            }
            byte[] out = new byte[21];
            out[0] = (byte) 0x96;
            System.arraycopy(all.digest(), 0, out, 1, 20);
            return b64(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
