/*
 * Stand-in for the unserved Huawei HMS push SDK (com.huawei.hms.push): HmsMessageService, the
 * service an app extends. HMS starts it with the action com.huawei.push.action.MESSAGING_EVENT;
 * the intent carries either a new token (extra "token") or a message (extras "message_id" and
 * "data"), which go to onNewToken or onMessageReceived.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public static final String ACTION = "com.huawei.push.action.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            if (intent.hasExtra("token")) onNewToken(intent.getStringExtra("token"));
            if (intent.hasExtra("data")) onMessageReceived(new RemoteMessage(intent.getStringExtra("message_id"), intent.getStringExtra("data")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
