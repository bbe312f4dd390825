/*
 * Common shape of a page: title, enabled flag, root view and resume hook.
 */
package app.cashier.member.ui

import android.view.View

interface MemberPage {
    val title: String
    val isEnabled: Boolean
    val view: View
    fun onResume()
}
