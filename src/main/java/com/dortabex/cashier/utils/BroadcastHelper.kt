/*
 * Sends app-wide broadcasts through the application context and registers receivers that hand the
 * intent extras to a Kotlin callback. Receivers are grouped by the context they were registered
 * on, and they stay in that group until unregisterReceiver is called with the same context, which
 * removes all of them at once.
 */
package com.dortabex.cashier.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.dortabex.cashier.application.CApp

object BroadcastHelper {
    val instance get() = this
    fun sendBroadcast2(key: String, bundle: Bundle?) {
        val intent = Intent(key)
        // Extras are copied only when a bundle is given; otherwise the intent carries only the
        // action.
        bundle?.apply { intent.putExtras(this) }
        CApp.instance.sendBroadcast(intent)
    }
    object BroadcastActions{
        val instance get() = this
        val syncShopDataBeginAction = "syncShopDataBegin"
        val syncShopDataCompleteAction = "syncShopDataComplete"
        val shopSwapAction = "onShopSwape"
        val enterForegroundAction = "onEnterForeground"
        val syncMsgAction = "onSyncMsg"
        val msgReadAction = "onMsgReaded"
        /**
         * JvmName is needed because the property above already compiles to a JVM getter with this
         * same name and signature.
         */
        @JvmName("getSyncShopDataCompleteActionFn") fun getSyncShopDataCompleteAction() = syncShopDataCompleteAction
    }
    private val receivers = mutableMapOf<Context, MutableList<BroadcastReceiver>>()
    /**
     * 注册回调监听广播消息
     */
    fun registerReceiver(context:Context,listen:String,onReceive:((Bundle?)->Unit)?) {
        val receiver = CallbackReceiver(onReceive)
        if (receivers[context] == null)
            receivers[context] = mutableListOf()

        receivers[context]?.add(receiver)
        context.registerReceiver(receiver,IntentFilter(listen))
    }

    fun unregisterReceiver(context: Context) {
        if (receivers[context] != null) {
            receivers[context]?.forEach {
                context.unregisterReceiver(it)
            }
            receivers.remove(context)
        }
    }


    class CallbackReceiver(private val callback: ((Bundle?) -> Unit)?) : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // The callback gets null when the intent carries no extras, as after sendBroadcast2
            // with a null bundle.
            callback?.invoke(intent?.extras)
        }
    }
}
