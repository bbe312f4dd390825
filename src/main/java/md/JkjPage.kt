package md

import android.support.v4.app.Fragment

/** A page of the 卡拓全城 campaign (a step of its making, or a part of its card), with its title. */
abstract class JkjPage : Fragment() {
    abstract fun getTitle(): String
}
