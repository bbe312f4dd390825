/*
 * Imports a member's remaining balance for the commodity passed in the intent under "commodity".
 * onCreate builds the form rows from the sell type: type 1 (count card) asks for the remaining
 * count and an expiry date, and type 7 (period card) asks for the expiry date only. submit()
 * checks the form, adds the shop, member and card fields, and posts to "member_pocket". On success
 * it refreshes products and then leaves the screen. onBackPressed asks before discarding edits
 * while the form is dirty, so submit clears that flag before it leaves.
 */
package com.dortabex.cashier.app.manage.activity

import android.annotation.SuppressLint
import android.os.Bundle
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.CommoditySync as CommodityObject
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.toISOString
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_recycler.*
import org.json.JSONObject
import java.util.Date

/**
 * 导入会员卡结余界面
 */
class BalanceAddActivity:BaseActivity() {
    private var form:FormBuilder?=null
    private var commodity=CommodityObject.Commodity()

    override fun onBackPressed() {
        // The comparison with true also covers a null form, so back goes straight through if the
        // form was never built.
        if (form?.dirty==true){
            showUnsavedDialog { super.onBackPressed() }
        }else super.onBackPressed()
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        form=FormBuilder(this)
        // The cast throws if the extra is missing or is not a Commodity.
        commodity=(intent.getSerializableExtra("commodity")) as CommodityObject.Commodity
        // The title comes from the chosen branch; any other sell type gets an empty title and a
        // form with only the save button.
        title=when(commodity.sellTypeId){
            1->{
                form!!.addLinkRow("名称",commodity.commodity+commodity.frequency+"次卡")
                form!!.addLinkRow("售价", (commodity.unit_price).toMoneyString())
                form!!.addTipRow("填写结余")
                form!!.addIntegerRow("frequency_balance","剩余次数","填写剩余次数",null,unit = "次")
                form!!.addDateRow("expire_date","有效期截至",null)
                "导入次卡"
            }
            7->{
                form!!.addLinkRow("名称",commodity.commodity+"【"+commodity.months+"个月】")
                form!!.addLinkRow("售价", (commodity.unit_price).toMoneyString())
                form!!.addTipRow("填写结余")
                form!!.addDateRow("expire_date","有效期截至",null)
                "导入时段卡"
            }
            else->""
        }
        form!!.addTipRow()
        form!!.addButtonRow("保存",ThemeManager.Theme.primaryColor){submit()}
        form?.bindRecyclerView(recycler)
        intent.putExtra("title",title.toString())
    }

    private fun submit(){
        val form=form!!
        val values=form.values
        // Only empty-string values stop the save here; null values pass on to the checks below.
        for ((key,value) in values){
            if (value==""){
                DialogUtils.showAlert(this, "表单填写不完整")
                return
            }
        }
        // The card's total count is sent only when the remaining-count row exists, which is the
        // type 1 case.
        if (values["frequency_balance"]!=null){
            values["frequency"]=commodity.frequency
        }
        // 有效期必须填写且不早于当前时间
        if (values["expire_date"]==null || (values["expire_date"] as Date).before(Date())){
            DialogUtils.showAlert(this,"有效期不正确")
            return
        }
        // The validated date goes into a separate key as an ISO string, and expire_date also stays
        // in the map.
        values["expire_at"]=(values["expire_date"] as? Date)?.toISOString() ?: Date().toISOString()
        // The !! operators throw if no shop is active or no bill is open.
        values["sid"]=ShopRepository.UserManager.activeShop!!.sid
        values["uid"]=ShopRepository.UserManager.currentBill!!.memberInfo.uid
        values["sell_type_id"]=commodity.sellTypeId
        values["card_name"]=commodity.commodity
        values["bid"]=0
        values["unit_price"]=commodity.unit_price.toDouble()
        val hud= KProgressHUD.create(this)
        hud.show()
        // Products are refreshed only after the post succeeds, and the HUD is dismissed on every
        // result path.
        ApiClient.instance.post("member_pocket", JSONObject(values)){
            code, info, _ ->
            if (code == 0) {
                DataLoader.refreshProducts { code, info,_ ->
                    hud.dismiss()
                    if (code==0){
                        // The dirty flag is cleared, so the onBackPressed inside the success
                        // callback skips the unsaved-changes prompt.
                        this.form?.dirty=false
                        DialogUtils.showSuccessThen(this) {
                            this.form?.dirty=false
                            onBackPressed()
                        }
                    }else{
                        ToastUtils.showShort(info)
                    }
                }
            } else {
                hud.dismiss()
                ToastUtils.showShort(info)
            }
        }
    }

}
