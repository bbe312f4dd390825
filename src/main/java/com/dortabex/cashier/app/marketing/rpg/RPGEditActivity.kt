/*
 * Opens the page picked by the "action" extra ("base", "items" or "album") as a fragment under the
 * tag "main", and uses that page's title for the screen title and the "title" extra.
 */
package com.dortabex.cashier.app.marketing.rpg

import android.os.Bundle
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import md.Page
import mc.AlbumPage
import mc.BaseInfoPage
import mc.ItemsPage

class RPGEditActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        val page: Page? = when (intent.getStringExtra("action")) {
            "base" -> BaseInfoPage()
            "items" -> ItemsPage()
            "album" -> AlbumPage()
            else -> null
        }
        // A missing or unknown action leaves the screen at once through onBackPressed.
        if (page == null) onBackPressed()
        else {

            this.title = page.title

            intent.putExtra("title", page.title)
            supportFragmentManager.p()
                .s(R.id.fragment, page, "main")
                .h()
        }
    }
}
