/*
 * Stand-in for the unserved vivo push SDK (com.vivo.push.sdk): OpenClientPushMessageReceiver, the
 * broadcast receiver an app extends. vivo push sends it the action
 * com.vivo.pushclient.action.RECEIVE with a "command": "regid" (extra "regid") or
 * "notification_clicked" (extra "message", a UPSNotificationMessage).
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        String command = intent.getStringExtra("command");
        if ("regid".equals(command)) {
            onReceiveRegId(context, intent.getStringExtra("regid"));
        } else if ("notification_clicked".equals(command)) {
            Object m = intent.getSerializableExtra("message");
            onNotificationMessageClicked(context, m instanceof UPSNotificationMessage ? (UPSNotificationMessage) m : null);
        }
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
