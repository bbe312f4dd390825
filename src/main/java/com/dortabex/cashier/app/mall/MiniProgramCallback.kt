/*
 * Result handler passed to MiniProgramLauncher for the mall entry; it ignores the Boolean.
 */
package com.dortabex.cashier.app.mall

object MiniProgramCallback {
    val onResult: (Boolean) -> Unit = { }
}
