/*
 * Shows the message list for the key passed in the "key" extra and hands that key to
 * MessageAdapter; without a usable key the page leaves at once.
 */
package com.dortabex.cashier.app.main.activity

import android.os.Bundle
import android.widget.ListView
import app.ui.ids.ViewIds
import app.adapter.MessageAdapter
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity

class MsgsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msgs)

        // Get intent
        val key = intent.getStringExtra("key")
        // An empty string counts as missing. The page leaves through onBackPressed before any
        // adapter is attached.
        if (key == null || key.isEmpty()) {
            // No key given, leave the page
            this.onBackPressed()
        } else {
            title = "消息列表"
            val listView = findViewById<ListView>(ViewIds.msgs_list)
            // Set adapter
            listView.adapter = MessageAdapter(this, key)
        }
    }
}
