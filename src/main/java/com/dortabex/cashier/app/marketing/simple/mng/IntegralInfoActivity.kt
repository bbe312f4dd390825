/*
 * Shows one points gift, read from the local gift DAO by the "ifid" extra, and lets the user
 * delete it. Menu item 1 opens a confirmation dialog whose positive button calls deleteGift.
 * deleteGift sends a DELETE to integral_gifts and, on a non-null reply, removes the gift from the
 * local database and leaves. The gift field is set in onCreate and read later by deleteGift.
 */
package com.dortabex.cashier.app.marketing.simple.mng

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.support.v7.app.AlertDialog
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.IntegralGiftRepo
import com.dortabex.cashier.extension.colorOf
import com.fenbenor.extension.loadImg
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityIntegralInfoBinding
import org.json.JSONArray
import rd.ApiRequest
import rd.DialogHelper

class IntegralInfoActivity : BaseActivity() {
    private lateinit var binding: ActivityIntegralInfoBinding
    private var gift: IntegralGiftRepo.GiftItem? = null

    private fun deleteGift() {
        val hud = KProgressHUD(this@IntegralInfoActivity).show()
        ApiRequest("integral_gifts").param("ifid", "${gift?.giftId}").delete {
            hud.dismiss()
            if (it != null) {
                val store = CApp.database.giftDao()
                // The local row is removed only after a non-null server reply; a null reply leaves
                // the row and the screen as they are.
                store.deleteGift(gift!!)
                DialogHelper.showSuccess(this@IntegralInfoActivity) {
                    onBackPressed()
                }
            }
        }
    }

    private fun showDeleteDialog() {
        AlertDialog
            .Builder(this@IntegralInfoActivity)
            .setTitle("警告")
            .setMessage("确定删除此礼品么？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                deleteGift()
            }.show().apply {
                getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(colorOf(R.color.dangerColor));
                getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(colorOf(R.color.muted))
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntegralInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "积分礼品"
        // A missing extra gives 0; if the DAO finds no gift for the id, the screen closes before
        // any view is filled.
        val ifid = intent.getIntExtra("ifid", 0)


        gift = CApp.database.giftDao().get(ifid)
        if (gift == null) {
            onBackPressed()
            return
        }
        intent.putExtra("title", title.toString())

        binding.integralGiftImg.loadImg(this, gift!!.imageUrl)
        binding.integralGiftTitle.text = gift!!.title
        binding.integralGiftIntegral.text = gift!!.points.toString()
        // images holds a JSON array string, and its first three entries fill the three extra image
        // views, hiding each view whose entry is missing or empty. For example, ["a","b"] shows
        // two images and hides integralGiftImg3. A parse error is only printed, so views not
        // reached before the error stay as laid out.
        try {
            LogUtils.i(gift!!.images)
            val str = gift!!.images
            val list = JSONArray(str)
            val mainImg = list.optString(0, "")
            if (mainImg != "")
                binding.integralGiftImg1.loadImg(this, mainImg)
            else
                binding.integralGiftImg1.visibility = View.GONE

            val img1 = list.optString(1, "")
            if (img1 != "")
                binding.integralGiftImg2.loadImg(this, img1)
            else
                binding.integralGiftImg2.visibility = View.GONE

            val img2 = list.optString(2, "")
            if (img2 != "")
                binding.integralGiftImg3.loadImg(this, img2)
            else
                binding.integralGiftImg3.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Id 1 is the value onOptionsItemSelected checks to open the delete dialog.
        menu.add(0, 1, 1, "删除")?.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
        )
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item falls through to the base handling.
        return when (item?.itemId) {
            1 -> {
                showDeleteDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
