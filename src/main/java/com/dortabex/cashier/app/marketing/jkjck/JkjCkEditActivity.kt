/*
 * Opens one creation step on its own for editing, chosen by the "action" extra: "base" gives
 * BaseInfoStep and "album" gives AlbumStep, placed in the fragment container.
 */
package com.dortabex.cashier.app.marketing.jkjck

import android.os.Bundle
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import md.JkjPage
import kc.AlbumStep
import kc.BaseInfoStep

public class JkjCkEditActivity public constructor() : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        val stringExtra = getIntent().getStringExtra("action")
        // A missing or unrecognised action closes the screen without showing a page.
        if (stringExtra != null) {
            val page: JkjPage? = when (stringExtra) {
                "base" -> BaseInfoStep()
                "album" -> AlbumStep()
                else -> null
            }
            if (page == null) {
                onBackPressed()
                return
            }
            // The title is the fixed prefix followed by the page's own title.
            setTitle("卡拓全城 " + page.getTitle())
            getIntent().putExtra("title", getTitle())
            // The step replaces any fragment already in the container and is tagged "main".
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, page, "main")
                .commit()
        } else {
            onBackPressed()
            return
        }
    }
}
