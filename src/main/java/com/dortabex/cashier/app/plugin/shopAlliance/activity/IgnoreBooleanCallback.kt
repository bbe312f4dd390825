/*
 * Shared (Boolean) -> Unit instance that discards its argument and does nothing.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

internal object IgnoreBooleanCallback : (Boolean) -> Unit {
    override fun invoke(state: Boolean) {}
}
