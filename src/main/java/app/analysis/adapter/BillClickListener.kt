/*
 * Clicks run the wrapped link's action if it has one; a null action does nothing.
 */
package app.analysis.adapter

import android.view.View
import com.dortabex.cashier.app.shop.model.Link

class BillClickListener(private val link: Link<Any>): View.OnClickListener {
    override fun onClick(v: View?) {
        link.action?.invoke()
    }
}
