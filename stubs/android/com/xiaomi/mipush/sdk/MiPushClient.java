/*
 * Stand-in for the unserved Xiaomi push SDK (com.xiaomi.mipush.sdk): MiPushClient with the
 * calls the app makes. registerPush registers the app on this device and keeps a registration
 * id (there is no push server here, so the id is made on the device); getRegId returns it, or
 * null before registration, as the SDK does. reportMessageClicked counts the taps of a message
 * on the device (the SDK sends them to its push server, which is not here).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public class MiPushClient {
    private static final String PREFS = "mipush";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = appId + "/" + appKey;
        if (!key.equals(prefs.getString("app", null)) || prefs.getString("regId", null) == null) {
            prefs.edit().putString("app", key).putString("regId", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public static String getRegId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", null);
    }

    public static void reportMessageClicked(Context context, MiPushMessage message) {
        if (message == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "clicked." + message.getMessageId();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
}
