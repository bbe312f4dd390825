package kotlinx.android.synthetic.main.activity_plugin_info

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebView
import com.dortabex.cashier.R

// The views of layout activity_plugin_info, as the synthetic imports of its activities read them.
val Activity.plugin_info_web: WebView get() = findViewById(R.id.plugin_info_web)
val Activity.plugin_info_swipe_refresh: SwipeRefreshLayout get() = findViewById(R.id.plugin_info_swipe_refresh)
