/*
 * Generic host screen that shows whatever Fragment was last handed to setFragment, so callers must
 * call setFragment before launching it; the title comes from the intent's "title" extra.
 */
package com.dortabex.cashier.app.main.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.R
import databinding.ActivityFragmentBinding

class FragmentActivity : BaseActivity() {
    private lateinit var binding: ActivityFragmentBinding


    companion object {
        /**
         * Stored in the companion, so it is shared by every instance and outlives the activity; it
         * stays an empty Fragment until setFragment is called.
         */
        private var currentFragment: Fragment = Fragment()

        fun setFragment(fragment: Fragment) {
            currentFragment = fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFragmentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra("title")


        // This runs on every onCreate, including recreation, and places the stored fragment in
        // R.id.fragment under the tag "main".
        supportFragmentManager.beginTransaction().replace(R.id.fragment, currentFragment, "main")
            .commit()


    }


}
