package cashier.server;

/** Lets the plugin tests reach the server stand-in's id counter (package-private; its tables are public). */
public final class PluginSeeds {
    private PluginSeeds() {}

    /** Ids (shops, users, ...) start after n, so each test's shop is a new one for the app's per-shop caches. */
    public static void startIdsAt(Server s, int n) {
        s.data.addProperty("seq", n);
    }

    public static int nextId(Server s) {
        return s.nextId();
    }
}
