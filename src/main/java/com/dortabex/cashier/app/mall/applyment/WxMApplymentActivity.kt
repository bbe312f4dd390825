/*
 * Shows where the merchant's payment applyment stands and, while it can still be edited, lists
 * five material sections and a submit button. onCreate attaches the adapter and calls
 * requestStatus, which fetches the applyment and then calls renderStatus. renderStatus clears the
 * list, adds a header chosen by the applyment state and, for the Editing, Rejected and Canceled
 * states, adds the section rows from buildStatusItems. onResume renders again from the store
 * without fetching. Submitting copies the user and merchant ids into the form, hands it to the
 * current applyment, submits it, waits three seconds and then fetches again.
 */
package com.dortabex.cashier.app.mall.applyment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.openActivity
import com.dortabex.cashier.application.BaseActivity
import base.MerchantKind
import ld.ActivityAccountSettingBinding
import fd.ApplymentStore as SessionManager
import fd.ApplymentState.ApplymentStatus as SessionStatus
import od.BalanceItemRow
import od.ButtonCell
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import session.AppSession

class WxMApplymentActivity : BaseActivity() {
    /**
     * Set in onCreate before the adapter is attached or anything is rendered.
     */
    private lateinit var binding: ActivityAccountSettingBinding
    /**
     * One adapter serves the whole screen: renderStatus clears it first, so buildStatusItems only
     * appends.
     */
    private val adapter = ItemAdapter()

    /**
     * The progress HUD is dismissed inside the fetch callback before renderStatus runs, so the
     * rows are drawn from the state just fetched.
     */
    private fun requestStatus() {
        val hud = KProgressHUD(this).show()
        SessionManager.fetchApplyment {
            hud.dismiss()
            renderStatus()
        }
    }

