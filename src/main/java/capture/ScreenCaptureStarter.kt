package capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import com.blankj.utilcode.util.Utils

/**
 * Starts recording from the "start" intent of CaptureScreenService, which carries the screen
 * capture permission the user granted: the result code under "code" and its data under "data"
 * (from MediaProjectionManager.createScreenCaptureIntent). Without a granted result nothing is
 * recorded.
 */
object ScreenCaptureStarter {
    fun start(intent: Intent) {
        val code = intent.getIntExtra("code", Activity.RESULT_CANCELED)
        val data = intent.getParcelableExtra<Intent>("data") ?: return
        if (code != Activity.RESULT_OK) return
        val context = Utils.getApp()
        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = manager.getMediaProjection(code, data) ?: return
        ScreenRecorder.start(context, projection)
    }
}
