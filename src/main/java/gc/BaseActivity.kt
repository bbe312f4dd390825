package gc

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.Menu
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import rd.EventBus

/**
 * A screen made of steps stacked top to bottom (showSteps), with pull-to-refresh (which posts the
 * "MarketingActivityRefresh" event its screen listens to) and its options menu at hand.
 */
open class BaseActivity : com.dortabex.cashier.application.BaseActivity() {
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var container: LinearLayout
    private var menu: Menu? = null
    private var steps: List<Step> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply {
            addView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        refresh = SwipeRefreshLayout(this).apply {
            addView(scroll, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            setOnRefreshListener {
                isRefreshing = false
                EventBus.post("MarketingActivityRefresh")
            }
        }
        setContentView(refresh)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    fun optionsMenu(): Menu? = menu

    fun setRefreshEnabled(enabled: Boolean) {
        refresh.isEnabled = enabled
    }

    /** Shows these steps in place of the ones shown before. */
    fun showSteps(steps: List<Step>) {
        this.steps = steps
        container.removeAllViews()
        steps.forEach {
            it.host = this
            container.addView(it.createView(container))
        }
    }

    override fun onResume() {
        super.onResume()
        steps.forEach { it.onResume() }
    }
}
