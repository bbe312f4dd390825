package util

import com.blankj.utilcode.util.LogUtils

/** Named app events (a screen's use): written to the log. */
object Analytics {
    fun track(event: String) {
        LogUtils.i("track", event)
    }
}
