/*
 * Result handler passed to MiniProgramLauncher for video upload; it ignores the Boolean.
 */
package com.dortabex.cashier.app.mall

object VideoUploadCallback {
    val onResult: (Boolean) -> Unit = { }
}
