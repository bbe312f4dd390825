/*
 * Collects a new points-exchange gift and posts it to the "integral_gifts" endpoint. onCreate
 * builds the form: a required cover image, name and points, then three optional images and a save
 * button. saveGift checks the required fields, packs the optional images into a JSON array string,
 * adds the active shop's sid, and posts the whole map. The back press checks form.dirty, and a
 * successful save clears that flag before going back, so leaving after a save does not ask about
 * unsaved changes.
 */
package com.dortabex.cashier.app.plugin.integral.activity

import android.os.Bundle
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.ShopRepository as ShopData
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 添加新礼品的页面
 */
class AddIntegralGiftActivity : BaseActivity() {
    private val form=FormBuilder(this)

    /**
     * While the form holds unsaved edits, leaving goes through showUnsavedDialog, which receives
     * the real back navigation as its callback.
     */
    override fun onBackPressed() {
        if(form.dirty){
            showUnsavedDialog {
                super.onBackPressed()
            }
        }else{
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_integral_gift)
        title="添加礼品"
        intent.putExtra("title",title.toString())

        form.addTipRow("必填项")
        form.addImageRow("img","上传头图","",R.mipmap.cover,false)
        form.addTextRow("title","礼品名","填写礼品名")
        form.addIntegerRow("integral","兑换所需积分","填写礼品兑换所需积分")

        form.addTipRow("可选项")
        form.addImageRow("img1","上传图1","",R.mipmap.cover,false)
        form.addImageRow("img2","上传图2","",R.mipmap.cover,false)
        form.addImageRow("img3","上传图3","",R.mipmap.cover,false)

        form.addButtonRow("保存", ThemeManager.primaryColor){
            saveGift(form.values)
        }

        form.bindListView(findViewById(ViewIds.add_integral_gift_list))
    }

    /**
     * 上传新礼品
     */
    private fun saveGift(values:MutableMap<String,Any>){
        // A missing key and an empty string both count as not filled, because the elvis operator
        // turns null into "".
        if((values["img"] ?: "")==""){ DialogUtils.showAlert(this,"礼品头图必须上传") ; return }
        if((values["title"] ?: "")==""){ DialogUtils.showAlert(this,"礼品名称必须填写") ; return }
        // A value that is not an Int here (unset or unparsable) counts as 0.
        val integral=values["integral"] as? Int ?: 0
        // Zero and negative values are rejected; for example, an integral of 0 shows the alert and
        // nothing is posted.
        if(integral<=0){ DialogUtils.showAlert(this,"积分价值必须填写") ; return}

        val imgs= arrayListOf<String>()
        // A filled image value must be a String; any other type would throw a ClassCastException
        // on this cast.
        if((values["img1"] ?: "")!="") imgs.add(values["img1"] as String)
        if((values["img2"] ?: "")!="") imgs.add(values["img2"] as String)
        if((values["img3"] ?: "")!="") imgs.add(values["img3"] as String)
        // Gaps are closed up. With only img1 and img3 filled, "imgs" becomes a two-element JSON
        // array in that order. The result is stored as JSON text in the same map.
        values["imgs"]= JSONArray(imgs).toString()
        // The !! makes this throw if no shop is active.
        values["sid"]= ShopData.activeShop!!.sid

        LogUtils.d(values)
        val progress= KProgressHUD.create(this)
        progress.show()

        // The posted object is built from the whole map, so img1 to img3 are sent alongside the
        // packed "imgs" string.
        ApiClient.instance.post("integral_gifts", JSONObject(values)){ code, msg, json ->
            progress.dismiss()
            if(code == 0) {
                // Cleared before the success dialog calls onBackPressed, so the unsaved-changes
                // prompt is skipped.
                form.dirty=false
                DialogUtils.showSuccessThen(this){
                    onBackPressed()
                }
            }else{
                DialogUtils.showAlert(this,msg)
            }

        }
    }

}
