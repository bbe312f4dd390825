package databinding

import android.view.SurfaceView
import android.widget.Button
import android.view.LayoutInflater
import android.view.View
import com.dortabex.cashier.R

/**
 * View binding of layout activity_welcome.
 */
class ActivityWelcomeBinding private constructor(val root: View) {
    val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    val welcomeButton: Button = root.findViewById(R.id.welcome_button)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWelcomeBinding =
            bind(inflater.inflate(R.layout.activity_welcome, null, false))

        fun bind(view: View): ActivityWelcomeBinding = ActivityWelcomeBinding(view)
    }
}
