package com.dortabex.cashier.utils

import android.webkit.WebView

/**
 * The JavaScript interface BrowserActivity adds to its pages under the name "gdb". It keeps the
 * WebView it serves; the pages call no method of it that the app knows of.
 */
class JsBridge(val webView: WebView)
