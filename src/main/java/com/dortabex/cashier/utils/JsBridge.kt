package com.dortabex.cashier.utils

import android.webkit.WebView

/**
 * The JavaScript interface BrowserActivity adds to its web view under the name "gdb".
 */
class JsBridge(private val webView: WebView)
