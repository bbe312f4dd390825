package base

import android.support.v4.app.Fragment

/** A page of the other-version screens (support-library fragment) with the title its tab shows. */
open class BaseFragment : Fragment() {
    open var title: String = ""
}
