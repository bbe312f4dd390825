package fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import session.AppSession

/**
 * The shop's mall code: a QR code of the mall mini program page of the current shop, with the shop's
 * name under it, for customers to scan.
 */
class ShopQrCodeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val path = "pages/mall?a=1&sid=${AppSession.current().account().sid}"
        val size = SizeUtils.dp2px(240f)
        val matrix = QRCodeWriter().encode(path, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) for (y in 0 until size) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ImageView(ctx).apply { tag = "qr"; contentDescription = path; setImageBitmap(bitmap) })
            addView(TextView(ctx).apply { text = AppSession.current().shop().name(); textSize = 16f; gravity = Gravity.CENTER })
        }
    }
}
