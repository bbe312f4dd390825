/*
 * Shows the bill's signature picture when BillStore.attachPic holds a path. It downloads the
 * picture, scales it, and fits the ImageView to the screen width. bindView sets a default tip and
 * starts loadImage. The download callback then replaces the tip and either fills the image or
 * shows an alert.
 */
package cashier.ui.settings.rows

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.shop.menu.state.BillStore
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.extension.toHeadImg
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder

class SignaturePictureRow(private val activity: AppCompatActivity, override val tag: String) : FormBuilder.RowItem {
    override var view: View? = null
    private var tipView: TextView? = null
    private var imageView: ImageView? = null

    override fun createView(group: ViewGroup?): View {
        return activity.layoutInflater.inflate(R.layout.row_set_pic, group, false)
    }

    override fun bindView(v: View) {
        tipView = v.findViewById(R.id.row_set_pic_tip)
        imageView = v.findViewById(R.id.row_set_pic_img)

        tipView?.text = "此票无签名凭证图片"
        // A blank path skips the download and leaves the default tip showing.
        if (BillStore.attachPic.isNotEmpty() && !BillStore.attachPic.isBlank()) {
            loadImage(BillStore.attachPic)
        }

    }

    override fun setValue(tag: String, value: Any) {
    }

    private fun loadImage(path: String) {

        tipView?.text = "签名凭证图片加载中："
        val hud = KProgressHUD(activity)
        hud.show()
        ApiClient.instance.download(path.toHeadImg()) { s, bytes ->
            hud.dismiss()
            // Only a zero status with more than 1000 bytes is treated as a picture. Anything else
            // shows the failure alert.
            if (s == 0 && bytes.size > 1000) {
                tipView?.text = "签名凭证图片预览："
                var bitmap = ImageUtils.bytes2Bitmap(bytes)
                val width = bitmap.width
                val height = bitmap.height

                // Display size, with the aspect ratio kept: a 1080 px screen minus 16dp (48 px at
                // 3x density) gives w2 1032, and a 1440x1080 picture gets h2 774.
                val w2 = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(16f)
                val h2 = (w2) * height / width

                // Scale to a fixed 720px width, keeping the aspect ratio
                val w3 = 720
                // The same 1440x1080 picture becomes a 720x540 bitmap, which the layout params
                // below stretch to the display size.
                val h3 = height * w3 / width
                bitmap = ImageUtils.scale(bitmap, w3, h3)
                imageView?.setImageBitmap(bitmap)
                imageView?.layoutParams?.width = w2
                imageView?.layoutParams?.height = h2
            } else {
                DialogUtils.showAlert(activity, "预览凭证图片失败")
            }
        }
    }
}
