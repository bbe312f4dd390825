/*
 * Shows a bill's performance and commission split for the bill id passed as the "bid" extra, lets
 * staff edit it, attach a receipt picture and a remark, and saves it. onCreate resets the shared
 * BillStore and loads the bill's performance into it. On success, showDetailDialog builds a
 * FormBuilder list into the recycler. The camera menu item asks for permissions, opens the gallery
 * picker and shows a scaled copy of the chosen picture. Saving runs a callback chain: the
 * performance upload, then the bill update with an optional picture, then the local bill flag and
 * a full data refresh; any failure stops the chain with an alert.
 */
package com.dortabex.cashier.app.manage.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.app.ActivityOptions
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.yancy.gallerypick.config.GalleryConfig
import com.yancy.gallerypick.config.GalleryPick
import com.yancy.gallerypick.inter.IHandlerCallBack
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.GlideImageLoader
import com.dortabex.cashier.utils.ImageUploader
import com.dortabex.cashier.utils.PermissionHelper
import com.dortabex.cashier.utils.ThemeManager
import app.ui.ids.ViewIds
import app.shop.menu.state.BillStore
import cashier.ui.settings.rows.CommissionRow
import cashier.ui.settings.rows.SignaturePictureRow

import java.math.BigDecimal

import org.json.JSONObject

class DistributionActivity : BaseActivity() {
    private var resumed = false
    /**
     * Created by uploadBill and dismissed by whichever step ends the upload chain, on failure or
     * after the refresh.
     */
    private var progressHud: KProgressHUD? = null
    private var businessId: Int = 0
    private var detailDialog: FormBuilder? = null
    /**
     * Scaled picture made by showSignImage; null until a picture is chosen, and this copy, not the
     * file, is what gets uploaded.
     */
    private var signBitmap: Bitmap? = null
    /**
     * Maps BillStore.sellTypeId codes to business-type labels; codes not listed, such as 5 or 9,
     * give an empty label in showDetailDialog.
     */
    private val typeNames = mapOf(
            0 to "购买项目",
            1 to "购买次卡",
            2 to "购买商品",
            3 to "购买储值卡",
            4 to "储值卡充值",
            6 to "使用次卡",
            7 to "购买时段卡",
            8 to "使用时段卡",
            10 to "积分兑换",
            12 to "会员价储值卡开卡",
            13 to "返额储值卡开卡",
            16 to "还款"
    )

