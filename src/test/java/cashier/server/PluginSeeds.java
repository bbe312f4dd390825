package cashier.server;

import com.google.gson.JsonObject;

/** Lets the plugin tests read and seed the server stand-in's tables (its members are package-private). */
public final class PluginSeeds {
    private PluginSeeds() {}

    /** Ids (shops, users, ...) start after n, so each test's shop is a new one for the app's per-shop caches. */
    public static void startIdsAt(Server s, int n) {
        s.data.addProperty("seq", n);
    }

    public static JsonObject table(Server s, String name) {
        return s.table(name);
    }

    public static JsonObject put(Server s, String table, String id, JsonObject row) {
        return s.put(table, id, row);
    }

    public static int nextId(Server s) {
        return s.nextId();
    }
}
