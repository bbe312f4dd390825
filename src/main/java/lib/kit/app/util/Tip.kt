package lib.kit.app.util

import com.blankj.utilcode.util.ToastUtils

/** A short toast; nothing for a null or empty message. */
object Tip {
    fun show(msg: String?) {
        if (!msg.isNullOrEmpty()) ToastUtils.showShort(msg)
    }
}
