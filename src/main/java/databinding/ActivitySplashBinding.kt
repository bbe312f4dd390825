package databinding

import android.widget.ImageView
import android.view.LayoutInflater
import android.view.View
import com.dortabex.cashier.R

/**
 * View binding of layout activity_splash.
 */
class ActivitySplashBinding private constructor(val root: View) {
    val splashLogo: ImageView = root.findViewById(R.id.splash_logo)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding =
            bind(inflater.inflate(R.layout.activity_splash, null, false))

        fun bind(view: View): ActivitySplashBinding = ActivitySplashBinding(view)
    }
}
