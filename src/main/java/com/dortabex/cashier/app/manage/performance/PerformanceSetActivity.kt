/*
 * Shows one stored bill as a list of rows and lets staff set the performance amount and commission
 * of each staff member linked to it, plus a remark and a photo. onCreate loads the bill, its
 * member account and its Performance records from the local database and renders once. It then
 * fetches the detail lines from the server and renders again when they arrive. renderBill picks a
 * read-only or an editable row set from the "lock" intent extra, and both builders clear and
 * refill the same adapter from the fields bill, staff, details and commissions. Every edit follows
 * one pattern: change the object in memory, send it with sync or submit, and on success store it
 * locally, mark the bill processed and rebuild the list.
 */
package com.dortabex.cashier.app.manage.performance

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.app.manage.activity.CardRecordActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.Bills.Bill
import com.fenbenor.data.BillSync
import com.dortabex.cashier.data.Performances.Performance
import com.dortabex.cashier.data.ShopAccounts.ShopAccount
import com.dortabex.cashier.extension.imageUrl
import com.dortabex.cashier.extension.openActivity
import com.dortabex.cashier.extension.toDateString
import com.dortabex.cashier.extension.toMoneyString
import com.dortabex.cashier.application.BaseActivity
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import kd.SessionManager
import kb.ViewHolder
import ld.ActivityAccountSettingBinding
import lc.ActionItem as ActionRow
import od.BalanceItemRow
import od.CellBinder
import od.ItemAdapter
import billing.KeyValueRow
import od.SpacerItem
import util.Analytics
import rd.ApiJson
import rd.ApiRequest
import rd.DialogHelper
import util.ImageCompressor
import util.PermissionHelper as PermissionRequest
import nd.AlertDialogBuilder
import distribution.EditableRow
import distribution.MarkEditorRow
import distribution.PictureRow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * 设置业绩与提成
 */
class PerformanceSetActivity: BaseActivity() {
    /**
     * Labels for bill.type codes. Both builders show any code without an entry here, such as 5, 9,
     * 11, 14 or 15, as an empty business-type value.
     */
    private val businessTypeNames = mapOf(
        0 to "购买项目", 1 to "购买次卡", 2 to "购买商品", 3 to "购买储值卡", 4 to "储值卡充值", 6 to "使用次卡",
        7 to "购买时段卡", 8 to "使用时段卡", 10 to "积分兑换", 12 to "会员价储值卡开卡", 13 to "返额储值卡开卡", 16 to "还款",
    )
    lateinit var b: ActivityAccountSettingBinding
    /**
     * The single adapter that every render clears and refills; onCreate attaches it to the
     * recycler once.
     */
    private val adapter = ItemAdapter()
    /**
     * The bill being shown. onCreate replaces it with the stored bill, and each successful sync
     * assigns it again.
     */
    private var bill: Bill = BillSync.Bill()
    /**
     * Account whose name heads the list and becomes the screen title; onCreate sets it from
     * bill.memberId.
     */
    private var staff: ShopAccount = ShopAccount()
    /**
     * Key/value detail lines from the bill_details request. The list stays empty until that
     * request decodes, so the first render has no detail rows.
     */
    private var details: List<BillDetail> = emptyList()
    /**
     * Performance records of this bill, read once in onCreate. The editing dialogs change these
     * objects in place rather than reloading them.
     */
    private var commissions: List<Performance> = emptyList()
    /**
     * Last decoded photo. Both the camera flow and the download started in onCreate write it.
     */
    private var picture: Bitmap? = BitmapFactory.decodeByteArray(byteArrayOf(), 0, 0)

    /**
     * Runs at start, after the details arrive and after every successful edit. A true "lock" extra
     * gives the read-only layout; otherwise the editable one is built.
     */
    private fun renderBill() {
        val isLocked = intent.getBooleanExtra("lock", false)
        if (isLocked) buildReceipt() else buildEditableReceipt()
    }

