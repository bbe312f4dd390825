package com.dortabex.cashier.app.manage

import android.content.Intent
import cashier.server.Server
import com.dortabex.cashier.testing.waitUntil
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the management tests look for besides the screens (testing/Testing.kt has the taps, fields and dialogs).

private val app get() = RuntimeEnvironment.getApplication()

/** Waits for the app to send an intent with this action (SMS, share ...). */
fun nextIntent(action: String): Intent {
    var intent: Intent? = null
    assertTrue("no $action", waitUntil {
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull {
            it.action == action || (it.action == Intent.ACTION_CHOOSER && it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action == action)
        }?.also { intent = it } != null
    })
    return intent!!.let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT)!! else it }
}

/** The server's live rows of a table that match. */
fun Server.rows(table: String, match: (JsonObject) -> Boolean = { true }): List<JsonObject> =
    table(table).entrySet().map { it.value.asJsonObject }.filter { it.get("delete_at")?.isJsonNull != false && match(it) }
