package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import com.dortabex.cashier.R
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * View binding of layout activity_marketing_preview.
 */
class ActivityMarketingPreviewBinding private constructor(val root: View) {
    val refreshLayout: SmartRefreshLayout = root.findViewById(R.id.refresh_layout)
    val headerLayout: ClassicsHeader = root.findViewById(R.id.header_layout)
    val browserWeb: WebView = root.findViewById(R.id.browser_web)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMarketingPreviewBinding =
            bind(inflater.inflate(R.layout.activity_marketing_preview, null, false))

        fun bind(view: View): ActivityMarketingPreviewBinding = ActivityMarketingPreviewBinding(view)
    }
}
