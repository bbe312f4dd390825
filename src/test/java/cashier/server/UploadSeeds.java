package cashier.server;

import java.io.IOException;

/** Lets the tests publish what the operator puts on the server stand-in: stored files and app releases. */
public final class UploadSeeds {
    private UploadSeeds() {}

    /** An app release {version, info} whose APK is the stored file key. */
    public static void release(Server s, int version, String info, String key, byte[] apk) throws IOException {
        UploadRoutes.store(s, key, apk, "application/vnd.android.package-archive");
        com.google.gson.JsonObject row = new com.google.gson.JsonObject();
        row.addProperty("version", version);
        row.addProperty("info", info);
        row.addProperty("apk", key);
        s.table("releases").add("" + version, row);
        s.save();
    }
}
