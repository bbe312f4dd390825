/*
 * Shows an about screen with a list of three links and a line giving the app's name, version name
 * and version code. Each link carries an action lambda. The phone action opens a dialog whose
 * single item requests the phone permission group and starts a direct call only when that
 * permission is granted. The other two actions open BrowserActivity with a url extra and a scene
 * transition.
 */
package com.dortabex.cashier.app.main.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.widget.ListView
import android.widget.TextView
import app.ui.ids.ViewIds
import app.adapter.LinkAdapter
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PermissionUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.fenbenor.extension.getColor2

class AboutUsActivity : BaseActivity() {
    private val linkAdapter = LinkAdapter(this)
    private fun requestCallPermission(callback: (Boolean) -> Unit) {
        // Requests the whole PHONE permission group; PermissionGranter answers any rationale
        // prompt by requesting again.
        val permission = PermissionUtils.permission(Manifest.permission_group.PHONE)
        permission.rationale(PermissionGranter)
        permission.callback(object : PermissionUtils.FullCallback {
            override fun onGranted(ps: MutableList<String>) {
                callback(true)
            }
            // The caller always receives false first. The settings dialog follows only when the
            // first list is non-empty; this library fills that list with permissions denied for
            // good, which asking again in the app cannot grant.
            override fun onDenied(ps: MutableList<String>, ps2: MutableList<String>) {
                callback(false)
                if(ps != null) {
                    if(!ps.isEmpty()){
                        val dialog = AlertDialog.Builder(this@AboutUsActivity)
                        dialog.setMessage("此功能需要您手机的拨号权限！")
                        // The positive button opens this app's system settings page, where a
                        // permanently denied permission can be turned back on.
                        dialog.setPositiveButton("前往设置", PermissionSettingsListener)
                        dialog.setNegativeButton("取消", null)
                        val diag = dialog.show()
                        diag.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
                        diag.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
                    }
                }
            }
        })
        permission.request()
    }

    private val callAction = {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("周一至周六 10:00-22:00")
        dialog.setItems(mutableListOf("点击拨打 010-55550100").toTypedArray(),
                DialogInterface.OnClickListener { dialogInterface, i ->
                    requestCallPermission {
                        // ACTION_CALL dials without asking the user to confirm, so the call is
                        // started only after the permission is granted.
                        if(it){
                            val intent = Intent(Intent.ACTION_CALL)
                            intent.data = Uri.parse("tel:" + "01055550100")
                            startActivity(intent)
                        }
                    }
                })
        dialog.setNegativeButton("取消", null)
        val diag = dialog.show()
        diag.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    /**
     * Opens the page inside BrowserActivity, passing the address through the url extra, with a
     * scene transition.
     */
    private val contactAction = {
        startActivity(Intent(this, BrowserActivity::class.java).apply {
            putExtra("url", "https://service.example/url/contact")
        }, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
    }

    private val privacyAction = {
        startActivity(Intent(this, BrowserActivity::class.java).apply {
            putExtra("url", "https://service.example/url/privacy")
        }, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
    }
    /**
     * SetTextI18n is suppressed because the build line is assembled from concatenated values.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        setTitle("关于管店宝")
        this.intent.putExtra("title", this.title.toString())
        linkAdapter.setLinks(listOf(
                Link(0, "客服电话", callAction),
                Link(0, "客服微信号", contactAction),
                Link(0, "隐私政策", privacyAction)
        ))
        val listView = this.findViewById<ListView>(ViewIds.about_us_list)
        listView.adapter = linkAdapter
        // For example, an app named X with version name 2.1 and version code 35 shows "X v2.1
        // #Build 35".
        this.findViewById<TextView>(ViewIds.about_us_build_tip).text = "${AppUtils.getAppName()} v${AppUtils.getAppVersionName()} #Build ${AppUtils.getAppVersionCode()}"
    }
}
