package od

import android.content.Context
import android.support.v7.widget.DividerItemDecoration

/**
 * A thin line between the rows of a list; orientation 1 is vertical (DividerItemDecoration.VERTICAL).
 */
class DividerDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation)