    /**
     * @param e 触发此onTouch的对象本身
     * @param event 触发此onTouch的事件
     */
    private fun hideKeyboardOnTouch(e: View?, event: MotionEvent?): Boolean {
        if (KeyboardUtils.isSoftInputVisible(this)) {
            KeyboardUtils.hideSoftInput(this)
        }
        // Returning false leaves the touch unconsumed, so the recycler still handles it as usual
        // after the keyboard is hidden.
        return false
    }

    /**
     * Soft-input listener. A height of 0 means the keyboard closed, and that is when an edited
     * remark is saved. Example: the remark "a" is edited to "ab" and the keyboard closes, so sync
     * runs with "ab". If the sync fails, the remark goes back to "a" and the editor text is reset.
     */
    private fun onKeyboardVisibilityChanged(height: Int) {
        LogUtils.i(height)
        // 寻找备注编辑框
        val editor = b.root.findViewById<EditText>(R.id.cell_distribution_mark_editor) ?: return
        val editText = editor.text.toString()
        if (height == 0 && editText != bill.remark) {
            // 数据发生变化，需要保存
            val oldRemark = bill.remark
            // newBill refers to the same object as bill, so the new remark is set on bill itself
            // before the sync. oldRemark is kept so it can be written back if the sync fails.
            val newBill = bill
            newBill.remark = editor.text.toString()
            showLoading()
            // sync reports success as a Boolean, and only the success branch writes to the local
            // database.
            newBill.sync { ok ->
                if (ok) {
                    loadingDone()
                    bill = newBill
                    // Saving a remark also counts as handling the bill, so processed is set before
                    // the bill is stored locally.
                    bill.processed = true
                    CApp.db().bills().put(bill)
                } else {
                    loadingFailed()
                    newBill.remark = oldRemark
                    // Posting to the main looper keeps the view change on the UI thread, whatever
                    // thread the sync callback runs on.
                    Handler(Looper.getMainLooper()).post {
                        editor.setText(bill.remark)
                    }
                }
            }
        }
    }

    /**
     * Camera and storage are requested together, and the string is passed as the reason text.
     * launchCamera runs from the trailing callback.
     */
    private fun requestCameraPermission() {
        PermissionRequest.permissions("CAMERA", "STORAGE").request(
            this,
            "设置票据照片凭证需要同时访问您手机的相机和存储！"
        ) {
            launchCamera()
        }
    }

