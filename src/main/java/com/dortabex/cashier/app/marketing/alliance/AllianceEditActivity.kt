/*
 * Opens one editing fragment, album or items, chosen by the "action" extra, and backs out when the
 * extra is missing or unrecognised.
 */
package com.dortabex.cashier.app.marketing.alliance

import android.os.Bundle
import com.dortabex.cashier.R
import fc.AlbumFragment
import fc.ItemsFragment
import com.dortabex.cashier.application.BaseActivity

class AllianceEditActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        // Returning onBackPressed() ends onCreate before any fragment is added.
        val action = intent.getStringExtra("action") ?: return onBackPressed()
        val fragment = when (action) {
            "album" -> AlbumFragment()
            "items" -> ItemsFragment()
            else -> return onBackPressed()
        }
        title = "商圈拓客同盟 " + fragment.title
        intent.putExtra("title", title)
        // The fragment goes into R.id.fragment under the tag "main".
        supportFragmentManager
            .p()
            .s(R.id.fragment, fragment, "main")
            .h()
    }
}
