/*
 * Renders a QR code bitmap with a logo at its centre on a background thread and hands it back on
 * the main thread. generateQrCode starts a new Thread for each QrCodeTask. The task encodes the
 * content with ZXing, paints each module black or white into a square ARGB bitmap and overlays the
 * logo. The completion gets null if any step throws.
 */
package com.dortabex.cashier.utils

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.ImageUtils
import com.fenbenor.extension.getColor2
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.dortabex.cashier.R

object QrCodeHelper {
    class QrCodeTask(
        private val logoResId: Int,
        private val size: Int,
        private val level: ErrorLevel,
        private val content: String,
        private val completion: (Bitmap?) -> Unit
    ) :
        Runnable {
        override fun run() {
            try {
                val img = ImageUtils.getBitmap(logoResId)
                // The logo is scaled to a fifth of the code's side; a higher ErrorLevel helps the
                // code stay readable with that centre covered.
                val bitmap = ImageUtils.scale(img, size / 5, size / 5)
                val hints = HashMap<EncodeHintType, Any>()
                hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
                hints[EncodeHintType.ERROR_CORRECTION] = this.level.value()
                hints[EncodeHintType.MARGIN] = "1"
                val wm = QRCodeWriter()
                val bit = wm.encode(content, BarcodeFormat.QR_CODE, size, size, hints)
                // Pixels are stored row by row, so pixel (x, y) sits at index y * size + x.
                val colors = IntArray(size * size)
                val black = getColor2(R.color.gallery_black)
                val white = getColor2(R.color.white)
                for (y in 0 until size) {
                    for (x in 0 until size) {
                        if (bit[x, y])
                            colors[y * size + x] = black
                        else
                            colors[y * size + x] = white
                    }
                }
                val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                b.setPixels(colors, 0, size, 0, 0, size, size)
                // This centres the logo: for size 300 the logo is 60 px wide and drawn at (120,
                // 120).
                val merged = ImageUtils.addImageWatermark(b, bitmap, size / 2 - size / 5 / 2, size / 2 - size / 5 / 2, 255)
                Handler(Looper.getMainLooper()).post {
                    this.completion(merged)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    completion(null)
                }
            }
        }

    }

    fun generateQrCode(
        content: String,
        size: Int,
        level: ErrorLevel,
        logoResId: Int,
        completion: (Bitmap?) -> Unit
    ) {
        val task = QrCodeTask(logoResId, size, level, content, completion)
        val ntask = Thread(task)
        ntask.start()
    }

    /**
     * The value strings are passed as ZXing's error correction hint.
     */
    enum class ErrorLevel(private val string: String) {
        L("L"),
        M("M"),
        Q("Q"),
        H("H");

        fun value(): String {
            return this.string
        }
    }
}
