/*
 * Stand-in for the app's missing crypto helper JfCrypter (outside code the tree imports but does not hold).
 * A small working replacement: md5, the request/reply encryption that the API protocol needs
 * (AES-128-CBC, key = md5 of both keys, random IV before the cipher text, Base64), and the report
 * channel, which posts a tagged payload to the server that the "cashier.server" setting names.
 * The server stand-in (stubs/server) reads and writes the same encryption through this class.
 */
package JfCrypter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class JfCrypter {
    /** Where the app's server is: the "cashier.server" system property, else the app's own host. */
    public static String server() {
        return System.getProperty("cashier.server", "https://api.service.example");
    }

    public static String md5(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(text)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static String encrypt(String key1, String key2, String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key1, key2, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, 16 + data.length);
            System.arraycopy(data, 0, out, 16, data.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns the plain text, or "" when the text was not encrypted with these keys. */
    public static String decrypt(String key1, String key2, String text) {
        try {
            byte[] in = Base64.getDecoder().decode(text.trim());
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key1, key2, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Sends a tagged payload to the server's report channel; blocking, throws when it fails. */
    public static String report(String tag, String payload) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server() + "/report/" + URLEncoder.encode(tag, "UTF-8")).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(payload.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new IllegalStateException("report " + tag + ": HTTP " + c.getResponseCode());
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            is.transferTo(bo);
            return bo.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static Cipher cipher(int mode, String key1, String key2, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(digest(key1 + key2), "AES"), new IvParameterSpec(iv));
        return c;
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
