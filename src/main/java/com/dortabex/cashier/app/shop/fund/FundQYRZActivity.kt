/*
 * Collects the three certification photos (business licence, legal person ID front and back) on
 * the shared FundStore.currentPage and submits them for review. setupCells builds the list: an
 * image cell whose saves write the photo URLs back into the page and persist it through
 * FundStore.save, an agreement link whose checkbox drives agreed, a notice and the submit button.
 * submit reads the same page object, so photos saved through the image cell are what it validates.
 * If currentPage is null, the list stays empty and submit only shows a snackbar.
 */
package com.dortabex.cashier.app.shop.fund

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.support.design.widget.Snackbar
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import od.ButtonCell
import od.ImageCell
import od.ItemAdapter
import od.LinkCell
import od.SpacerItem
import pd.Images
import rd.DialogHelper
import zc.FundStore

/**
 * 企业认证页：
 *
 * 上传营业执照照片 + 法人身份证正反面照片 → 提交审核
 */
class FundQYRZActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()
    /**
     * Starts true, so submission is only blocked after the user unchecks the agreement checkbox.
     */
    private var agreed = true

    private fun submit(view: View) {
        // Snackbar.show() returns Unit, so the elvis branch both reports the error and leaves the
        // method.
        val page = FundStore.currentPage ?: return Snackbar.make(view, "数据异常", Snackbar.LENGTH_LONG).show()

        if (!agreed) {
            DialogHelper.showMessage(this, "只有同意我们的用户服务协议，才能为您提供企业级的服务")
            return
        }

        // Checks run in a fixed order and stop at the first missing photo, so only one message is
        // shown at a time.
        if (page.businessLicense.isBlank()) {
            DialogHelper.showMessage(this, "营业执照未上传")
            return
        }
        if (page.legalFrontIdCard.isBlank()) {
            DialogHelper.showMessage(this, "法人身份证正面照未上传")
            return
        }
        if (page.legalBackIdCard.isBlank()) {
            DialogHelper.showMessage(this, "法人身份证背面照未上传")
            return
        }

        val hud = KProgressHUD(this).show()
        // These fields are set on the shared page before the request. A false result restores
        // them; FundStore.submit has already shown the error.
        val previousStatus = page.status
        val previousSubmitted = page.submitted
        // The caller writes "in-review" here, and FundQYRZInfoActivity shows that value as the
        // pending state.
        page.status = "in-review"
        page.submitted = true
        FundStore.submit(page) {
            hud.dismiss()
            if (it) {
                DialogHelper.showSuccessDialog(this) {
                    // Leaves the page after success. The status activity rebuilds its list in
                    // onResume and picks up the new status.
                    onBackPressed()
                }
            } else {
                page.status = previousStatus
                page.submitted = previousSubmitted
            }
        }
    }

    private fun setupCells() {
        this.adapter.clear()
        // The adapter is cleared before this check, so a missing page leaves an empty list rather
        // than stale cells.
        val page = FundStore.currentPage ?: return

        val imageGroups = mutableListOf(
            Images.ImageGroup("营业执照照片", 1, mutableListOf(Images.ImageItem(page.businessLicense))),
            Images.ImageGroup("法人身份证正面照", 1, mutableListOf(Images.ImageItem(page.legalFrontIdCard))),
            Images.ImageGroup("法人身份证背面照", 1, mutableListOf(Images.ImageItem(page.legalBackIdCard))),
        )

        // The group indexes 0, 1 and 2 follow the order of imageGroups above. A group with no item
        // writes "", which submit then rejects as not uploaded.
        this.adapter.add(ImageCell(this, imageGroups).onSave { groups, result ->
            page.businessLicense = groups[0].items.firstOrNull()?.url ?: ""
            page.legalFrontIdCard = groups[1].items.firstOrNull()?.url ?: ""
            page.legalBackIdCard = groups[2].items.firstOrNull()?.url ?: ""
            FundStore.save(page)
            result(true)
        }.build())

        this.adapter.add(LinkCell("https://app.example/url/protocol").setTitle("用户服务协议")
            .binder { rvh, _ ->
                val checkBox = rvh.itemView.findViewById<CheckBox>(R.id.cell_licence_checkbox)
                // Runs in the binder, so the listener is attached again each time the row is bound
                // to a view holder.
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    agreed = isChecked
                }
            }
            .build())

        this.adapter.add(
            SpacerItem("通过【企业认证】能提高单天提现的额度。最高2万元/天。\n提交后3个工作日内短信通知审核结果。").setHeight(32f).build()
        )

        this.adapter.add(ButtonCell("提交认证").onClick {
            // 提交认证请求
            submit(it)
        }.build())
        this.adapter.add(SpacerItem(" ").build())

        this.adapter.add(SpacerItem(" ").setHeight(66f).build())

        this.adapter.notifyChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.title = "企业认证"
        intent.putExtra("title", this.title.toString())

        // The adapter is bound to the RecyclerView before setupCells fills it and calls
        // notifyChanged.
        this.adapter.bind(binding.recycler);
        setupCells()
    }
}
