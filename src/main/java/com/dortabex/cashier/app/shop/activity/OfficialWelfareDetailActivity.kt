/*
 * Shows the single offer held in the shared Welfare.current, checks its application conditions
 * with the server and lets the user apply. The condition form is first bound with only its heading
 * and a details link. When Welfare.getStatus succeeds, the form is cleared and rebuilt with one
 * met or unmet row per condition. The agreed flag carries the result of that check to the apply
 * button. A successful application marks the offer joined, sets RESULT_OK and closes the screen,
 * which lets the list screen open the offer's link.
 */
package com.dortabex.cashier.app.shop.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Welfare
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.loadImgWithRadius
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager

class OfficialWelfareDetailActivity : BaseActivity() {
    /**
     * Created with the activity; the status callback refills this same builder and binds it to the
     * list view again.
     */
    val conditionList = FormBuilder(this)
    // Only a status check that reports an unmet condition stops the application; before it
    // answers, or when it fails, the server decides.
    private var agreed = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_official_welfare_detail)
        // Leaves before any of the non-null assertions below can throw when no offer was selected.
        if (Welfare.current == null) {
            onBackPressed()
            return
        }
        title = Welfare.current!!.title
        intent.putExtra("title", title.toString())
        findViewById<ImageView>(ViewIds.official_welfare_poster).loadImgWithRadius(this, Welfare.current!!.poster, 10)
        findViewById<TextView>(ViewIds.official_welfare_title).text = Welfare.current!!.title
        findViewById<TextView>(ViewIds.official_welfare_desc).text = Welfare.current!!.desc
        // The button starts in the background tint and switches to the primary tint only after a
        // successful check finds every condition met.
        findViewById<Button>(ViewIds.official_welfare_btn).backgroundTintList = com.fenbenor.extension.getColorStateList(ThemeManager.backgroundColor)

        //check申请结果和申请条件
        conditionList.addTipRow("申请条件")
        val hud = KProgressHUD(this)
        hud.show()
        // On a non-zero code, info is shown as a toast, and both the placeholder form and agreed
        // stay unchanged.
        Welfare.getStatus(Welfare.current?.key ?: "") { code, info ->
            hud.dismiss()
            if (code != 0) {
                ToastUtils.showShort(info)
            } else {
                //检查结果加入到列表
                conditionList.clear()
                // Reset before the loop so only this response decides the flag; for conditions
                // [met, unmet], one ok row and one close row are added and agreed ends false.
                agreed=true
                conditionList.addTipRow("申请条件")
                // With no condition list, no rows are added, agreed stays true and the button
                // takes the primary tint.
                for (i in Welfare.current?.conditions ?: emptyList()) {
                    if (i.status)
                        conditionList.addIconLinkRow(R.mipmap.ok, i.name, "符合", null)
                    else {
                        agreed=false
                        conditionList.addIconLinkRow(R.mipmap.close, i.name, "不符合", null)
                    }
                }
                if(agreed){
                    findViewById<Button>(ViewIds.official_welfare_btn).backgroundTintList = com.fenbenor.extension.getColorStateList(ThemeManager.primaryColor)
                }
                // The spacer and details link were removed by clear(), so they are added again
                // before the rebuilt form is rebound.
                conditionList.addTipRow()
                conditionList.addActionLinkRow("活动详细", "点击查看") {
                    startActivity(Intent(this, BrowserActivity::class.java).putExtra("url", Welfare.current!!.infoLink), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
                }
                conditionList.bindRecyclerView(findViewById(ViewIds.offical_welfare_list))

            }
        }
        conditionList.addTipRow()
        conditionList.addActionLinkRow("活动详细", "点击查看") {
            startActivity(Intent(this, BrowserActivity::class.java).putExtra("url", Welfare.current!!.infoLink), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
        }
        conditionList.bindRecyclerView(findViewById(ViewIds.offical_welfare_list))

        // The click handler checks join first, then agreed.
        findViewById<Button>(ViewIds.official_welfare_btn).setOnClickListener {
            // An offer already joined only gets a dialog that points to the details page; no new
            // application is sent.
            if (Welfare.current!!.isJoin) {
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("你已经申请了此福利")
                dialog.setMessage("若要了解申请结果、或相关适宜，请先阅读活动详细，并联系相关人员！")
                dialog.setNegativeButton("知道了", null)
                dialog.setPositiveButton("前往查看") { _, _ ->
                    startActivity(Intent(this, BrowserActivity::class.java).putExtra("url", Welfare.current!!.infoLink), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
                }
                val alertDialog = dialog.show()
                // AlertDialog returns its buttons only after show(), so the colours are set on the
                // shown dialog.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
            } else if (!agreed) {
                ToastUtils.showShort("不符合申请条件")
            } else {
                val hud = KProgressHUD(this)
                hud.show()

                // On failure only the HUD is dismissed and the button stays usable for another
                // try.
                Welfare.application(Welfare.current!!.key) { success ->
                    hud.dismiss()
                    if (success) DialogUtils.showSuccessThen(this) {
                        findViewById<Button>(ViewIds.official_welfare_btn).backgroundTintList = com.fenbenor.extension.getColorStateList(ThemeManager.backgroundColor)
                        // Setting isJoin makes a later tap in the list open the link directly
                        // instead of this screen.
                        Welfare.current!!.isJoin = true
                        // RESULT_OK, together with request code 1, makes the list screen open the
                        // offer link.
                        setResult(Activity.RESULT_OK)
                        onBackPressed()
                    }
                }
            }
        }
        // Gives an offer that was already joined on entry the inactive tint straight away.
        if (Welfare.current!!.isJoin) {
            findViewById<Button>(ViewIds.official_welfare_btn).backgroundTintList = com.fenbenor.extension.getColorStateList(ThemeManager.backgroundColor)
        }
    }


}
