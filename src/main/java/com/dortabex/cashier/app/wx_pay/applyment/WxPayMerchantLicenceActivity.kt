/*
 * Shows a screen for checking the business licence of a WeChat Pay merchant application. It reads
 * the current draft from ApplymentStore and lists the licence photo and five editable fields,
 * rebuilding the whole list after every edit. Each edit writes into the store's draft and the rows
 * are rebuilt from it, so the store holds the values, not the rows. Confirming checks minimum
 * lengths, marks the screen submitted, resets the store, saves the checked draft through the state
 * saver and then asks for a final match check. Leaving without submitting saves a draft with every
 * field empty instead.
 */
package com.dortabex.cashier.app.wx_pay.applyment

import android.os.Bundle
import android.view.View
import com.dortabex.cashier.application.BaseActivity
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.colorOf
import com.dortabex.cashier.extension.loadImage
import ld.ActivityAccountSettingBinding
import nd.AlertDialogBuilder
import nd.ActionDialog as ConfirmDialog
import rd.DialogHelper
import od.BalanceItemRow
import od.ButtonCell
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import fd.ApplymentStore

/**
 * 微信支付商户营业执照校对页面。
 */
class WxPayMerchantLicenceActivity : BaseActivity() {
    lateinit var binding: ActivityAccountSettingBinding

    /**
     * Set to true only after every check passes, and read by onBackPressed to decide whether a
     * blank draft is saved.
     */
    private var submitted = false

    // 列表适配器。
    private val adapter = ItemAdapter()

