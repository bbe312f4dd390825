package databinding

import android.widget.FrameLayout
import android.view.LayoutInflater
import android.view.View
import com.dortabex.cashier.R

/**
 * View binding of layout activity_fragment.
 */
class ActivityFragmentBinding private constructor(val root: View) {
    val fragment: FrameLayout = root.findViewById(R.id.fragment)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityFragmentBinding =
            bind(inflater.inflate(R.layout.activity_fragment, null, false))

        fun bind(view: View): ActivityFragmentBinding = ActivityFragmentBinding(view)
    }
}
