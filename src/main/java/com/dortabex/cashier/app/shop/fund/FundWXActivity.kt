/*
 * Shows the shop's WeChat payout binding as a list and lets the user bind or rebind an account.
 * buildItems redraws every row from the cached FundStore page, and two things refresh that cache
 * and then redraw: the app returning to the foreground, and a finished bind. The bind flow runs in
 * order: MiniProgramLauncher supplies an auth code, submitAuthCode exchanges it through "wx/auth",
 * posts the result with the shop sid to "fund/account/bind/wx", and then refetches FundStore. The
 * Back key is guarded while no WeChat ID is bound.
 */
package com.dortabex.cashier.app.shop.fund

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.support.v7.app.AlertDialog
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.dortabex.cashier.R
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.openActivity
import com.dortabex.cashier.application.BaseActivity
import kb.ViewHolder
import ld.ActivityAccountSettingBinding
import lc.ActionItem
import od.BalanceCell
import od.BalanceItemRow
import od.CellBinder
import od.ItemAdapter
import od.SpacerItem
import org.json.JSONObject
import rd.ApiRequest
import rd.EventBus
import rd.MiniProgramLauncher
import session.AppSession
import zc.FundStore

class FundWXActivity: BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding

    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "关联微信"
        intent.putExtra("title", title.toString())

        // The adapter is attached before the first buildItems, so the first rows go straight into
        // the recycler.
        adapter.attach(binding.recycler)
        buildItems()

        // 回到前台时重新获取资金信息并刷新列表
        EventBus.subscribe(this,"AppDidBecomeActive") {
            // A HUD appears on every foreground event. The list is rebuilt only when the fetch
            // returns a page; otherwise the old rows stay.
            val hud = KProgressHUD(this).show()
            FundStore.fetch {
                hud.dismiss()
                if(it != null) {
                    buildItems()
                }
            }
        }
    }

    /**
     * Each exit path dismisses the HUD exactly once: a thrown exception, a null bind response, or
     * the end of the refetch.
     */
    private fun submitAuthCode(s: String) {
        val hud = KProgressHUD(this).setCancellable(false).setLabel("获取身份").show()
        ApiRequest("wx/auth").param("code", s).send {
            try {
                // The "wx/auth" response becomes the bind request body. A null response parses "",
                // which throws and lands in the catch.
                val json = JSONObject(it ?: "")
                json.put("sid", AppSession.get().shop().sid())
                ApiRequest("fund/account/bind/wx").post(json.toString()) {
                    if (it != null) {
                        FundStore.fetch {
                            hud.dismiss()
                            if (it != null) {
                                buildItems()
                            }
                        }
                    } else hud.dismiss()
                }
            } catch (e: Throwable) {
                hud.dismiss()
            }
        }
    }

    private fun buildItems() {
        // With no cached page this returns before clearing, so the rows already shown stay
        // visible.
        val fundPage = FundStore.current() ?: return
        // Clearing first stops repeated rebuilds from stacking duplicate rows.
        adapter.clear()

        if (fundPage.status() == "ok") {
            adapter.add(SpacerItem().build())
    
            adapter.add(BalanceItemRow("收款人姓名", fundPage.payeeName())
                .icon(R.mipmap.lock).bind(
                    { vh ->
                        run {
                            // lock 图片改成绿色
                            val lockView: ImageView =
                                vh.icon
                            // The lock icon is tinted and sized to an 18dp square, with height
                            // copied from width.
                            lockView.imageTintList = ColorUtils.colorStateList(R.color.okColor)
                            lockView.layoutParams.width = SizeUtils.dp2px(18f)
                            lockView.layoutParams.height = lockView.layoutParams.width
                        }
                    }
                ).build())
        }

        // A non-blank wxId means an account is bound, so its account name and ID are listed.
        if (!fundPage.wxId().isBlank()) {
            adapter.add(SpacerItem("当前关联的微信号").build())
            adapter.add(BalanceItemRow("微信账号", fundPage.wxAccount()).build())
            adapter.add(BalanceItemRow("微信ID", fundPage.wxId()).build())
        }

        adapter.add(SpacerItem().build())

        // The bind row is always present, so a bound account can be replaced. Any result other
        // than ERR_OK, such as a cancel, is ignored.
        adapter.add(BalanceItemRow("关联微信", "点击前往微信").onClick {
            MiniProgramLauncher.requestAuth { resp ->
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    submitAuthCode(resp.code)
                }
            }
        }.build())

        // The return and help rows appear only once an account is bound.
        if (!fundPage.wxId().isBlank()) {
            adapter.add(SpacerItem().build())

            adapter.add(ActionItem("返回提现", SizeUtils.dp2px(56f)).onClick {
                onBackPressed()
            }.build())

            adapter.add(SpacerItem().build())
            adapter.add(BalanceCell(
                "更换微信",
                "怎样更换已关联的微信？"
            ).configure(ViewHintSetter).onClick {
                val intent =
                    Intent(this, BrowserActivity::class.java).putExtra(
                        "url",
                        "https://app.example/url/bind_wechat_change"
                    )
                openActivity(intent)
            }.build())


        }
        adapter.add(SpacerItem(" ").height(66f).build())
        // Refresh runs once, after every add.
        adapter.refresh()

    }

    /**
     * Passed to configure so the help cell's detail label reads a fixed prompt.
     */
    private object ViewHintSetter : (BalanceCell.Holder) -> Unit {
        override fun invoke(holder: BalanceCell.Holder) {
            holder.detailView().text = "点击查看"
        }
    }

    override fun onBackPressed() {
        val page = FundStore.current()
        // With no page loaded, the screen closes without asking.
        if(page==null){
            super.onBackPressed()
            return
        }
        if (page.wxId().isBlank()) {
            // The positive button has no listener, so it only closes the dialog. The negative
            // button calls super directly and skips this check.
            val d: AlertDialog = AlertDialog.Builder(this)
                .setTitle("没有完成设置")
                .setMessage("不能提现至微信零钱！")
                .setPositiveButton("继续设置", null)
                .setNegativeButton("放弃并退出") { _, _ ->
                    super.onBackPressed()
                }.create()
            d.show()
            // The buttons are recolored after show(), because the AlertDialog buttons exist only
            // once the dialog is shown.
            d.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ColorUtils.color(R.color.okColor))
            d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.color(R.color.muted))
        } else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the subscription made in onCreate, so the foreground handler stops firing.
        EventBus.unsubscribe(this)
    }

}
