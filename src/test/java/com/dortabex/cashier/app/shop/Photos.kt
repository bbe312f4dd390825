package com.dortabex.cashier.app.shop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.waitUntil
import com.yancy.gallerypick.activity.GalleryPickActivity
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A landscape photo of one colour, as the phone's gallery holds it. */
fun photo(rgb: Int): File = File.createTempFile("photo", ".jpg").apply {
    deleteOnExit()
    val img = BufferedImage(1440, 1080, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(rgb); fillRect(0, 0, 1440, 1080); dispose() }
    ImageIO.write(img, "jpg", this)
}

/**
 * After a tap that opens the app's image picker: the user picks file in the system's gallery. The app names its uploads by
 * the second, so a user's next photo comes in a later second than the last one.
 */
fun pickPhoto(file: File) {
    val gallery = next(GalleryPickActivity::class.java)
    val request = shadowOf(gallery).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
    val second = System.currentTimeMillis() / 1000
    waitUntil(1500) { System.currentTimeMillis() / 1000 > second }
    shadowOf(gallery).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}
