/*
 * Reads the primary clip and, when it is plain text, returns the first run of letters, digits and
 * / + - = . that sits between two U+222B characters; in every other case it returns a fixed
 * fallback string.
 */
package com.dortabex.cashier.utils

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import com.dortabex.cashier.application.CApp
import java.util.regex.Pattern

object ClipboardHelper {

    /**
     * 获取剪切板内容的唯一标识符
     */
    fun getClipboardValue(): String {
        val clipboardManager = CApp.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 判断剪切板是否存在数据
        if (clipboardManager.primaryClip?.description?.getMimeType(0) == ClipDescription.MIMETYPE_TEXT_PLAIN
            && clipboardManager.hasPrimaryClip()
            && (clipboardManager.primaryClip?.itemCount ?: 0) > 0
        ) {
            val clipContent = clipboardManager.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            if (clipContent.contains("")) {
                val clipContent =
                    clipboardManager.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                val pattern =
                    Pattern.compile("(?<=\u222b)([0-9a-zA-Z\\/\\+\\-\\=\\.]*)(?=\u222b)")
                val matcher = pattern.matcher(clipContent)
                if (matcher.find() && matcher.groupCount() > 0) {
                    return matcher.group(0)
                }
            }
        }
        return "huawei"
    }
}
