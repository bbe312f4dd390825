package helper

import android.content.Context
import com.blankj.utilcode.util.LogUtils

/**
 * Usage events of a screen (event name to its value), written to the log.
 */
object Analytics {
    fun track(context: Context, event: Map<String, String>) {
        LogUtils.d(context.javaClass.simpleName, event)
    }

    fun track(event: String) {
        LogUtils.d(event)
    }
}
