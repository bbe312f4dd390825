package kotlinx.android.synthetic.main.fragment_account

import android.support.v4.app.Fragment
import android.view.View
import android.widget.ListView
import com.dortabex.cashier.R

// The views of layout fragment_account, as the synthetic imports of its fragments read them.
val Fragment.account_list: ListView get() = view!!.findViewById(R.id.account_list)
val View.account_list: ListView get() = findViewById(R.id.account_list)
