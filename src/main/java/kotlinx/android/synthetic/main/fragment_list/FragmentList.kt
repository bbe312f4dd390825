package kotlinx.android.synthetic.main.fragment_list

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dortabex.cashier.R

// The views of layout fragment_list, as the synthetic imports of its fragments read them.
val Fragment.fragment_list: RecyclerView get() = view!!.findViewById(R.id.fragment_list)
val View.fragment_list: RecyclerView get() = findViewById(R.id.fragment_list)
