package com.dortabex.cashier.utils

import android.os.Handler
import android.os.Looper
import e.i0
import e.j
import e.k
import java.io.IOException

class DownloadCallback internal constructor(
    private val completion: (Int, ByteArray) -> Unit
) : k {
    override fun onFailure(call: j, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            completion(1, ByteArray(0))
        }
    }

    override fun onResponse(call: j, response: i0) {
        val data = response.a()?.a()
        if (data != null) {
            Handler(Looper.getMainLooper()).post {
                completion(0, data)
            }
        }
    }
}