    /**
     * Reads the form once, and every row's bind and click closures capture this same object. Tints
     * and clicks therefore show the state as it was at build time until the next render. Each
     * section shows a pending, done or empty label, a green tint when done and gray otherwise, and
     * a check or check_alt icon only when it is done or pending.
     */
    private fun buildStatusItems() {
        val status = SessionManager.currentForm()

        val cell = SpacerItem()
        adapter.add(cell.build())
        run {
            val cell =
                BalanceItemRow("营业执照正本", if (status.isLicensePending()) "待上传" else if (status.isLicenseDone()) "完成" else "")
                    .onBind {
                        it.iconView().imageTintList =
                            if (status.isLicenseDone()) ColorUtils.colorStateList(R.color.okColor) else ColorUtils.colorStateList(
                                R.color.gray
                            )
                    }
            // A done or pending section opens the segment screen, passing the row title and a key
            // that names the section; otherwise the license row is left with no click handler.
            if (status.isLicenseDone() || status.isLicensePending()) {
                cell.icon(if (status.isLicenseDone()) R.mipmap.check else R.mipmap.check_alt)
                cell.onClick {
                    val intent = Intent(this, WxMApplymentSegmentActivity::class.java)
                        .putExtra("title", "营业执照正本")
                        .putExtra("fragment", "license")
                    openActivity(intent)
                }
            }
            adapter.add(cell.build())
        }
        adapter.add(SpacerItem().build())
        run {
            val cell = BalanceItemRow("法人身份证", if (status.isIdCardPending()) "待上传" else if (status.isIdCardDone()) "完成" else "")
                .onBind {
                    it.iconView().imageTintList =
                        if (status.isIdCardDone()) ColorUtils.colorStateList(R.color.okColor) else ColorUtils.colorStateList(
                            R.color.gray
                        )
                }
            // From this section on, a section that is neither done nor pending answers a tap with
            // a message instead of opening a screen.
            if (status.isIdCardDone() || status.isIdCardPending()) {
                cell.icon(if (status.isIdCardDone()) R.mipmap.check else R.mipmap.check_alt)
                cell.onClick {
                    val intent = Intent(this, WxMApplymentSegmentActivity::class.java)
                        .putExtra("title", "法人身份证")
                        .putExtra("fragment", "idCard")
                    openActivity(intent)
                }
            } else {
                cell.onClick {
                    DialogHelper.showMessage("请按步骤顺序操作")
                }
            }
            adapter.add(cell.build())
        }
        adapter.add(SpacerItem().build())
        run {
            val cell = BalanceItemRow(
                "经营场所${if (AppSession.shopState().merchant().kind() == MerchantKind.Kind.Food) "及卫生许可证" else ""}照片",
                if (status.isPicPending()) "待上传" else if (status.isPicDone()) "完成" else ""
            ).onBind {
                it.iconView().imageTintList = if (status.isPicDone()) ColorUtils.colorStateList(R.color.okColor) else
                    ColorUtils.colorStateList(R.color.gray)
            }
            if (status.isPicDone() || status.isPicPending()) {
                cell.icon(if (status.isPicDone()) R.mipmap.check else R.mipmap.check_alt)
                cell.onClick {
                    val intent =
                        Intent(this, WxMApplymentSegmentActivity::class.java).putExtra("title", "经营场所${if (AppSession.shopState().merchant().kind() == MerchantKind.Kind.Food) "及卫生许可证" else ""}照片")
                            .putExtra("fragment", "pic")
                    openActivity(intent)
                }
            } else {
                cell.onClick {
                    DialogHelper.showMessage("请按步骤顺序操作")
                }
            }
            adapter.add(cell.build())
        }
        adapter.add(SpacerItem().build())
        run {
            val cell =
                BalanceItemRow("结算账户", if (status.isAccountPending()) "待设置" else if (status.isAccountDone()) "完成" else "")
                    .onBind {
                        it.iconView().imageTintList = if (status.isAccountDone()) ColorUtils.colorStateList(R.color.okColor) else
                            ColorUtils.colorStateList(R.color.gray)
                    }
            if (status.isAccountDone() || status.isAccountPending()) {
                cell.icon(if (status.isAccountDone()) R.mipmap.check else R.mipmap.check_alt)
                cell.onClick {
                    val intent = Intent(this, WxMApplymentSegmentActivity::class.java)
                        .putExtra("title", "结算账户")
                        .putExtra("fragment", "account")
                    openActivity(intent)
                }
            } else {
                cell.onClick {
                    DialogHelper.showMessage("请按步骤顺序操作")
                }
            }
            adapter.add(cell.build())
        }
        adapter.add(SpacerItem().build())
        run {
            val cell = BalanceItemRow(
                "门店信息",
                if (status.isShopPending()) "待设置" else if (status.isShopDone()) "完成" else ""
            )
                .onBind {
                    it.iconView().imageTintList = if (status.isShopDone()) ColorUtils.colorStateList(R.color.okColor) else
                        ColorUtils.colorStateList(R.color.gray)
                }
            if (status.isShopDone() || status.isShopPending()) {
                // The condition is written the other way round but gives the same mapping as the
                // other rows: check when done, check_alt otherwise.
                cell.icon(if (!status.isShopDone()) R.mipmap.check_alt else R.mipmap.check)
                cell.onClick {
                    val intent = Intent(this, WxMApplymentSegmentActivity::class.java)
                        .putExtra("title", "门店信息")
                        .putExtra("fragment", "shop")
                    openActivity(intent)
                }
            } else {
                cell.onClick {
                    DialogHelper.showMessage("请按步骤顺序操作")
                }
            }
            adapter.add(cell.build())
        }
        // A taller spacer of 60 separates the submit button from the last section.
        adapter.add(SpacerItem(" ").height(60f).build())
        run {
            val cell = ButtonCell("提交").onClick {
                // Submission is only allowed once the form reports every part complete; otherwise
                // a message is shown and nothing is sent.
                if (!status.isComplete()) {
                    DialogHelper.showMessage("表单还没填完")
                    return@onClick
                }

                // The ids are stamped onto the form right before submitting, taken from the
                // session's current user and merchant.
                status.setUserId(AppSession.userState().user().id())
                status.setMerchantId(AppSession.shopState().merchant().id())

                val session = SessionManager.currentApplyment()
                // If there is no current applyment, updateForm is skipped and submit still runs.
                session?.updateForm(status)

                // The HUD cannot be cancelled, so it stays until the callback dismisses it.
                val hud = KProgressHUD(this).setCancellable(false).setLabel("提交中").show()
                SessionManager.submit { ok ->
                    if (ok) {
                        // On success the HUD relabels and stays up for 3000 ms, then requestStatus
                        // shows its own HUD and fetches again. On failure the HUD is only
                        // dismissed, and this code shows no message.
                        hud.setLabel("检测中")
                        // Reload the applyment state after a short delay
                        Handler(Looper.getMainLooper()).postDelayed(
                            Runnable {
                                hud.dismiss()
                                requestStatus()
                            }, 3000
                        )
                    } else {
                        hud.dismiss()
                    }
                }
            }
            adapter.add(cell.build())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // Blanks the screen title and writes a title extra into this activity's own launching
        // intent.
        title = ""
        intent.putExtra("title", "提交材料")

        // The adapter is attached before the first fetch so that renderStatus has a list to fill.
        adapter.attachTo(binding.recycler)
        requestStatus()
    }
    /**
     * Compares the applyment state with each status value. Editing shows a header with the reasons
     * each prefixed "* " and joined by single newlines, then the sections. Auditing shows only a
     * waiting message and no sections. Rejected shows the reasons separated by blank lines, for
     * example [a, b] gives "* a\n\n* b", then the sections. Canceled shows fixed text, then the
     * sections. Any other state only sets the title.
     */
    private fun renderStatus() {
        adapter.clear()

        val status = SessionManager.currentApplyment()?.state()
        if (status == SessionStatus.Editing.value()) {
            title = ""
            supportActionBar?.setTitle("")
            val cell = EmptyItem(
                "提交资料",
                SessionManager.currentApplyment()?.reasons()?.joinToString("\n") { "* " + it.message() } ?: ""
            )
            adapter.add(cell.onBind { it ->
                it.iconView().setVisibility(View.VISIBLE)
                it.iconView().setImageResource(R.mipmap.wepay)
            }.build())
            buildStatusItems()
        } else if (status == SessionStatus.Auditing.value()) {
            title = "提交资料"
            supportActionBar?.setTitle("开通收款商户")
            val cell = EmptyItem(
                "提交成功，审核中", "一般10分钟左右就可以通过审核。\n" +
                        "少数进入人工审核，需要1-3个工作日。"
            )
            adapter.add(cell.onBind { it ->
                it.iconView().setVisibility(View.VISIBLE)
                it.iconView().setImageResource(R.mipmap.auditing)
                it.iconView().setImageTintList(ColorUtils.colorStateList(R.color.mainGreen))
            }.build())
        } else if (status == SessionStatus.Rejected.value()) {
            title = "提交资料"
            supportActionBar?.setTitle("开通收款商户")
            val cell = EmptyItem(
                "驳回",
                SessionManager.currentApplyment()?.reasons()?.joinToString("\n\n") { "* " + it.message() } ?: ""
            )
            adapter.add(cell.onBind { it ->
                it.iconView().setVisibility(View.VISIBLE)
                it.iconView().setImageResource(R.mipmap.close)
                it.iconView().setImageTintList(ColorUtils.colorStateList(R.color.dangerColor))
            }.build())

            buildStatusItems()
        } else if (status == SessionStatus.Canceled.value()) {
            title = "提交资料"
            supportActionBar?.setTitle("开通收款商户")
            val cell = EmptyItem("申请单被取消", "重新提交")
            adapter.add(cell.onBind { it ->
                it.iconView().setVisibility(View.VISIBLE)
                it.iconView().setImageResource(R.mipmap.info)
                it.iconView().setImageTintList(ColorUtils.colorStateList(R.color.mainAlert))
            }.build())
            buildStatusItems()
        } else {
            title = "错误"
        }

        // This trailing spacer is added in every branch, and refresh runs once after all items are
        // added.
        val cell = SpacerItem(" ")
        cell.height(66f)
        adapter.add(cell.build())
        adapter.refresh()
    }

    /**
     * Re-renders from the store's cached state without fetching, so changes saved in the segment
     * screens show when the user returns. On first start this runs while the fetch started in
     * onCreate may still be in progress.
     */
    override fun onResume() {
        super.onResume()
        renderStatus()
    }

}
