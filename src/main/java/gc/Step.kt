package gc

import android.view.View
import android.view.ViewGroup

/**
 * One step of a step screen (gc.BaseActivity.showSteps): a block of views stacked with the other
 * steps, made again each time the steps are shown and told when the screen comes back.
 */
abstract class Step {
    lateinit var host: BaseActivity

    abstract fun createView(parent: ViewGroup): View

    /** The screen is shown again (e.g. back from a screen the step opened). */
    open fun onResume() {}
}
