/*
 * Shared (Boolean) -> Unit instance that ignores the state it receives.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

internal object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(state: Boolean) {}
}
