package capture

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import com.blankj.utilcode.util.ScreenUtils
import java.io.File

/**
 * Records the screen shared with customer service into an MP4 file of the app's cache, through
 * a MediaProjection the user granted. One recording at a time.
 */
class ScreenRecorder private constructor(
    private val projection: MediaProjection,
    val file: File
) {
    private val recorder = MediaRecorder()
    private var display: VirtualDisplay? = null

    private fun start() {
        val width = ScreenUtils.getScreenWidth()
        val height = ScreenUtils.getScreenHeight()
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        recorder.setVideoSize(width, height)
        recorder.setVideoFrameRate(15)
        recorder.setVideoEncodingBitRate(width * height * 2)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        display = projection.createVirtualDisplay(
            "kefu", width, height, ScreenUtils.getScreenDensityDpi(),
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null
        )
        recorder.start()
    }

    fun stop() {
        runCatching { recorder.stop() }
        recorder.release()
        display?.release()
        projection.stop()
        if (instance === this) instance = null
    }

    companion object {
        private var instance: ScreenRecorder? = null

        fun getInstance(): ScreenRecorder? = instance

        fun start(context: Context, projection: MediaProjection): ScreenRecorder {
            instance?.stop()
            val recorder = ScreenRecorder(projection, File(context.cacheDir, "kefu_${System.currentTimeMillis()}.mp4"))
            instance = recorder
            try {
                recorder.start()
            } catch (e: Exception) {
                recorder.stop()
                throw e
            }
            return recorder
        }
    }
}