    /**
     * Decodes the photo at path, fixes its rotation, shows it, shrinks it and uploads it, then
     * stores the returned value as bill.picture. From Android Q the path is parsed as a Uri and
     * decoded through ImageDecoder, with failures turned into null; older versions read it with
     * ImageUtils.getBitmap.
     */
    private fun decodePicture(path: String) {
        var bitmap: Bitmap? = null
        bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LogUtils.i("ImageDecoder.decodeBitmap")
            runCatching {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.contentResolver,
                    Uri.parse(path)))
            }.getOrNull()
        } else {
            LogUtils.i("ImageUtils.getBitmap")
            ImageUtils.getBitmap(path)
        }
        picture = bitmap
        LogUtils.i(path, bitmap)
        // Nothing is shown or uploaded when decoding produced no bitmap.
        if (picture == null) return
        // Rotates by the degree that ImageUtils reads from the file, so a photo taken sideways is
        // shown upright. A degree of 0 leaves the bitmap as it is.
        if (ImageUtils.getRotateDegree(path) > 0) {
            picture = ImageUtils.rotate(picture!!,
                ImageUtils.getRotateDegree(path),
                0F, 0F)
        }
        // The view gets the rotated full-size bitmap; only the copy sent to the server is scaled
        // down below.
        b.root.findViewById<ImageView>(R.id.cell_distribution_picture).setImageBitmap(picture)
        // Caps the upload width at 720 px and keeps the aspect ratio with integer math. For
        // example, 1440x1080 becomes 720 x (1080*720/1440) = 720x540. Narrower photos are sent
        // unchanged.
        if (picture!!.width > 720) {
            picture =
                ImageUtils.scale(picture!!,
                    720, picture!!.height * 720 / picture!!.width)
        }
        // A non-cancellable progress indicator covers the upload. The callback dismisses it
        // whether or not the upload returned a value.
        val hud = KProgressHUD(this).setCancellable(false).show()
        ImageCompressor.upload(picture!!) {
            hud.dismiss()
            // A blank result leaves bill.picture untouched. Otherwise the returned value is stored
            // as the bill's picture and synced, with the same in-place change and rollback that
            // the remark save uses.
            if (!it.isBlank()) {
                val oldPicture = bill.picture
                val newBill = bill
                newBill.picture = it
                showLoading()
                newBill.sync { ok ->
                    if (ok) {
                        loadingDone()
                        bill = newBill
                        bill.processed = true
                        CApp.db().bills().put(bill)
                    } else {
                        loadingFailed()
                        newBill.picture = oldPicture
                        // On failure the old value is put back and the image just shown is cleared
                        // from the picture row.
                        Handler(Looper.getMainLooper()).post {
                            b.root.findViewById<ImageView>(R.id.cell_distribution_picture)
                                .setImageDrawable(null)
                        }
                    }
                }
            }
        }

    }

    /**
     * Shape of each item in the bill_details response, decoded with kotlinx.serialization. Each
     * key and value becomes one row under 本单消费.
     */
    @Serializable
    private data class BillDetail(
        val key: String,
        val value: String,
    )

    /**
     * Fetches the detail lines for bill.id and renders again with them.
     */
    private fun loadBillDetails() {
        val hud = KProgressHUD(this).setCancellable(false).show()
        ApiRequest("bill_details")
            .param("bid", bill.id.toString())
            .send { data ->
                if (!isDestroyed && !isFinishing) {
                    hud.dismiss()
                    // Null data ends here, with the progress dismissed and details unchanged.
                    data ?: return@send
                    try {
                        details = ApiJson.decode(ListSerializer(BillDetail.serializer()),
                            data)
                        renderBill()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
    }

    /**
     * Read-only layout. It has the same header, money and detail rows as the editable layout, but
     * commission rows cannot be tapped, the remark editor is disabled and no process button is
     * offered. The photo row appears only when the bill already has a picture.
     */
    private fun buildReceipt() {
        adapter.clear()
        adapter.add(SpacerItem().build())
        val bindAccount = staff.name
        adapter.add(
            BalanceItemRow(
                bindAccount,
                bill.createdAt.toDateString()
            ).icon(R.mipmap.ticket).onClick {
                // Tapping the header opens the bill's ticket with a scene transition animation.
                startActivity(
                    Intent(
                        this,
                        TicketActivity::class.java
                    ).putExtra("tid", bill.ticketId),
                    ActivityOptions.makeSceneTransitionAnimation(this)
                        .toBundle()
                )
            }.build()
            )
        adapter.add(SpacerItem().build())
        // A positive cardId means the bill used a stored-value card. The card row links to the
        // card's record screen when the card still exists locally; otherwise it shows 已删除.
        if (bill.cardId > 0) {
            // 这个交易使用了储值卡
            val card = CApp.db().cards().get(bill.cardId)
            if (card != null) {
                val cardName = card.name
                adapter.add(BalanceItemRow("储值卡", cardName).onClick {
                    SessionManager.selectCard(card)
                    openActivity(this, CardRecordActivity::class.java)
                }.build())
            } else {
                adapter.add(BalanceItemRow("储值卡", "已删除").build())
            }
            // 储值卡消费
            val amountString = bill.cardAmount.toMoneyString()
            adapter.add(KeyValueRow("耗卡金额", amountString).build())
            // 实收金额
            if (bill.amount.subtract(bill.cardAmount).compareTo(BigDecimal.ZERO) > 0) {
                val amountString = bill.amount.subtract(bill.cardAmount).toMoneyString()
                adapter.add(KeyValueRow("实收金额", amountString).build())
            }
            // 业务类型
            val typeString = businessTypeNames[bill.type] ?: ""
            adapter.add(KeyValueRow("业务类型",
                typeString).build())
        } else {
            // 未使用储值卡
            val amountString = bill.amount.toMoneyString()
            adapter.add(KeyValueRow("实收金额", amountString).build())
            val typeString = businessTypeNames[bill.type] ?: ""
            adapter.add(KeyValueRow("业务类型", typeString).build())
        }
        // 分割线
        adapter.add(SpacerItem("本单消费").build())
        details.forEach { (key, value) ->
            adapter.add(KeyValueRow(key, value).build())
        }
        // 分割线
        if (commissions.isEmpty())
            adapter.add(SpacerItem("未关联员工").build())
        commissions.forEach { commission ->
            val staffName_ = CApp.db().accounts().get(commission.accountId) ?: return@forEach
            adapter.add(SpacerItem(
                "${staffName_.name} ${if (commission.designated) "👈" else ""}"
            ).build())
            adapter.add(BalanceItemRow("业绩", commission.amount.toMoneyString()).build())
            adapter.add(BalanceItemRow("提成", commission.commission.toMoneyString()).build())
        }
        adapter.add(SpacerItem("备注").build())
        // The binder runs when the row is bound and disables the editor, so the remark cannot be
        // typed into in this layout.
        adapter.add(MarkEditorRow(bill.remark).binder(object : CellBinder {
            override fun bind(cell: ViewHolder, position: Int) {
                cell.itemView.findViewById<EditText>(R.id.cell_distribution_mark_editor).isEnabled =
                    false
            }
        }).build())
        if (!bill.picture.isBlank()) {
            adapter.add(PictureRow().build())
        }
        // The spacer with an empty title and a height of 66 ends the list with blank space under
        // the last row.
        adapter.add(SpacerItem(" ").height(66F).build())
        adapter.reload()
    }

    /**
     * Editable layout. It has the same header and amount rows, plus an action to mark a bill
     * without staff as processed and tap-to-edit performance and commission rows for each linked
     * account. It also has an editable remark and a photo row that opens the camera.
     */
    private fun buildEditableReceipt() {
        adapter.clear()
        val bindAccount = staff.name
        adapter.add(BalanceItemRow(
            bindAccount,
            bill.createdAt.toDateString()
        ).icon(R.mipmap.ticket).onClick {
            startActivity(
                Intent(
                    this,
                    TicketActivity::class.java
                ).putExtra("tid", bill.ticketId),
                ActivityOptions.makeSceneTransitionAnimation(this)
                    .toBundle()
            )
        }.build())
        adapter.add(SpacerItem().build())
        // Card handling matches buildReceipt: card row, card amount, an optional paid amount and
        // the business type.
        if (bill.cardId > 0) {
            // 这个交易使用了储值卡
            val card = CApp.db().cards().get(bill.cardId)
            if (card != null) {
                val cardName = card.name
                adapter.add(BalanceItemRow("储值卡", cardName).onClick {
                    SessionManager.selectCard(card)
                    openActivity(this, CardRecordActivity::class.java)
                }.build())
            } else {
                adapter.add(BalanceItemRow("储值卡", "已删除").build())
            }
            // 储值卡消费
            val amountString = bill.cardAmount.toMoneyString()
            adapter.add(KeyValueRow("耗卡金额", amountString).build())
            // 实收金额
            if (bill.amount.subtract(bill.cardAmount).compareTo(BigDecimal.ZERO) > 0) {
                val amountString = bill.amount.subtract(bill.cardAmount).toMoneyString()
                adapter.add(KeyValueRow("实收金额", amountString).build())
            }
            // 业务类型
            val typeString = businessTypeNames[bill.type] ?: ""
            adapter.add(KeyValueRow("业务类型",
                typeString).build())
        } else {
            // 未使用储值卡
            val amountString = bill.amount.toMoneyString()
            adapter.add(KeyValueRow("实收金额", amountString).build())
            val typeString = businessTypeNames[bill.type] ?: ""
            adapter.add(KeyValueRow("业务类型", typeString).build())
        }
        // 分割线
        adapter.add(SpacerItem("本单消费").build())
        details.forEach { (key, value) ->
            adapter.add(KeyValueRow(key, value).build())
        }
        // 分割线
        if (commissions.isEmpty() && !bill.processed) {
            adapter.add(SpacerItem("未关联员工").build())
            // 展示一个快流程按钮
            adapter.add(ActionRow("设置为已处理").onClick {
                val newBill = bill
                newBill.processed = true
                showLoading()
                newBill.sync { ok ->
                    if (ok) {
                        loadingDone()
                        bill = newBill
                        bill.processed = true
                        CApp.db().bills().put(bill)
                        // 彻底刷新页面
                        renderBill()
                    } else {
                        loadingFailed()
                        // On failure the flag goes back to false on the shared bill object, so the
                        // action stays available.
                        newBill.processed = false
                    }
                }
            }.build())
        }
        commissions.forEach { commission ->
            val staff = CApp.db().accounts().get(commission.accountId) ?: return@forEach
            adapter.add(SpacerItem(
                "${staff.name} ${if (commission.designated) "👈" else ""}"
            ).build())
            adapter.add(EditableRow("业绩",
                "${commission.amount.toMoneyString()} ✍️").onClick {
                // With a positive bill amount, the dialog offers the full amount, a percentage of
                // it or a manual value. With a zero or negative amount, only manual entry is
                // offered, and the value must be above 0.
                if (bill.amount.toDouble() > 0) {
                    // 可以使用百分比计算的情况
                    AlertDialogBuilder(this)
                        .title("业绩")
                        .message(staff.name)
                        .action("本单全部业绩") {
                            // 获取正常的业绩
                            commission.amount = bill.amount
                            // Every successful submit does the same four steps: replace the
                            // Performance locally, mark the bill processed, store the bill and
                            // rebuild the list. On failure, only the loading state is updated.
                            showLoading()
                            commission.submit { ok ->
                                if (ok) {
                                    loadingDone()
                                    commission.amount = commission.amount
                                    CApp.db().performances().replace(commission)
                                    bill.processed = true
                                    CApp.db().bills().put(bill)
                                    renderBill()
                                } else {
                                    loadingFailed()
                                }
                            }
                        }
                        .action("百分比计算") {
                            DialogHelper.inputNumberWithMessage(
                                this,
                                "【${staff.name}】的业绩",
                                "本单总业绩：${bill.amount.toMoneyString()}",
                                "填写百分比",
                                "",
                            ) {
                                // Only percentages strictly between 0 and 100 are accepted; a full
                                // 100 is reached through 本单全部业绩 instead. Example: a bill amount of
                                // 200 with 25 gives 200 x 25 / 100 = 50. The division rounds
                                // half-even and keeps the scale of the product.
                                if (it > 0 && it < 100) {
                                    // 重新计算
                                    commission.amount =
                                        bill.amount.multiply(BigDecimal(it.toString()))
                                            .divide(BigDecimal.valueOf(100),
                                                RoundingMode.HALF_EVEN)
                                    showLoading()
                                    commission.submit { ok ->
                                        if (ok) {
                                            loadingDone()
                                            commission.amount = commission.amount
                                            CApp.db().performances().replace(commission)
                                            bill.processed = true
                                            CApp.db().bills().put(bill)
                                            renderBill()
                                        } else {
                                            loadingFailed()
                                        }
                                    }
                                } else {
                                    DialogHelper.showWarning(this, "百分比不合理")
                                }
                            }
                        }
                        .action("手动填写") {
                            // Manual performance may be 0 here, unlike the branch for a zero bill
                            // amount, which requires more than 0.
                            DialogHelper.inputNumber(this, "【${staff.name}】的业绩", "填写") { amt ->
                                if (amt >= 0) {
                                    commission.amount = BigDecimal(amt.toString())
                                    showLoading()
                                    commission.submit { ok ->
                                        if (ok) {
                                            loadingDone()
                                            commission.amount = commission.amount
                                            CApp.db().performances().replace(commission)
                                            bill.processed = true
                                            CApp.db().bills().put(bill)
                                            renderBill()
                                        } else {
                                            loadingFailed()
                                        }
                                    }
                                } else {
                                    DialogHelper.showWarning(this, "业绩金额数字不合理")
                                }
                            }
                        }
                        .create()
                        .show()
                } else {
                    DialogHelper.inputNumber(this, "【${staff.name}】的业绩", "填写") { d ->
                        if (d > 0) {
                            // The amount is built from the number's string form, so the BigDecimal
                            // holds the digits that toString prints rather than an exact binary
                            // expansion.
                            commission.amount = BigDecimal(d.toString())
                            showLoading()
                            commission.submit { ok ->
                                if (ok) {
                                    loadingDone()
                                    commission.amount = commission.amount
                                    CApp.db().performances().replace(commission)
                                    bill.processed = true
                                    CApp.db().bills().put(bill)
                                    renderBill()
                                } else {
                                    loadingFailed()
                                }
                            }
                        } else {
                            DialogHelper.showWarning(this, "业绩金额数字不合理")
                        }
                    }
                }
            }.build())
            adapter.add(EditableRow("提成",
                "${commission.commission.toMoneyString()} ✍️").onClick {
                // Commission has no full-amount option. The percentage is taken of this person's
                // stored performance amount, so it follows whatever performance is set at that
                // moment.
                AlertDialogBuilder(this)
                    .title("提成")
                    .message(staff.name)
                    .action("百分比计算") {
                        DialogHelper.inputNumberWithMessage(
                            this,
                            "【${staff.name}】的提成",
                            "按个人业绩：${commission.amount.toMoneyString()}计算",
                            "填写百分比",
                            "",
                        ) {
                            // Uses the same range as performance percentages, 0 to 100 with both
                            // ends excluded. For example, performance 80 at 15 gives 80 x 15 / 100
                            // = 12.
                            if (it > 0 && it < 100) {
                                // 重新计算
                                commission.commission =
                                    commission.amount.multiply(BigDecimal(it.toString()))
                                        .divide(BigDecimal.valueOf(100),
                                            RoundingMode.HALF_EVEN)
                                showLoading()
                                commission.submit { ok ->
                                    if (ok) {
                                        loadingDone()
                                        commission.commission = commission.commission
                                        CApp.db().performances().replace(commission)
                                        bill.processed = true
                                        CApp.db().bills().put(bill)
                                        renderBill()
                                    } else {
                                        loadingFailed()
                                    }
                                }
                            } else {
                                DialogHelper.showWarning(this, "百分比不合理")
                            }
                        }
                    }
                    .action("手动填写") {
                        // Manual commission accepts 0 and above; a negative entry gets a warning
                        // instead.
                        DialogHelper.inputNumber(this, "【${staff.name}】的提成", "填写") { amt ->
                            if (amt >= 0) {
                                commission.commission = BigDecimal(amt.toString())
                                showLoading()
                                commission.submit { ok ->
                                    if (ok) {
                                        loadingDone()
                                        commission.commission = commission.commission
                                        CApp.db().performances().replace(commission)
                                        bill.processed = true
                                        CApp.db().bills().put(bill)
                                        renderBill()
                                    } else {
                                        loadingFailed()
                                    }
                                }
                            } else {
                                DialogHelper.showWarning(this, "业绩金额数字不合理")
                            }
                        }
                    }
                    .create()
                    .show()
            }.build())
        }
        adapter.add(SpacerItem("备注").build())
        // The remark editor is enabled here. onKeyboardVisibilityChanged saves its text when the
        // keyboard closes; this row does not save it.
        adapter.add(MarkEditorRow(bill.remark).build())
        adapter.add(PictureRow().onClick {
            // The camera opens only while the bill has no picture, so this row cannot replace a
            // stored photo.
            if (bill.picture.isBlank()) {
                requestCameraPermission()
            }
        }.build())
        adapter.add(SpacerItem(" ").height(66F).build())
        adapter.reload()
    }

    /**
     * The lint check is suppressed because the recycler gets a touch listener that never calls
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(b.root)
        // The bill id comes from the bid extra, which defaults to 0. When no stored bill matches,
        // onCreate stops here, and nothing is rendered or wired.
        val current = CApp.db().bills().get(intent.getIntExtra("bid", 0))
        if (current == null) return
        else bill = current
        // A positive memberId loads that account, falling back to an empty ShopAccount when it is
        // missing. Otherwise a placeholder account named 散客 is used.
        if (bill.memberId > 0) {
            // 获取员工信息
            staff = CApp.db().accounts().get(bill.memberId)
                ?: ShopAccount()
        } else {
            staff =
                ShopAccount().apply { name = "散客" }
        }
        // Performance records are read once here; later edits change these same objects.
        commissions = CApp.db().performances().ofBill(bill.id)
        title = staff.name
        Analytics.track("设置业绩与提成")
        intent.putExtra("title", "设置业绩与提成")
        adapter.attach(b.recycler)
        // The first render has empty details. loadBillDetails renders again when the server
        // answers.
        renderBill()
        loadBillDetails()
        // Touch and soft-input listeners are attached after the first render. The soft-input
        // listener looks up the remark editor by id each time it fires.
        b.recycler.setOnTouchListener(::hideKeyboardOnTouch)
        KeyboardUtils.registerSoftInputChangedListener(this, ::onKeyboardVisibilityChanged)

        // 加载图片
        if (bill.picture.length > 5) {
            // A stored picture value longer than 5 characters is fetched through its imageUrl with
            // a new OkHttpClient. enqueue runs the callbacks off the main thread.
            val request = Request.Builder()
                .url(bill.picture.imageUrl)
                .build()
            val client = OkHttpClient()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    DialogHelper.toast(e.localizedMessage)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Only status 200 is decoded; for any other code the response is closed and
                    // nothing is shown.
                    if (response.code() == 200) {
                        // 解码图片
                        picture = ImageUtils.bytes2Bitmap(response.body()!!
                        .bytes())
                        // 显示图片
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The 500 ms delay and runCatching cover a picture row that is not yet
                            // in the layout. If the view is missing, the call throws, and the
                            // exception is swallowed.
                            runCatching {
                                b.root.findViewById<ImageView>(R.id.cell_distribution_picture)
                                    .setImageBitmap(picture)
                            }
                        }, 500)
                    } else {
                        response.close()
                    }
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the early return in onCreate: when bill has id 0, the screen backs out as
        // soon as it resumes.
        if (bill.id == 0) {
            onBackPressed()
        }
    }

    /**
     * Opens the camera through PictureSelector for an image, and the result arrives in the
     * listener below.
     */
    private fun launchCamera() {
        PictureSelector.create(this)
            .openCamera(SelectMimeType.ofImage())
            .forResult(object : OnResultCallbackListener< LocalMedia > {
                override fun onResult(result: ArrayList < LocalMedia >?) {
                    if (result != null && result.size > 0) {
                        val media = result.first()
                        // The compressed file path is used when PictureSelector produced one,
                        // otherwise the original path. A blank path is ignored.
                        val path = media.compressPath ?: media.path
                        if (!path.isNullOrBlank()) {
                            decodePicture(path)
                        }
                    }
                }

                // Cancelling the camera does nothing, so bill.picture stays as it was and the row
                // can be tapped again.
                override fun onCancel() {}
            })
    }

}
