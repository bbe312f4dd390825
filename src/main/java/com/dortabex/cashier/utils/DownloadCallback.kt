/*
 * Delivers a downloaded body to completion on the main thread: code 0 with the bytes on success,
 * and code 1 with an empty array on a failed call, a non-2xx status or a read error.
 */
package com.dortabex.cashier.utils

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DownloadCallback internal constructor(
    private val completion: (Int, ByteArray) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            completion(1, ByteArray(0))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            response.close()
            // The response is closed first, then routed through onFailure so a bad status gives
            // the same result as a network failure.
            onFailure(call, IOException("Unexpected response code " + response.code()))
            return
        }
        val data = try {
            response.body()?.bytes()
        } catch (e: IOException) {
            onFailure(call, e)
            return
        }
        if (data != null) {
            Handler(Looper.getMainLooper()).post {
                completion(0, data)
            }
        }
    }
}
