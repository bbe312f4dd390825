package ld

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dortabex.cashier.R

/**
 * View binding of layout activity_integral_info.
 */
class ActivityIntegralInfoBinding private constructor(val root: View) {
    val integralGiftImg: ImageView = root.findViewById(R.id.integral_gift_img)
    val integralGiftImg1: ImageView = root.findViewById(R.id.integral_gift_img1)
    val integralGiftImg2: ImageView = root.findViewById(R.id.integral_gift_img2)
    val integralGiftImg3: ImageView = root.findViewById(R.id.integral_gift_img3)
    val integralGiftTitle: TextView = root.findViewById(R.id.integral_gift_title)
    val integralGiftIntegral: TextView = root.findViewById(R.id.integral_gift_integral)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityIntegralInfoBinding =
            bind(inflater.inflate(R.layout.activity_integral_info, null, false))

        fun bind(view: View): ActivityIntegralInfoBinding = ActivityIntegralInfoBinding(view)
    }
}
