/*
 * Changes the expiry of an existing member card passed in the intent under "member_pocket". The
 * form shows the card name, plus the remaining count for type 1, and one date row pre-filled with
 * the current expiry. submit() replaces that date with a millisecond ISO string and adds the mpid
 * and card name. It then sends a PUT to "member_pocket", and on success refreshes products before
 * going back.
 */
package com.dortabex.cashier.app.manage.activity

import android.os.Bundle
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.MemberCardSync.MemberCard as MemberPocket
import com.fenbenor.extension.formatIsoMillis
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_recycler.*
import org.json.JSONObject
import java.util.Date

/**
 * 会员卡编辑界面
 */
class BalanceEditActivity:BaseActivity() {
    private var form:FormBuilder?=null
    private var memberPocket:MemberPocket=MemberPocket()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        form=FormBuilder(this)
        // The cast throws if the extra is missing or has another type.
        memberPocket=(intent.getSerializableExtra("member_pocket")) as MemberPocket
        // Sell types other than 1 and 7 get an empty title and show only the save button.
        title=when(memberPocket.sellTypeId){
            1->{
                form!!.addLinkRow("卡名",memberPocket.cardName+memberPocket.frequency+"次卡")
                form!!.addLinkRow("剩余次数",memberPocket.frequencyBalance.toString()+"次")
                form!!.addTipRow("更改有效期")
                // The date row uses the key expire_at, which submit later overwrites with the
                // formatted string.
                form!!.addDateRow("expire_at","有效期：",memberPocket.expireAt)
                "修改次卡"
            }
            7->{
                form!!.addLinkRow("卡名",memberPocket.cardName)
                form!!.addTipRow("更改有效期")
                form!!.addDateRow("expire_at","有效期：",memberPocket.expireAt)
                "修改时段卡"
            }
            else->""
        }
        form!!.addTipRow()
        form!!.addButtonRow("保存",ThemeManager.Theme.primaryColor){submit()}
        form?.bindRecyclerView(recycler)
        // The title extra is a fixed string, not the computed title.
        intent.putExtra("title","修改结余")
    }

    private fun submit(){
        val form=form!!
        val values=form.values
        // Any field left as an empty string stops the save; there is no check that the date lies
        // in the future.
        for ((key,value) in values){
            if (value==""){
                DialogUtils.showAlert(this, "表单填写不完整")
                return
            }
        }
        // mpid tells the PUT which stored card to update.
        values["mpid"]=memberPocket.mpid
        values["card_name"]=memberPocket.cardName
        // If the value is not a Date, the current time is sent instead.
        values["expire_at"]=(values["expire_at"] as? Date)?.formatIsoMillis() ?: Date().formatIsoMillis()
        // The full payload is logged before it is sent.
        LogUtils.d(JSONObject(values))
        val hud= KProgressHUD.create(this)
        hud.show()
        ApiClient.instance.put("member_pocket", JSONObject(values)){
            code, info, _ ->
            if (code == 0) {
                // Products are reloaded only after the update succeeds; the HUD stays up until the
                // reload finishes.
                DataLoader.refreshProducts { code, info,_ ->
                    hud.dismiss()
                    if (code==0){
                        // The dirty flag is cleared before going back, so no unsaved-changes state
                        // remains.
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
