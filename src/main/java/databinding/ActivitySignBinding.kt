package databinding

import android.widget.Button
import android.widget.TextView
import android.view.LayoutInflater
import android.view.View
import com.dortabex.cashier.R

/**
 * View binding of layout activity_sign.
 */
class ActivitySignBinding private constructor(val root: View) {
    val infoText: TextView = root.findViewById(R.id.info_text)
    val signButton: Button = root.findViewById(R.id.sign_button)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySignBinding =
            bind(inflater.inflate(R.layout.activity_sign, null, false))

        fun bind(view: View): ActivitySignBinding = ActivitySignBinding(view)
    }
}
