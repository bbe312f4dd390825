/*
 * Stand-in for the unserved Xiaomi push SDK (com.xiaomi.mipush.sdk): PushMessageReceiver, the
 * broadcast receiver an app extends. It reads the MiPushMessage from the intent extra
 * "key_message" and calls the callback that the SDK's action names: MESSAGE_ARRIVED for a
 * notification shown, RECEIVE_MESSAGE for a notification tapped (or a pass-through message).
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String ACTION_RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String KEY_MESSAGE = "key_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object m = intent.getSerializableExtra(KEY_MESSAGE);
        MiPushMessage message = m instanceof MiPushMessage ? (MiPushMessage) m : null;
        if (ACTION_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            if (message != null && message.isNotified()) onNotificationMessageClicked(context, message);
            else onReceivePassThroughMessage(context, message);
        }
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