    override fun onBackPressed() {
        // Leaving while the store has isSaving set and is not confirmed asks first; the dialog's
        // callback performs the real back navigation.
        if (BillStore.isSaving && !BillStore.isConfirmed) {
            showUnsavedDialog { super.onBackPressed() }
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)

        businessId = intent.getIntExtra("bid", 0)

        // A missing or zero bid leaves at once, before the store is reset or anything is loaded.
        if (businessId == 0) onBackPressed()
        else {
            title = "业绩与提成"
            // BillStore is shared state, so it is reset and pointed at this bill before
            // bindPaymentState loads into it.
            BillStore.reset()
            BillStore.billId = businessId
            bindPaymentState()

            intent.putExtra("title", title.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuCamera = ContextCompat.getDrawable(this, R.mipmap.camera)!!
        DrawableCompat.setTintList(menuCamera, com.dortabex.cashier.extension.getColorStateList(ThemeManager.getPrimaryColor()))

        // Item id 1 has an empty title and only the tinted icon; onOptionsItemSelected matches the
        // same id to start the picture flow.
        menu?.add(0, 1, 1, "")?.setIcon(menuCamera)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?) =
            when (item?.itemId) {
                1 -> {
                    requestCameraPermission()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()

        // Reapplies the ok color to the description of the row at index 3 each time the screen
        // returns, for example from the receipt page; before the form exists detailDialog is null
        // and nothing happens.
        detailDialog?.getRowView(3)?.findViewById<TextView>(R.id.row_link_desc)?.setTextColor(getColor2(R.color.okColor))

        resumed = true
    }

    /**
     * Each step runs only from the previous step's success callback, so a failed performance
     * upload never reaches the bill update.
     */
    private fun uploadBill() {
        progressHud = KProgressHUD.create(this).also { it.show() }

        //上传提成
        uploadPerformanceThen {
            //上传信息
            uploadSignatureThen {
                // Set only after both uploads returned code 0.
                BillStore.confirmed = true
                // The local copy is flagged settled (leaving the to-do list) only after the server accepted both updates.
                // If no local bill exists, this step is skipped.
                CApp.database.billDao().get(businessId)?.apply {
                    seted = true
                    CApp.database.billDao().update(this)
                }

                // All data is reloaded before success is reported; the success dialog's callback
                // then leaves the screen through onBackPressed.
                DataLoader.refreshAll { _, _, _ ->
                    progressHud?.dismiss()
                    DialogUtils.showSuccessThen(this) { onBackPressed() }
                }
            }
        }
    }

    /**
     * Asks for the camera and storage permission groups with a rationale message; pickImage runs
     * only from the grant callback.
     */
    private fun requestCameraPermission() =
            PermissionHelper.instance.apply {
                setPermissions(android.Manifest.permission_group.CAMERA, android.Manifest.permission_group.STORAGE)
            }.requestPermission(this, "设置票据照片凭证需要同时访问您手机的相机和存储！") {
                pickImage()
            }

    /**
     * Loads the bill's performance into BillStore behind a HUD. Code 0 builds the form; any other
     * code shows the server message and leaves once the dialog is confirmed.
     */
    private fun bindPaymentState() {
        val progress = KProgressHUD.create(this)
        progress.show()

        BillStore.loadBillPerformance { code, info ->
            if (!isDestroyed) {
                progress.dismiss()

                if (code == 0) showDetailDialog()
                else {
                    DialogUtils.showConfirm(this, info) { _, _ ->
                        onBackPressed()
                    }
                }
            }
        }
    }

    private fun showDetailDialog() {
        val form = FormBuilder(this)
        form.apply {
            val sellType = typeNames[BillStore.sellTypeId] ?: ""
            val valString = BillStore.realName
            // Any positive card id prefixes the type label and changes the amount label; for
            // example, card id 5 with sellTypeId 0 gives "划储值卡 购买项目".
            val isMemberCard = BillStore.memberCardId > 0

            val splitString = "本单小票"
            val payFeesString = "${if (isMemberCard) "划储值卡 " else ""}$sellType"
            val payFeesDesc = if (isMemberCard) "划卡金额" else "实收金额"
            val consumeString = "顾客"

            addActionLinkRow(splitString, "查看") {
                // Opens the receipt for BillStore.uuid, passed as "tid", with a scene-transition
                // animation.
                startActivity(Intent(this@DistributionActivity, TicketActivity::class.java).putExtra("tid", BillStore.uuid), ActivityOptions.makeSceneTransitionAnimation(this@DistributionActivity).toBundle())
            }

            addActionLinkRow(consumeString, valString, null)

            // Amounts are parsed from their string form into BigDecimal before money formatting.
            addActionLinkRow("应收金额", BigDecimal(BillStore.originPrice.toString()).toMoneyString(), null)
            addActionLinkRow(payFeesDesc, BigDecimal(BillStore.payFees.toString()).toMoneyString(), null)
            addActionLinkRow("业务类型", payFeesString, null)

            addTipRow()
            // Each (label, value) pair in BillStore.items becomes a read-only row.
            BillStore.items.forEach { (t, u) -> addActionLinkRow(t, u, null) }

            if (BillStore.performances.size > 0) {
                addTipRow()

                // One CommissionRow for each performance entry, given its index into
                // BillStore.performances, with a spacer after each.
                for (i in BillStore.performances.indices) {
                    addRow(CommissionRow(this@DistributionActivity, i))
                    addTipRow()
                }
            } else addTipRow("本单没有关联员工")

            // The remark uses the key "mark"; uploadSignatureThen reads it back from
            // detailDialog.values.
            addTextRow("mark", "备注", "填写备注", BillStore.mark)

            addButtonRow("保存", ThemeManager.getPrimaryColor()) {
                uploadBill()
            }

            // Tagged "img" so showSignImage can find this row later.
            addRow(SignaturePictureRow(this@DistributionActivity, "img"))
            bindRecyclerView(findViewById(ViewIds.recycler))
        }
        // Kept so that onResume, showSignImage and the bill upload can reach the rows and their
        // values.
        detailDialog = form

        // One second later, the description of the row at index 3 gets the ok color, the same step
        // that onResume repeats; the null-safe calls skip it if the row is missing.
        Handler().postDelayed({
            form.getRowView(3)?.findViewById<TextView>(R.id.row_link_desc)?.setTextColor(getColor2(R.color.okColor))
        }, 1000)
    }

    private fun pickImage() {
        // Uses the app's file provider authority and opens with the camera enabled; only onSuccess
        // does any work.
        val galleryConfig = GalleryConfig.Builder()
                .provider("com.dortabex.cashier.file.provider")
                .imageLoader(GlideImageLoader())
                .iHandlerCallBack(object : IHandlerCallBack {
                    override fun onStart() {}

                    override fun onCancel() {}

                    override fun onSuccess(photoList: MutableList<String>?) {
                        photoList.apply {
                            LogUtils.d(this)
                            // Only the first picked path is used, and a null or empty list changes
                            // nothing. The loading flag is then set; uploadSignatureThen uploads a
                            // picture only when BillStore.isLoading is true and signBitmap is not
                            // null.
                            if (this != null && size > 0) {
                                this@DistributionActivity.showSignImage(this[0])
                                BillStore.loading = true
                            }
                        }
                    }

                    override fun onFinish() {
                    }

                    override fun onError() {
                    }

                })
                .isOpenCamera(true)
                .build()

        GalleryPick.getInstance().setGalleryConfig(galleryConfig).open(this)
    }

    private fun showSignImage(path: String) {
        LogUtils.d(path)
        val imageRow = detailDialog?.findViewByTag("img")

        imageRow?.findViewById<TextView>(R.id.row_set_pic_tip)?.setText("签名凭证图片预览：")
        val imageView = imageRow?.findViewById<ImageView>(R.id.row_set_pic_img)
        // A file that can't be decoded returns here, leaving the tip text changed but the earlier
        // image still shown.
        val bitmap = BitmapFactory.decodeFile(path) ?: return
        val width = bitmap.width
        val height = bitmap.height

        val maxWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(16f)
        // The display size keeps the aspect ratio at the screen width minus 16dp; for example, a
        // 1080 px screen with a 48 px margin and a 1440x1080 photo gives 1032x774.
        val maxHeight = maxWidth * height / width

        //在imageview中显示缩放后的图片
        signBitmap = (ImageUtils.scale(bitmap, 720, height * 720 / width))
        // The stored copy is 720 px wide with its height scaled to match (1440x1080 becomes
        // 720x540), whatever the display size.
        imageView?.setImageBitmap(signBitmap)
        imageView?.layoutParams?.width = maxWidth
        imageView?.layoutParams?.height = maxHeight

        LogUtils.d(imageView)
    }

    private fun uploadSignatureThen(callback: () -> Unit) {
        // With a picture, the image is uploaded first and its key is sent as attach_pic. Otherwise
        // only the remark is sent. In both cases the callback runs only on code 0.
        if (signBitmap != null && BillStore.isLoading) ImageUploader.instance.uploadImage(this, signBitmap!!) { key ->
            if (key != "") {
                BillStore.attachPic = key

                ApiClient.instance.put("bill", JSONObject().apply {
                    put("bid", BillStore.billId)
                    put("attach_pic", key)
                    put("mark", detailDialog?.values?.get("mark") ?: "")
                }) { code, info, _ ->
                    if (code == 0) callback()
                    else {
                        progressHud?.dismiss()
                        DialogUtils.showAlert(this@DistributionActivity, info)
                    }
                }
            } else {
                progressHud?.dismiss()
                DialogUtils.showAlert(this@DistributionActivity, "获取上传凭证失败，请重试！")
            }
        }
        else ApiClient.instance.put("bill", JSONObject().apply {
            put("bid", BillStore.billId)
            put("mark", detailDialog?.values?.get("mark") ?: "")
        }) { code, info, _ ->
            if (code == 0) callback()
            else {
                progressHud?.dismiss()
                DialogUtils.showAlert(this@DistributionActivity, info)
            }
        }
    }

    private fun uploadPerformanceThen(callback: () -> Unit) {
        // Performance is sent only when there are entries and the store is in its saving state;
        // otherwise the chain moves straight on to the bill update.
        if (BillStore.performances.size > 0 && BillStore.isSaving) {
            val data = JSONObject()

            BillStore.performances.forEach {
                // Entries are keyed by their bpId as text, so ids 7 and 9 give
                // {"7":{...},"9":{...}}; a repeated bpId replaces the earlier entry.
                data.put(it.bpId.toString(), JSONObject().apply {
                    put("bpid", it.bpId)
                    put("performance", it.performance)
                    put("commission", it.commission)
                })
            }
            LogUtils.d(data)
            ApiClient.instance.put("bill_performance", data) { code, info, _ ->
                if (code == 0) callback()
                else {
                    // A rejected upload ends the chain here: the HUD is closed and the server
                    // message is shown.
                    progressHud?.dismiss()
                    DialogUtils.showAlert(this@DistributionActivity, info)
                }
            }
        } else callback()
    }
}
