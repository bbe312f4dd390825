/*
 * Shows one points-exchange gift loaded from the local database and lets the user delete it.
 * onCreate looks up the gift by the "ifid" intent extra, leaves at once if it is not found, and
 * otherwise fills the cover, title and points, plus up to three extra images parsed from the
 * gift's JSON image list. The menu's delete item opens a confirmation dialog. requestDelete then
 * calls the "integral_gifts" delete endpoint, and the local database row is removed only after the
 * server returns code 0.
 */
package com.dortabex.cashier.app.plugin.integral.activity

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.IntegralGiftRepo
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.loadCircleImg
import com.fenbenor.extension.loadImg
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import org.json.JSONArray

/**
 * 礼品详情页面，可选删除之类的操作
 */
class IntegralGiftActivity : BaseActivity() {
    /**
     * Null until onCreate loads it, and it stays null when the lookup finds nothing. requestDelete
     * reads it again later.
     */
    private var gift: IntegralGiftRepo.GiftItem?=null

    private fun showDeleteDialog(){
        val builder= AlertDialog.Builder(this)
        builder.setTitle("警告")
        builder.setMessage("确定删除此礼品么？")
        builder.setNegativeButton("取消",null)
        builder.setPositiveButton("删除",DialogInterface.OnClickListener { dialog, which ->
            requestDelete()
        })
        val dialog=builder.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_integral_gift)
        title="积分礼品"

        // With no extra, the id defaults to 0.
        val id=intent.getIntExtra("ifid",0)
        gift = CApp.database.giftDao().get(id)

        // The return stops onCreate before the view binding below, which dereferences the gift.
        if(gift == null){ onBackPressed() ; return }

        intent.putExtra("title",title.toString())

        val item=gift!!

        findViewById<ImageView>(ViewIds.integral_gift_img).loadCircleImg(this,item.imageUrl,R.mipmap.cover)

        findViewById<TextView>(ViewIds.integral_gift_title).text=item.title
        findViewById<TextView>(ViewIds.integral_gift_integral).text=item.points.toString()

        // Positions 0 to 2 of the array go to the three image views, and a missing or empty entry
        // hides its view. For example, ["a"] shows img1 and hides img2 and img3. If parsing fails,
        // the exception is caught and all three views stay as the layout defines them.
        try{
            LogUtils.d(item.images)
            val jsonArray= JSONArray(item.images)
            val img1=jsonArray.optString(0,"")
            if(img1!=""){
                findViewById<ImageView>(ViewIds.integral_gift_img1).loadImg(this,img1)
            }else{ findViewById<ImageView>(ViewIds.integral_gift_img1).visibility= View.GONE }

            val img2=jsonArray.optString(1,"")
            if(img2!=""){
                findViewById<ImageView>(ViewIds.integral_gift_img2).loadImg(this,img2)
            }else{ findViewById<ImageView>(ViewIds.integral_gift_img2).visibility= View.GONE }

            val img3=jsonArray.optString(2,"")
            if(img3!=""){
                findViewById<ImageView>(ViewIds.integral_gift_img3).loadImg(this,img3)
            }else{ findViewById<ImageView>(ViewIds.integral_gift_img3).visibility= View.GONE }

        }catch (e:Exception){e.printStackTrace()}

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds a menu item with group 0, id 1 and order 1. onOptionsItemSelected recognises it by
        // that id 1.
        val item=menu?.add(0,1,1,"删除")
        item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item?.itemId==1){
            showDeleteDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the gift's giftId as the "ifid" parameter. The local copy is only touched after a
     * successful response.
     */
    private fun requestDelete(){
        val progress= KProgressHUD(this)
        progress.show()

        ApiClient.instance.delete("integral_gifts", mapOf("ifid" to gift?.giftId.toString())){ code, message, json ->
            progress.dismiss()
            if(code==0){
                // Runs only on code 0, so on failure the local row stays and the server's message
                // is shown instead.
                CApp.database.giftDao().deleteGift(gift!!)
                DialogUtils.showSuccessThen(this){
                    onBackPressed()
                }
            }else{
                DialogUtils.showAlert(this,message)
            }
        }
    }

}
