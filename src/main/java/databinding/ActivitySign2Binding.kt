package databinding

import android.widget.Button
import android.widget.EditText
import android.view.LayoutInflater
import android.view.View
import com.dortabex.cashier.R

/**
 * View binding of layout activity_sign2.
 */
class ActivitySign2Binding private constructor(val root: View) {
    val phoneInput: EditText = root.findViewById(R.id.phone_input)
    val submitButton: Button = root.findViewById(R.id.submit_button)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySign2Binding =
            bind(inflater.inflate(R.layout.activity_sign2, null, false))

        fun bind(view: View): ActivitySign2Binding = ActivitySign2Binding(view)
    }
}