    /**
     * 初始化营业执照校对界面并展示已识别到的营业执照信息。
     *
     * @param savedInstanceState 页面恢复状态
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "营业执照校对"
        // Puts the title into the extras of the intent that started this activity, under the key
        // "title".
        intent.putExtra("title", title)
        supportActionBar?.setTitle("微信支付商户")
        // 初始化列表。
        adapter.attachTo(binding.recycler)
        // 获取营业执照信息。
        val draft = ApplymentStore.draft()
        // Without a draft there is nothing to show. Because submitted is still false, this back
        // press also saves the blank draft before the screen closes. The return keeps showItems
        // from running.
        if (draft == null) {
            onBackPressed()
            return
        }
        // 显示营业执照信息。
        showItems(draft)
    }

    /**
     * 渲染营业执照信息列表。
     */
    private fun showItems(draft: ApplymentStore.Draft) {
        // 清空后重新填充列表。
        adapter.clear()

        // 页面上方显示营业执照的照片。
        adapter.add(EmptyItem("营业执照", "识别结果校对").bind {
            it.image.visibility = View.VISIBLE
            it.image.loadImage(draft.imageUrl, 0)
            it.image.layoutParams.width = SizeUtils.dp2px(200f)
            // Setting height equal to width makes the photo a 200 dp square.
            it.image.layoutParams.height = it.image.layoutParams.width
        }.build())
        // 间隔
        adapter.add(SpacerItem().build())

        // 编码。
        val code = draft.info.code
        // A blank value shows hint text in its place. For example, an empty code shows "填写执照编码".
        adapter.add(BalanceItemRow("编码", if (code.isBlank()) "填写执照编码" else code).onClick {
            DialogHelper.showInputDialog(this, "编码", "", "填写执照编码", draft.info.code) {
                // The input is written into the store's current draft rather than the captured
                // one, and the list is then rebuilt from the store. The !! throws if the store no
                // longer has a draft.
                ApplymentStore.draft()?.info?.code = it
                showItems(ApplymentStore.draft()!!)
            }
        }.build())
        // 法人。
        val legalPerson = draft.info.legalPerson
        adapter.add(BalanceItemRow("法人", if (legalPerson.isBlank()) "填写法人" else legalPerson).onClick {
            DialogHelper.showInputDialog(this, "法人", "", "填写法人", draft.info.legalPerson) {
                ApplymentStore.draft()?.info?.legalPerson = it
                showItems(ApplymentStore.draft()!!)
            }
        }.build())
        // 名称。
        val name = draft.info.name
        adapter.add(BalanceItemRow("名称", if (name.isBlank()) "填写名称" else name).onClick {
            DialogHelper.showInputDialog(this, "名称", "", "填写名称", draft.info.name) {
                ApplymentStore.draft()?.info?.name = it
                showItems(ApplymentStore.draft()!!)
            }
        }.build())
        // 地址。
        val address = draft.info.address
        adapter.add(BalanceItemRow("地址", if (address.isBlank()) "填写地址" else address).onClick {
            DialogHelper.showInputDialog(this, "地址", "", "填写地址", draft.info.address) {
                ApplymentStore.draft()?.info?.address = it
                showItems(ApplymentStore.draft()!!)
            }
        }.build())
        // 类型。
        val type = draft.info.type
        adapter.add(BalanceItemRow("执照类型", if (type.isBlank()) "选择类型" else type).onClick {
            // 弹出选项选择类型。
            AlertDialogBuilder(this).addOption("企业") {
                ApplymentStore.draft()?.info?.type = "企业"
                showItems(ApplymentStore.draft()!!)
            }.addOption("个体工商户") {
                ApplymentStore.draft()?.info?.type = "个体工商户"
                showItems(ApplymentStore.draft()!!)
            }.build().show()
        }.build())
        // 间隔
        adapter.add(SpacerItem().build())

        // 确认按钮。
        adapter.add(ButtonCell("确认").style {
            it.setBackgroundColor(colorOf(R.color.mainGreen))
        }.onClick {
            // 检查各项数据是否填写完整。
            val licenceInfo = ApplymentStore.draft()!!
            // The checks run in order and stop at the first failure, so only one toast is shown.
            // For example, a 9-character code fails here even if later fields are also blank.
            // Lengths count characters, so a two-character Chinese name passes.
            if (licenceInfo.info.code.length < 10) {
                DialogHelper.toast("编码未正确填写")
                return@onClick
            }
            if (licenceInfo.info.legalPerson.length < 2) {
                DialogHelper.toast("法人未正确填写")
                return@onClick
            }
            if (licenceInfo.info.name.length < 2) {
                DialogHelper.toast("名称未正确填写")
                return@onClick
            }
            if (licenceInfo.info.address.length < 2) {
                DialogHelper.toast("地址未正确填写")
                return@onClick
            }
            if (licenceInfo.info.type.length < 2) {
                DialogHelper.toast("执照类型未正确填写")
                return@onClick
            }
            // Setting this before leaving keeps the later back press from overwriting the saved
            // draft with blanks.
            submitted = true
            ApplymentStore.reset()
            // licenceInfo was fetched before the reset, so the edited values it holds are the ones
            // saved.
            ApplymentStore.stateInfo()?.saver()?.save(licenceInfo)
            // 请用户再次核对信息与执照是否一致。
            showConfirmDialog()
        }.build())
        // The list is refreshed once, after all rows have been added.
        adapter.notifyChanged()
    }

    /**
     * 显示最终确认提示。
     */
    private fun showConfirmDialog() {
        ConfirmDialog(this) {
            it.image.visibility = View.VISIBLE
            it.image.setImageResource(R.mipmap.wepay)
            it.title.text = "提示"
            it.subtitle.text = "确认以上所有信息与执照上一致么？"
        }.addButton("完全一致", colorOf(R.color.mainGreen)) {
            // The back press runs with submitted already true, so the blank save is skipped. The
            // second button has an empty action.
            onBackPressed()
        }.addButton("再比对一下", colorOf(R.color.gray)) {}.show()
    }

    /**
     * 未确认就离开时，给申请单写入空白的执照信息。
     */
    override fun onBackPressed() {
        // This is true for the missing-draft path in onCreate and for any back press made before a
        // successful confirm.
        if (!submitted) {
            ApplymentStore.stateInfo()?.saver()?.save(
                ApplymentStore.Draft(
                    imageUrl = "",
                    status = "",
                    info = ApplymentStore.LicenceInfo(
                        code = "",
                        legalPerson = "",
                        name = "",
                        address = "",
                        type = "",
                        scanCode = "",
                        scanLegalPerson = "",
                        scanName = "",
                        scanAddress = "",
                        scanType = "",
                        errorCode = "",
                        errorInfo = ""
                    )
                )
            )
        }
        // 返回上一页。
        super.onBackPressed()
    }
}
