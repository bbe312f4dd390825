package kotlinx.android.synthetic.main.activity_browser

import android.app.Activity
import android.webkit.WebView
import com.dortabex.cashier.R
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

// The views of layout activity_browser, as the synthetic imports of its activities read them.
val Activity.browser_web: WebView get() = findViewById(R.id.browser_web)
val Activity.browser_swipe_refresh: SmartRefreshLayout get() = findViewById(R.id.browser_swipe_refresh)
val Activity.browser_swipe_refresh_header: ClassicsHeader get() = findViewById(R.id.browser_swipe_refresh_header)
