package ld

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dortabex.cashier.R

/**
 * View binding of layout activity_account_setting.
 */
class ActivityAccountSettingBinding private constructor(val root: View) {
    val recycler: RecyclerView = root.findViewById(R.id.recycler)
    val emptyText: TextView = root.findViewById(R.id.empty_text)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityAccountSettingBinding =
            bind(inflater.inflate(R.layout.activity_account_setting, null, false))

        fun bind(view: View): ActivityAccountSettingBinding = ActivityAccountSettingBinding(view)
    }
}
