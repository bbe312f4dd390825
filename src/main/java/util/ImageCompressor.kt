package util

import android.graphics.Bitmap
import android.support.v4.app.FragmentActivity
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.utils.ImageUploader

/** Uploads a picture to the app's image store (ImageUploader) from the screen on top; done gets its key, "" on failure. */
object ImageCompressor {
    fun upload(picture: Bitmap, done: (String) -> Unit) {
        val activity = ActivityUtils.getTopActivity() as? FragmentActivity ?: return done("")
        ImageUploader.uploadImage(activity, picture, done)
    }
}
