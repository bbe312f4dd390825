package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.dortabex.cashier.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * View binding of layout activity_alliance_preview.
 */
class ActivityAlliancePreviewBinding private constructor(val root: View) {
    val activityAlliancePreviewWeb: WebView = root.findViewById(R.id.activity_alliance_preview_web)
    val refreshLayout: SmartRefreshLayout = root.findViewById(R.id.refresh_layout)
    val titleView: TextView = root.findViewById(R.id.title_view)
    val closeView: View = root.findViewById(R.id.close_view)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityAlliancePreviewBinding =
            bind(inflater.inflate(R.layout.activity_alliance_preview, null, false))

        fun bind(view: View): ActivityAlliancePreviewBinding = ActivityAlliancePreviewBinding(view)
    }
}
