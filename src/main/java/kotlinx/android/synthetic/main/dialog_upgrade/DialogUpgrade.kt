package kotlinx.android.synthetic.main.dialog_upgrade

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.dortabex.cashier.R

// The views of layout dialog_upgrade, as UpgradeDialog reads them.
val Dialog.upgrade_title: TextView get() = findViewById(R.id.upgrade_title)
val Dialog.upgrade_message: TextView get() = findViewById(R.id.upgrade_message)
val Dialog.upgrade_cancel_btn: TextView get() = findViewById(R.id.upgrade_cancel_btn)
val Dialog.upgrade_confirm_btn: View get() = findViewById(R.id.upgrade_confirm_btn)
