/*
 * Shows one points gift read from the local database by the "ifid" extra, and lets the user delete
 * it through a menu item. onCreate closes the screen when no gift matches, then fills the cover,
 * title and points views and up to three pictures from the gift's imgList JSON. Menu item 1 opens
 * showDeleteDialog, whose delete button calls deleteGift; the local row is removed only after the
 * server returns code 0, so a failed request leaves it in place.
 */
package com.dortabex.cashier.app.marketing.mng

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import android.support.v7.app.AlertDialog

import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.CashierBaseActivity
import com.dortabex.cashier.data.IntegralRepository
import com.dortabex.cashier.extension.colorRes
import com.dortabex.cashier.extension.loadCover
import com.dortabex.cashier.extension.loadImage

import rd.ApiRequest
import lib.shared.app.util.Dialogs

import org.json.JSONArray

class IntegralInfoActivity : CashierBaseActivity() {
    private var gift: IntegralRepository.Gift? = null

    private fun deleteGift() {
        val hud = KProgressHUD(this)
        hud.p()
        val rr = ApiRequest("integral_gifts")
        // Sent under the same "ifid" key the intent uses to choose the gift.
        rr.param("ifid", gift?.id().toString())
        rr.delete { code, info, _ ->
            hud.i()
            if (code == 0) {
                val i = CApp.instance.database().integralGiftDao()
                // Removed before the success dialog runs onBackPressed and closes the screen.
                i.delete(gift!!)
                Dialogs.success(this) {
                    onBackPressed()
                }
            } else {
                Dialogs.alert(this, info)
            }
        }
    }

    private fun showDeleteDialog() {
        val m = AlertDialog.Builder(this)
        m.n("警告")
        m.h("确定删除此礼品么？")
        m.j("取消", null)
        m.l("删除") { _, _ ->
            deleteGift()
        }
        val x = m.p()
        x.e(DialogInterface.BUTTON_POSITIVE).setTextColor(colorRes(R.color.warnColor))
        x.e(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorRes(R.color.muted))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_integral_gift)
        title = "积分礼品"
        // A missing extra yields id 0, which is looked up like any other id.
        val intId = intent.getIntExtra("ifid", 0)
        gift = CApp.instance.database().integralGiftDao().get(intId)
        if (gift == null) {
            onBackPressed()
            return
        }

        intent.putExtra("title", title.toString())

        findViewById<ImageView>(R.id.integral_gift_img).loadCover(this, gift!!.img())
        findViewById<TextView>(R.id.integral_gift_title).text = gift!!.title()
        findViewById<TextView>(R.id.integral_gift_integral).text = gift!!.integral().toString()

        try {
            LogUtils.k(gift!!.imgList())
            // If the string is not a JSON array, the constructor throws, the catch only prints it,
            // and all three views keep their layout state. Otherwise optString returns "" past the
            // end, so a one-picture array hides the second and third views.
            val imgList = JSONArray(gift!!.imgList())
            val img1 = imgList.optString(0, "")
            if (img1 != "") {
                findViewById<ImageView>(R.id.integral_gift_img1).loadImage(this, img1)
            } else findViewById<ImageView>(R.id.integral_gift_img1).visibility = View.GONE
            val img2 = imgList.optString(1, "")
            if (img2 != "") {
                findViewById<ImageView>(R.id.integral_gift_img2).loadImage(this, img2)
            } else findViewById<ImageView>(R.id.integral_gift_img2).visibility = View.GONE

            val img3 = imgList.optString(2, "")
            if (img3 != "") {
                findViewById<ImageView>(R.id.integral_gift_img3).loadImage(this, img3)
            } else findViewById<ImageView>(R.id.integral_gift_img3).visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(0, 1, 1, "删除")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Matches the id 1 given in onCreateOptionsMenu; returning true skips the superclass.
        if (item?.itemId == 1) {
            showDeleteDialog()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
