/*
 * Hosts one step of the applyment form. It first checks that a session with a user exists, then
 * takes the page title from the launching intent and writes a prefixed title back into that same
 * intent. Finally it places one of five form fragments, chosen by the "fragment" extra, into the
 * container under the tag "main".
 */
package com.dortabex.cashier.app.mall.applyment

import android.os.Bundle
import android.support.v4.app.Fragment
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import session.AppSession as SessionManager
import applymentform.AccountFragment
import applymentform.IdCardFragment
import applymentform.LicenseFragment
import applymentform.PicUploadFragment
import applymentform.ShopFragment

class WxMApplymentSegmentActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)

        // With no current session or user, onCreate stops here and the container stays empty.
        val session = SessionManager.current() ?: return
        session.user() ?: return
        title = intent.getStringExtra("title")
        intent.putExtra("title", "提交资料 - $title")
        val transaction = supportFragmentManager.beginTransaction()
        // A missing or unrecognised "fragment" extra returns from onCreate before anything is
        // committed.
        val fragment: Fragment? = when (intent.getStringExtra("fragment")) {
            "pic" -> PicUploadFragment()
            "license" -> LicenseFragment()
            "shop" -> ShopFragment()
            "account" -> AccountFragment()
            "idCard" -> IdCardFragment()
            else -> return
        }

        fragment?.let {
            transaction.replace(R.id.fragment, it, "main").commit()
        }
    }

}
