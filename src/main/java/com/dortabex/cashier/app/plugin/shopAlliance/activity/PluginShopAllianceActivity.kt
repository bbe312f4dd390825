/*
 * Runs a shop alliance campaign on one screen, in stages. Each stage method clears the shared
 * ListBuilder, adds rows with click actions, and then tells the recycler adapter to redraw.
 * onResume calls setupCheckThenLoadAlliance. That method either lists the shop prerequisites still
 * missing, or fetches the shop's alliance and passes it to bindAlliance. bindAlliance picks the
 * nearby list, the create form, the preparation detail or the running view from saId, beginAt and
 * around. State shared across the stages lives in alliance, pendingAlliance, currentShop, gifts
 * and shopInfo; network callbacks change it and then call a stage method again, and companion
 * accessors let package classes reach it.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

import android.Manifest
import android.app.ActivityOptions
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.FundFlowActivity
import com.dortabex.cashier.app.analysis.activity.SettleAccountActivity
import com.dortabex.cashier.app.cashier.activity.PickMemberActivity
import com.dortabex.cashier.app.main.activity.AccountActivity
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance
import com.dortabex.cashier.app.shop.activity.CloudStorageActivity
import com.dortabex.cashier.app.shop.activity.ShopEditActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toHeadImg
import com.fenbenor.extension.toDate
import com.fenbenor.extension.toTrueName
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.ApiClient2
import com.dortabex.cashier.utils.CoderHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ListBuilder
import com.dortabex.cashier.utils.PermissionHelper
import com.dortabex.cashier.utils.WeChatHelper
import kotlinx.android.synthetic.main.activity_recycler_button.*
import org.json.JSONObject
import java.io.File
import java.util.Date

/**
 * The activity stays open only when UserManager.activeShop is set at creation. shopInfo is taken
 * from it once in onCreate, and every stage method reads it for sid, city, district and the
 * sharing links.
 */
class PluginShopAllianceActivity : BaseActivity() {
    /**
     * This is the alliance the screens draw. bindAlliance fills it only while it is null, so code
     * that wants a fresh server copy to replace it clears it first; the mini program callback and
     * confirmAbandonActivity both do this.
     */
    private var alliance: ShopAlliance? = null
    /**
     * This is the alliance the shop is about to join. While it is non-null,
     * setupCheckThenLoadAlliance shows the draft form instead of fetching. It is set through the
     * companion's setPendingAlliance and cleared in showDraftForm once the join request succeeds.
     */
    private var pendingAlliance: ShopAlliance? = null
    /**
     * True when this shop's sid equals the alliance's masterSid. It is recomputed at the end of
     * showAllianceDetail, and onPrepareOptionsMenu reads it to decide whether to offer the abandon
     * item.
     */
    private var isInitiator = false
    /**
     * This is the entry of alliance.shops whose sid matches shopInfo.sid, found by the detail and
     * running screens. It is not cleared when no entry matches, so it keeps whatever an earlier
     * scan found.
     */
    var currentShop: ShopAlliance.ShopAllianceShop? = null
        private set

    /**
     * setContentView must come before attachTo, because the synthetic recycler and button views
     * exist only after the layout is set. One layout serves every stage.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_button)
        title = "爆王卡"
        intent.putExtra("title", title.toString())
        // Without an active shop no stage can build its rows, so the activity toasts and finishes.
        // Finishing inside onCreate skips onResume, so no fetch is started.
        if (UserManager.activeShop != null) {
            shopInfo = UserManager.activeShop!!
            linkList.attachTo(recycler)
        } else {
            ToastUtils.showShort("门店信息异常")
            finish()
        }
    }

    /**
     * Preparation stage, for an alliance with a non-empty saId that has not begun; it requires
     * alliance to be non-null. The bottom button is hidden first and shown again only in the
     * initiator's start branch.
     */
    private fun showAllianceDetail() {
        button.visibility = View.GONE
        linkList.clear()

        // The header row opens the guide's prepare URL in BrowserActivity with a scene transition.
        linkList.addSubTitle(
            Link<Any>(
                R.mipmap.alliance,
                alliance!!.guide.prepare.title,
                alliance!!.guide.prepare.detail
            ) {
                startActivity(
                    Intent(
                        this@PluginShopAllianceActivity,
                        BrowserActivity::class.java
                    ).putExtra("url", alliance!!.guide.prepare.url),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
        )
        linkList.addSection("活动概要")
        // The duration, validity and per-person limit rows are literal text. Only title, price,
        // red packet amount, deposit and required count come from the alliance.
        linkList.addLink(Link<Any>("", "活动地区", "${shopInfo.city}/${shopInfo.district}", null))
        linkList.addLink(Link<Any>("", "标题", alliance!!.title, null))
        linkList.addLink(Link<Any>("", "活动时长", "15天", null))
        linkList.addLink(Link<Any>("", "爆王卡售价", alliance!!.price.formatCurrency(), null))
        linkList.addLink(Link<Any>("", "转发奖励红包", alliance!!.rpAmount.formatCurrency(), null))
        linkList.addLink(Link<Any>("", "售出后有效期", "三个月", null))
        linkList.addLink(Link<Any>("", "每人限购", "1单", null))
        linkList.addLink(Link<Any>("", "保证金", "${alliance!!.earnestMoney.formatCurrency()}/店", null))
        linkList.addLink(Link<Any>("", "保证销售单数", "${alliance!!.earnestCount}单/店", null))


        linkList.addSection("所有商户准备进度")
        // completed counts the shops whose isComplete is true, and it gates the start button
        // against shopCountLimit further down. The same loop picks currentShop.
        var completed = 0
        alliance!!.shops?.forEach {
            if (it.sid == shopInfo.sid) {
                currentShop = it
            }
            if (it.isComplete) completed++
        }

        // Each shop gets a status line. The deposit counts as paid when earnestTransactionId is
        // non-null, step one as done when qr is non-null, and step two as done when rpAmount is
        // above zero. For example, a shop with a transaction id, no qr and rpAmount 0.0 shows ✅ ❌
        // ❌.
        alliance!!.shops!!.forEach {
            val ea = if (it.earnestTransactionId == null) "❌" else "✅"
            val ra1 = if (it.qr == null) "❌" else "✅"
            val ra2 = if (it.rpAmount > 0) "✅" else "❌"
            val status = "保证金[$ea]  刷榜一[$ra1]  刷榜二[$ra2]"
            // Only the initiator sees a cancel icon, and only on other shops' rows. Its own row,
            // and every row a non-initiator sees, carries no action. This loop dereferences
            // currentShop, so it expects the active shop to be among alliance.shops.
            val link = if (alliance!!.masterSid == currentShop!!.sid) {
                if (it.sid == currentShop!!.sid) {
                    Link<Any>("", it.shopName, status, null)
                } else {
                    val cancelLink = Link<Any>(R.drawable.ic_cancel_24dp, it.shopName, status, null)
                    // The cancel action is not the click lambda, which is null. It sits in
                    // link.obj as a ConfirmDeleteShopListener built from that shop entry and this
                    // activity.
                    cancelLink.obj = ConfirmDeleteShopListener(it, this)
                    cancelLink
                }
            } else {
                Link<Any>("", it.shopName, status, null)
            }
            linkList.addSubLink(
                link
            )
        }
        // The three preparation steps appear in order: deposit, step one, step two. Each later
        // step's click checks the earlier one before acting.
        if (currentShop != null) {
            linkList.addSection("我的准备进度")
            if (currentShop!!.earnestTransactionId == null) {
                val link = Link<Any>(
                    R.mipmap.check_alt,
                    "保证金" + currentShop!!.earnestMoney.formatCurrency(),
                    "点击缴纳"
                ) {
                    // Posts sa_id and sid to the trade endpoint. A JSONObject response with code 0
                    // goes to WeChatHelper.pay; any other result shows the server message as a
                    // toast.
                    val args = JSONObject()
                    args.put("sa_id", currentShop!!.saId)
                    args.put("sid", currentShop!!.sid)
                    val client2 = ApiClient2("plugin/shop_alliance/shop/trade")
                    client2.post(args.toString()) { code, message, rs ->
                        if (code == 0 && rs is JSONObject) {
                            WeChatHelper.pay(rs) { res ->
                                if (res == true) {
                                    // After a successful payment, the matching entry's
                                    // earnestTransactionId gets a non-null marker, so the redraw
                                    // shows the deposit as paid without a new fetch. currentShop
                                    // is the same object as that list element, so its own row
                                    // updates too.
                                    alliance!!.shops!!.forEachIndexed { i, e ->
                                        if (e.sid == currentShop!!.sid) {
                                            alliance!!.shops!![i].earnestTransactionId = "ok"
                                        }
                                    }
                                    showAllianceDetail()
                                }
                            }
                        } else {
                            ToastUtils.showShort(message)
                        }
                    }
                }
                linkList.addLinkHigher(link)
            } else {
                linkList.addLinkHigher(
                    Link<Any>(
                        R.mipmap.check,
                        "保证金",
                        currentShop!!.earnestMoney.formatCurrency(),
                        null
                    )
                )
            }
            if (currentShop!!.qr == null) {
                linkList.addLinkHigher(
                    Link<Any>(
                        R.mipmap.check_alt,
                        "刷红包榜第一步",
                        "点击前往微信购买"
                    ) {
                        // Step one needs the deposit to be paid. The mini program path carries
                        // this shop's sid and the alliance saId as query values.
                        if (currentShop!!.earnestTransactionId == null) {
                            ToastUtils.showShort("请先缴纳保证金")
                        } else {
                            val req = WXLaunchMiniProgram.Req()
                            req.userName = "gh_xxxxxxxxxxxx" // 小程序原始id
                            req.path =
                                "pages/shop_alliance?sid=${shopInfo.sid}&sa_id=${alliance!!.saId}"
                            val progress = KProgressHUD(this)
                            progress.show()
                            // When the launch callback fires, the HUD stays up for 2000 ms.
                            // alliance is then cleared, so the fetch started by onResume lets
                            // bindAlliance store the server copy instead of keeping this one.
                            WeChatHelper.launchMiniProgram(req) {
                                Handler().postDelayed({
                                    progress.dismiss()
                                    this.alliance = null
                                    onResume()
                                }, 2000)
                            }
                        }
                    }
                )
            } else {
                linkList.addLinkHigher(
                    Link<Any>(
                        R.mipmap.check,
                        "刷红包榜第一步",
                        "完成",
                        null
                    )
                )
            }
            // Step two stays pending while rpAmount is exactly 0.0. Its share text carries the
            // shop's openSid, the saId and this shop's wxOpenId as origin. A share that reports
            // success leaves the screen through onBackPressed.
            if (currentShop!!.rpAmount == 0.0) {
                linkList.addLinkHigher(
                    Link<Any>(
                        R.mipmap.check_alt,
                        "刷红包榜第二步",
                        "让好友刷个单"
                    ) {
                        if (currentShop!!.qr == null) {
                            ToastUtils.showShort("请先完成第一步")
                        } else {
                            val str =
                                "下方是【${shopInfo.shopName}】店【${alliance!!.title}】活动的内部链接。麻烦帮我购买一单：\n https://www.share.example/activitys/shop_alliance.html?sid=${shopInfo.openSid}&id=${alliance!!.saId}&origin=${currentShop!!.wxOpenId}"
                            if (WeChatHelper.shareText(str, 0)) {
                                onBackPressed()
                            } else {
                                ToastUtils.showShort("分享失败")
                            }
                        }
                    }
                )
            } else {
                linkList.addLinkHigher(
                    Link<Any>(
                        R.mipmap.check,
                        "刷红包榜第二步",
                        "完成",
                        null
                    )
                )
            }
        }
        // Initiator-only block. The invite row and the start conditions inside it dereference
        // currentShop.
        if (currentShop?.sid == alliance!!.masterSid) {
            linkList.addSection("邀请5公里内的商户下载【管店宝】并加入")
            linkList.addLink(
                Link<Any>(
                    R.mipmap.share,
                    "邀请5公里内的商户",
                    "点击发送邀请"
                ) {
                    // The invitation is a plain-text ACTION_SEND chooser, and it is allowed only
                    // once the initiator's own entry isComplete. The __ID__ marker in inviteString
                    // is replaced by AccountPrefs.accountUuid before sending.
                    if (currentShop!!.isComplete) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_SEND
                        intent.type = "text/plain" // 分享发送到数据类型
                        intent.putExtra(Intent.EXTRA_SUBJECT, "")
                        intent.putExtra(
                            Intent.EXTRA_TEXT,
                            alliance!!.inviteString.replace("__ID__", AccountPrefs.accountUuid)
                        )
                        val chooser = Intent.createChooser(intent, "")
                        startActivity(chooser)
                    } else {
                        ToastUtils.showShort("请先完成入驻！")
                    }
                }
            )
            // Starting needs both the initiator to be complete and completed to be at least
            // shopCountLimit. With a limit of 3, a count of 3 shows the start button, while a
            // count of 2 lists the two conditions with their marks instead.
            if (currentShop!!.isComplete && completed >= alliance!!.shopCountLimit) {
                button.text = "启动"
                button.visibility = View.VISIBLE
                button.setOnClickListener {
                    val progress = KProgressHUD(this)
                    progress.show()
                    try {
                        val client = ApiClient2("plugin/shop_alliance")
                        // Sends the whole encoded alliance with PUT. begin_at and expire_at from
                        // the response are parsed into the alliance. With beginAt now set and saId
                        // non-empty, bindAlliance routes to showRunningActivity.
                        client.put(CoderHelper.encode(alliance!!)) { code, message, rs ->
                            progress.dismiss()
                            if (code == 0 && rs is JSONObject) {
                                DialogUtils.showSuccessThen(this) {
                                    alliance!!.beginAt = rs.optString("begin_at").toDate()
                                    alliance!!.expireAt = rs.optString("expire_at").toDate()
                                    bindAlliance(alliance!!)
                                }
                            } else {
                                ToastUtils.showShort(message)
                            }
                        }
                    } catch (e: Exception) {
                        progress.dismiss()
                        e.printStackTrace()
                    }
                }
            } else {
                // Not startable yet: the button stays hidden and each start condition is listed
                // with its own mark.
                button.visibility = View.GONE
                linkList.addSection("活动启动条件")
                linkList.addLink(
                    Link<Any>(
                        "", "发起人完成入驻",
                        (if (currentShop!!.isComplete) "[✅]" else "[❌]")
                    )
                )
                linkList.addLink(
                    Link<Any>(
                        "", "完成至少${alliance!!.shopCountLimit}位商户入驻",
                        (if (completed >= alliance!!.shopCountLimit) "[✅]" else "[❌]")
                    )
                )
            }
        }
        // The gift list is decoded from currentShop.setting only while gifts is empty, so gifts
        // already held in memory survive a redraw. If decoding fails, gifts is left as it was.
        if (currentShop != null) {
            try {
                if (gifts.size == 0) {
                    gifts = CoderHelper.decode(currentShop!!.setting, SaItemListTypeToken().type)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            linkList.addSection("本店赠送项管理")
            linkList.addLink(Link<Any>(R.mipmap.add_icon, "添加赠送项", "点击添加") {
                // Adding a gift here saves the whole list through saveGifts, and the screen is
                // redrawn only inside the save callback.
                showAddGiftDialog(pickedUpItem = {
                    val srcList = gifts
                    srcList.add(it)
                    saveGifts(srcList) {
                        gifts = srcList
                        showAllianceDetail()
                    }

                })
            })
            linkList.addSection()
            gifts.forEach {
                val link = Link<Any>(
                    R.drawable.ic_cancel_24dp,
                    it.commodity + it.frequency + "次",
                    it.value.formatCurrency(),
                    null
                )
                // Removal is carried in link.obj as a RemoveItemAndReloadListener for this item.
                link.obj = RemoveItemAndReloadListener(
                    it,
                    this
                )
                LogUtils.d(link.title, link.detail)
                linkList.addLink(link)
            }
        }
        // Recomputed on every draw; onPrepareOptionsMenu reads it the next time the menu is
        // prepared.
        isInitiator = (alliance!!.masterSid == currentShop?.sid)
        linkList.addSection(" ")
        // The new rows appear only after the adapter is notified.
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * Running stage, reached once beginAt is set. It requires alliance to be non-null with a
     * non-null expireAt.
     */
    private fun showRunningActivity() {
        button.visibility = View.GONE
        linkList.clear()

        linkList.addSubTitle(
            Link<Any>(
                R.mipmap.alliance,
                alliance!!.guide.running.title,
                alliance!!.guide.running.detail
            ) {
                startActivity(
                    Intent(
                        this@PluginShopAllianceActivity,
                        BrowserActivity::class.java
                    ).putExtra("url", alliance!!.guide.running.url),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
        )
        linkList.addSection("活动概要")
        linkList.addLink(Link<Any>("", "活动地区", "${shopInfo.city}/${shopInfo.district}", null))
        linkList.addLink(Link<Any>("", "标题", alliance!!.title, null))
        // Whole days to expiry: the millisecond gap is divided by 86,400,000 as a Long and
        // truncated. So 3.9 days left shows 3, and half a day past expiry shows 0.
        val daysLeft: Int = ((alliance!!.expireAt!!.time - Date().time) / (1000 * 60 * 60 * 24)).toInt()
        linkList.addLink(Link<Any>("", "活动时间剩余", "${daysLeft}天", null))
        linkList.addLink(Link<Any>("", "浏览人数", "${alliance!!.guestCount}人", null))
        linkList.addLink(Link<Any>("", "成交单数", "${alliance!!.transactionCount}笔", null))
        // Refreshes currentShop from the running alliance's shop list before the per-shop rows are
        // built.
        alliance!!.shops?.forEach {
            if (it.sid == shopInfo.sid) {
                currentShop = it
            }
        }
        if (currentShop != null) {
            linkList.addSection("活动进展")
            // The initiator sees one row per shop, with deposit balance and transaction count. Any
            // other shop sees only its own row, with its balance and the red packet total it
            // received.
            alliance!!.shops?.forEach {
                if (currentShop!!.sid == alliance!!.masterSid)
                    linkList.addSubLink(
                        Link<Any>(
                            "",
                            it.shopName,
                            "保证金余额：${it.earnestBalance.formatCurrency()} 成交笔数：${it.transactionCount}"
                        )
                    )
                else if (currentShop!!.sid == it.sid)
                    linkList.addSubLink(
                        Link<Any>(
                            "",
                            it.shopName,
                            "保证金余额：${it.earnestBalance.formatCurrency()} 收到红包：${it.rpAmount.formatCurrency()}"
                        )
                    )
            }
            linkList.addSection("活动推广")
            // The QR subtitle shows currentShop.qr when there is one, and a fixed image otherwise.
            // Tapping it asks for external storage write permission before anything is downloaded.
            linkList.addSubTitle(
                Link<Any>(
                    currentShop!!.qr ?: "https://static.example/qrcode-scan-2.png",
                    "活动推广二维码",
                    "点击保存至手机相册"
                ) {
                    PermissionHelper.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    PermissionHelper.requestPermission(this, "保存图片至手机相册需要写SD卡权限") {
                        // qr is read again inside the permission callback. When it is still null,
                        // a toast replaces the download.
                        val qr = currentShop!!.qr
                        if (qr == null) {
                            ToastUtils.showShort("二维码尚未生成")
                            return@requestPermission
                        }
                        // The downloaded bytes are decoded to a bitmap and saved as JPEG in the
                        // Pictures folder of external storage, named by saId, so later saves for
                        // the same alliance use the same name. A non-zero download code shows
                        // nothing.
                        ApiClient.download(qr) { code, rs ->
                            if (code == 0) {
                                val dest = File(Environment.getExternalStorageDirectory(), "Pictures")
                                if (!dest.exists()) {
                                    dest.mkdir()
                                }
                                val bmp = ImageUtils.bytes2Bitmap(rs)
                                if (ImageUtils.save(
                                        bmp,
                                        "${dest.absoluteFile}/${alliance!!.saId}.jpg",
                                        Bitmap.CompressFormat.JPEG
                                    )
                                ) {
                                    ToastUtils.showShort("保存成功")
                                } else {
                                    ToastUtils.showShort("保存失败")
                                }
                            }
                        }
                    }
                }
            )
            // The two share rows build the same URL, title and description. They differ only in
            // the last int passed to shareWebPage: 0 for this row and 1 for the moments row. A
            // null wxOpenId leaves origin empty, and the completion lambda does nothing.
            linkList.addLinkHigher(
                Link<Any>(
                    "https://static.example/icon64_wx_logo.png",
                    "发送给微信好友",
                    "点击发送"
                ) {
                    val url =
                        "https://www.share.example/activitys/shop_alliance.html?sid=${shopInfo.openSid}&id=${alliance!!.saId}&origin=${currentShop!!.wxOpenId ?: ""}"
                    // Title and description embed price through string interpolation, not
                    // formatCurrency, so it reads differently from the overview rows.
                    val shareTitle = "我报名了只要${alliance!!.price},${alliance!!.brief}${alliance!!.title}"
                    val description = "仅需${alliance!!.price}抢购${alliance!!.brief},${alliance!!.title}"
                    WeChatHelper.shareWebPage(
                        url,
                        shareTitle,
                        description,
                        alliance!!.cover.toHeadImg(),
                        0,
                        {}
                    )
                }
            )
            linkList.addLinkHigher(
                Link<Any>(
                    "https://static.example/icon_res_download_moments.png",
                    "发表到微信朋友圈",
                    "点击发表"
                ) {
                    val url =
                        "https://www.share.example/activitys/shop_alliance.html?sid=${shopInfo.openSid}&id=${alliance!!.saId}&origin=${currentShop!!.wxOpenId ?: ""}"
                    val shareTitle = "我报名了只要${alliance!!.price},${alliance!!.brief}${alliance!!.title}"
                    val description = "仅需${alliance!!.price}抢购${alliance!!.brief},${alliance!!.title}"
                    WeChatHelper.shareWebPage(
                        url,
                        shareTitle,
                        description,
                        alliance!!.cover.toHeadImg(),
                        1,
                        {}
                    )
                }
            )

        }

        // Same gift handling as the preparation screen, except that decoding uses
        // SaItemListReloadTypeToken, a save redraws with showRunningActivity, and removal links
        // carry a RemoveItemAndSaveListener.
        if (currentShop != null) {
            try {
                if (gifts.size == 0) {
                    gifts = CoderHelper.decode(currentShop!!.setting, SaItemListReloadTypeToken().type)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            linkList.addSection("本店赠送项管理")
            linkList.addLink(Link<Any>(R.mipmap.add_icon, "添加赠送项", "点击添加") {
                showAddGiftDialog(pickedUpItem = {
                    val srcList = gifts
                    srcList.add(it)
                    saveGifts(srcList) {
                        gifts = srcList
                        showRunningActivity()
                    }
                })
            })
            linkList.addSection()
            gifts.forEach {
                val link = Link<Any>(
                    R.drawable.ic_cancel_24dp,
                    it.commodity + it.frequency + "次",
                    it.value.formatCurrency(),
                    null
                )
                link.obj = RemoveItemAndSaveListener(
                    it,
                    this
                )
                linkList.addLink(link)
            }
        }
        linkList.addSection(" ")
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * This shop's gift items. In the create and draft forms they stay in memory until the save
     * button encodes them. On the detail and running screens, each add goes through saveGifts.
     * confirmAbandonActivity empties the list.
     */
    private var gifts: MutableList<ShopAlliance.SAItem> = mutableListOf()
    /**
     * A default instance that onCreate replaces with the active shop.
     */
    private var shopInfo: UserManager.Shop = UserManager.Shop()
    /**
     * Row builder shared by every stage. Each stage clears it before adding rows, then notifies
     * the adapter.
     */
    private val linkList = ListBuilder(this)

    /**
     * The ids match those added in onPrepareOptionsMenu. Ids 1 to 3 open the member, fund flow and
     * settlement screens, 4 asks to disable the plugin, and 5 asks to abandon the alliance. Other
     * ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            1 -> {
                // PickMemberActivity is started with its open extra set to false.
                startActivity(
                    Intent(this, PickMemberActivity::class.java).putExtra("open", false),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
            2 -> {
                startActivity(
                    Intent(this, FundFlowActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
            3 -> {
                startActivity(
                    Intent(this, SettleAccountActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
            4 -> {
                confirmDisablePlugin()
            }
            5 -> {
                confirmAbandonActivity()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }


    /**
     * Groups 0 and 1 are removed before the items are added again, so preparing the menu
     * repeatedly never duplicates them. Items 1 to 3 are added every time; items 4 and 5 depend on
     * the conditions below.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.removeGroup(0)
        menu?.removeGroup(1)
        menu?.add(0, 1, 0, "会员")
        menu?.add(0, 2, 1, "晓美代收款")
        menu?.add(0, 3, 2, "代收款结算")
        // The elvis binds before the comparison, so a missing alliance or saId counts as length 0.
        // For example, no alliance gives 0 < 5 and the disable item appears, while an 8-character
        // saId hides it.
        if (alliance?.saId?.length ?: 0 < 5) {
            menu?.add(1, 4, 3, "停用本插件")
        }
        // The abandon item is offered only to the initiator, as last computed by
        // showAllianceDetail.
        if (isInitiator) {
            menu?.add(1, 5, 4, "放弃活动")
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The check and reload run on every resume, so coming back from the account, shop edit or
     * payment screens redraws the current stage.
     */
    override fun onResume() {
        super.onResume()
        setupCheckThenLoadAlliance()
    }

    /**
     * The button colours are set after show(), on the buttons that getButton returns from the
     * shown dialog.
     */
    private fun confirmDisablePlugin() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("确定停用爆王卡功能么？")
        builder.setNegativeButton("取消", null)

        builder.setPositiveButton("停用") { _, _ ->
            verifyPluginAccess()
        }
        val dialog = builder.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(getColor2(R.color.warnColor))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    /**
     * Disables the plugin identified by this class's name through PluginManager. On success a
     * success dialog is shown and the screen is left afterwards; on failure the message is shown
     * in an alert.
     */
    private fun verifyPluginAccess() {
        val hud = KProgressHUD.create(this).show()
        PluginManager.disablePlugin(javaClass.name) { code, message ->
            hud.dismiss()
            if (code == 0) {
                DialogUtils.showSuccessThen(this) {
                    onBackPressed()
                }
            } else {
                DialogUtils.showAlert(this, message)
            }
        }
    }


    /**
     * Gate for all alliance screens: an 11-character phone number, a coordinate of at least 5
     * characters, non-empty city and district, and an album with all tip images. The same
     * conditions drive the rows of showSetupChecklist, so both places must change together.
     */
    private fun setupCheckThenLoadAlliance() {
        if (AccountPrefs.devicePhoneNumber.length == 11 && shopInfo.coordinate.length >= 5 && shopInfo.district != "" && shopInfo.city != "" && shopInfo.toAlbum().hasAllTipImages()) {
            button.visibility = View.GONE
            // A pending join goes straight to the draft form without contacting the server.
            if (pendingAlliance != null) {
                showDraftForm()
            } else {
                val pd = KProgressHUD(this)
                pd.show()
                // Fetches this shop's alliance by sid. A non-zero code leaves the screen; a code
                // of 0 with a non-object result keeps the current rows. Decoding errors are logged
                // with the raw response and shown as a toast.
                ApiClient.get("plugin/shop_alliance/shop", mapOf("sid" to shopInfo.sid.toString())) { code, _, rs ->
                    pd.dismiss()
                    if (code != 0) {
                        onBackPressed()
                    } else if (rs is JSONObject) {
                        try {
                            val alliance = CoderHelper.decode(rs.toString(), ShopAlliance::class.java)
                            bindAlliance(alliance)
                        } catch (e: Exception) {
                            Log.d("cashier", rs.toString())
                            LogUtils.d(rs.toString())
                            e.printStackTrace()
                            ToastUtils.showShort(e.message)
                        }
                    }
                }
            }
        } else {
            showSetupChecklist()
        }
    }

    /**
     * Lists each prerequisite with a done or pending icon. Pending rows open the screen that fixes
     * them, and the check runs again in onResume on return. The bottom button is hidden.
     */
    private fun showSetupChecklist() {
        LogUtils.d("setupCheck")
        linkList.clear()
        linkList.addSubTitle(
            Link<Any>(
                R.mipmap.alliance,
                "爆王卡拓客",
                "规则/流程/技巧"
            ) {
                startActivity(
                    Intent(
                        this@PluginShopAllianceActivity,
                        BrowserActivity::class.java
                    ).putExtra("url", "https://app.example/url/shop_alliance"),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
        )
        linkList.addSection("参与活动前的准备")
        if (AccountPrefs.devicePhoneNumber.length != 11) {
            linkList.addLinkHigher(
                Link<Any>(
                    R.mipmap.check_alt,
                    "账号安全",
                    "点击绑定手机号"
                ) {
                    startActivity(
                        Intent(this, AccountActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    )
                }
            )
        } else {
            linkList.addLinkHigher(
                Link<Any>(
                    R.mipmap.check,
                    "账号",
                    AccountPrefs.devicePhoneNumber,
                    null
                ))
        }
        if (shopInfo.coordinate.length >= 5 && shopInfo.district != "" && shopInfo.city != "") {
            linkList.addLinkHigher(
                Link<Any>(
                    R.mipmap.check,
                    "门店位置",
                    shopInfo.city + shopInfo.district,
                    null
                )
            )
        } else {
            linkList.addLinkHigher(
                Link<Any>(
                    R.mipmap.check_alt,
                    "门店信息",
                    "点击设置门店位置"
                ) {
                    startActivity(
                        Intent(this, ShopEditActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    )
                }
            )
        }
        if (!shopInfo.toAlbum().hasAllTipImages()) {
            linkList.addLinkHigher(
                Link<Any>(
                    R.mipmap.check_alt,
                    "门店画册",
                    "点击设置"
                ) {
                    startActivity(
                        Intent(this, ShopEditActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    )
                }
            )
        } else {
            linkList.addLinkHigher(
                Link<Any>(
                    R.mipmap.check,
                    "门店画册",
                    "已设置",
                    null
                ))
        }

        button.visibility = View.GONE
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * Form for starting a new alliance. It is drawn from this.alliance, the server object with an
     * empty saId, so alliance must be non-null. Edits to the deposit, the count and the gifts
     * change only memory until the save button is pressed.
     */
    private fun showCreateForm() {
        LogUtils.d("setupCreate")
        linkList.clear()
        linkList.addSubTitle(
            Link<Any>(
                R.mipmap.alliance,
                alliance!!.guide.create.title,
                alliance!!.guide.create.detail
            ) {
                startActivity(
                    Intent(
                        this@PluginShopAllianceActivity,
                        BrowserActivity::class.java
                    ).putExtra("url", alliance!!.guide.create.url),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
        )
        linkList.addSection("准备发起活动")
        // The bank row counts as done when bankNo, bankCode and trueName are all non-empty. The
        // bank name is looked up in ShopConfig.bankNames by code.
        if (shopInfo.bankNo != "" && shopInfo.bankCode != "" && shopInfo.trueName != "") {
            linkList.addLinkHigher(
                Link<Any>(
                    R.mipmap.check,
                    "收款银行账号",
                    ShopConfig.bankNames[shopInfo.bankCode]
                            + "/" + shopInfo.trueName.toTrueName(),
                    null
                ))
        } else {
            linkList.addLinkHigher(
                Link<Any>(
                    R.mipmap.check_alt,
                    "收款银行账号",
                    "点击设置"
                ) {
                    startActivity(
                        Intent(this, SettleAccountActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    )
                }
            )
        }

        linkList.addSection("活动概要")
        linkList.addLink(Link<Any>("", "活动地区", "${shopInfo.city}/${shopInfo.district}", null))
        linkList.addLink(Link<Any>("", "标题", alliance!!.title, null))
        linkList.addLink(Link<Any>("", "活动时长", "15天", null))
        linkList.addLink(Link<Any>("", "爆王卡售价", alliance!!.price.formatCurrency(), null))
        linkList.addLink(Link<Any>("", "转发奖励红包", alliance!!.rpAmount.formatCurrency(), null))
        linkList.addLink(Link<Any>("", "售出后有效期", "三个月", null))
        linkList.addLink(Link<Any>("", "每人限购", "1单", null))

        linkList.addSection("活动设置")
        linkList.addLinkHigher(
            Link<Any>(
                "",
                "保证金",
                "${alliance!!.earnestMoney.formatCurrency()}/店"
            ) {
                // The deposit must lie between 200 and 1000 inclusive. For example, 150 shows the
                // out-of-range toast, while 500 is stored and the form redrawn.
                DialogUtils.showDecimalInputDialog(this, "设置单店保证金", "200~1000 之间", "", alliance!!.earnestMoney.toString()) { num ->
                    if (num < 200 || num > 1000) {
                        ToastUtils.showShort("保证金数值越界")
                    } else {
                        alliance!!.earnestMoney = num
                        showCreateForm()
                    }
                }
            }
        )
        linkList.addLinkHigher(
            Link<Any>(
                "",
                "保证销售单数",
                "${alliance!!.earnestCount}单/店"
            ) {
                // The required count accepts 20 to 50 inclusive from a decimal dialog. The stored
                // value is truncated by toInt, so 25.7 becomes 25.
                DialogUtils.showDecimalInputDialog(this, "调整业绩要求", "20~50 之间", "", alliance!!.earnestCount.toString()) { num ->
                    if (num < 20 || num > 50) {
                        ToastUtils.showShort("业绩数值越界")
                    } else {
                        alliance!!.earnestCount = num.toInt()
                        showCreateForm()
                    }
                }
            }
        )

        linkList.addSection("本店赠送项")
        // Gifts added here stay local; they are sent as the encoded setting of the initiator's
        // entry when the form is saved.
        linkList.addLink(Link<Any>(R.mipmap.add_icon, "添加赠送项", "点击添加") {
            showAddGiftDialog(pickedUpItem = {
                gifts.add(it)
                showCreateForm()
            })
        })
        linkList.addSection()
        gifts.forEach {
            val link = Link<Any>(
                R.drawable.ic_cancel_24dp,
                it.commodity + it.frequency + "次",
                it.value.formatCurrency(),
                null
            )
            link.obj = RemoveSaItemListener(
                it,
                this
            )
            linkList.addLink(link)
        }
        linkList.addSection(" ")
        button.let {
            it.text = "保存并下一步"
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                // At least one gift is required. The alliance is then filled from shopInfo as
                // master, and its shops list is replaced by a single entry for this shop holding
                // the encoded gifts and the chosen deposit.
                if (gifts.size < 1) {
                    ToastUtils.showShort("至少要有一个赠送项目")
                    return@setOnClickListener
                }
                try {
                    val giftStr = CoderHelper.encode(gifts)
                    alliance!!.masterSid = shopInfo.sid
                    alliance!!.coordinate = shopInfo.coordinate
                    alliance!!.city = shopInfo.city
                    alliance!!.place = shopInfo.district
                    alliance!!.shops = mutableListOf(
                        ShopAlliance.ShopAllianceShop(
                            0,
                            "",
                            shopInfo.sid,
                            shopInfo.shopName,
                            giftStr,
                            alliance!!.earnestMoney,
                            alliance!!.earnestMoney,
                            "",
                            null,
                            null,
                            null,
                            0.0,
                            0
                        )
                    )
                    val progress = KProgressHUD(this)
                    progress.show()
                    val client = ApiClient2("plugin/shop_alliance")
                    // POST creates the alliance. On failure the server message is shown and the
                    // form stays as it is.
                    client.post(CoderHelper.encode(alliance!!)) { code, message, rs ->
                        progress.dismiss()
                        if (code == 0 && rs is JSONObject) {
                            // sa_id goes to both the alliance and the initiator's entry, which also
                            // takes its sas_id. With a non-empty saId, bindAlliance leaves the create form.
                            alliance!!.saId = rs.optString("sa_id")
                            alliance!!.shops!![0].saId = rs.optString("sa_id")
                            alliance!!.shops!![0].sasId = rs.optInt("sas_id")
                            bindAlliance(alliance!!)
                        } else {
                            ToastUtils.showShort(message)
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions thrown while building or encoding the request are only printed
                    // here; unlike the draft form, no toast is shown.
                    e.printStackTrace()
                }
            }
        }
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * Needs pendingAlliance: the overview and the deposit terms are those of the alliance being
     * joined.
     */
    private fun showDraftForm() {
        // Gifts chosen here stay in memory until the save button is pressed. The overview rows
        // repeat the detail screen's, without a guide header or progress.
        linkList.clear()
        linkList.addSection("活动概要")
        linkList.addLink(Link<Any>("", "活动地区", "${shopInfo.city}/${shopInfo.district}", null))
        linkList.addLink(Link<Any>("", "标题", pendingAlliance!!.title, null))
        linkList.addLink(Link<Any>("", "活动时长", "15天", null))
        linkList.addLink(Link<Any>("", "爆王卡售价", pendingAlliance!!.price.formatCurrency(), null))
        linkList.addLink(Link<Any>("", "转发奖励红包", pendingAlliance!!.rpAmount.formatCurrency(), null))
        linkList.addLink(Link<Any>("", "售出后有效期", "三个月", null))
        linkList.addLink(Link<Any>("", "每人限购", "1单", null))
        linkList.addLink(Link<Any>("", "保证金", "${pendingAlliance!!.earnestMoney.formatCurrency()}/店", null))
        linkList.addLink(Link<Any>("", "保证销售单数", "${pendingAlliance!!.earnestCount}单/店", null))
        linkList.addSection("本店赠送项")
        linkList.addLink(Link<Any>(R.mipmap.add_icon, "添加赠送项", "点击添加") {
            showAddGiftDialog(pickedUpItem = {
                gifts.add(it)
                showDraftForm()
            })
        })
        linkList.addSection()
        // Removal links carry a RemoveSaItemRefreshListener for each item.
        gifts.forEach {
            val link = Link<Any>(
                R.drawable.ic_cancel_24dp,
                it.commodity + it.frequency + "次",
                it.value.formatCurrency(),
                null
            )
            link.obj = RemoveSaItemRefreshListener(
                it,
                this
            )
            linkList.addLink(link)
        }
        linkList.addSection(" ")
        button.let {
            it.text = "保存并下一步"
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                if (gifts.size < 1) {
                    ToastUtils.showShort("至少要有一个赠送项目")
                    return@setOnClickListener
                }
                try {
                    val giftStr = CoderHelper.encode(gifts)
                    // The join entry takes the pending alliance's saId and deposit. It is posted
                    // on its own to the shop endpoint, not inside the alliance.
                    val shop = ShopAlliance.ShopAllianceShop(
                        0,
                        pendingAlliance!!.saId,
                        shopInfo.sid,
                        shopInfo.shopName,
                        giftStr,
                        pendingAlliance!!.earnestMoney,
                        pendingAlliance!!.earnestMoney,
                        "",
                        null,
                        null,
                        null,
                        0.0,
                        0
                    )
                    val progress = KProgressHUD(this)
                    progress.show()
                    val client = ApiClient2("plugin/shop_alliance/shop")
                    client.post(CoderHelper.encode(shop)) { code, message, rs ->
                        progress.dismiss()
                        if (code == 0 && rs is JSONObject) {
                            shop.sasId = rs.optInt("sas_id") // the id the gift saves send
                            // The entry is appended before the switch so that showAllianceDetail
                            // finds this shop as currentShop. pendingAlliance is cleared so that
                            // onResume stops showing the draft form.
                            pendingAlliance!!.shops!!.add(shop)
                            alliance = pendingAlliance
                            pendingAlliance = null
                            showAllianceDetail()
                        } else {
                            ToastUtils.showShort(message)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtils.showShort(e.message)
                }
            }
        }
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * Lists the alliances near the shop from alliance.around, each followed by its shops, and ends
     * with a row for creating a new one. alliance must be non-null for the guide header.
     */
    private fun showNearbyActivities() {
        linkList.clear()
        linkList.addSubTitle(
            Link<Any>(
                R.mipmap.alliance,
                alliance!!.guide.nearby.title,
                alliance!!.guide.nearby.detail,
                {
                    startActivity(
                        Intent(
                            this@PluginShopAllianceActivity,
                            BrowserActivity::class.java
                        ).putExtra("url", alliance!!.guide.nearby.url),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    )
                }
            )
        )
        // A null around counts as size 0 through the elvis and leads to the empty message. Only
        // the first alliance gets the heading; later ones get a blank section as a separator.
        if (alliance!!.around?.size ?: 0 > 0) {
            alliance!!.around!!.forEachIndexed { i, it ->
                linkList.addSection(if (i == 0) "附近可参与的活动" else " ")
                // The fourth argument of each alliance row is a LoadAroundTask built from that
                // nearby entry and this activity.
                linkList.addSubTitle(
                    Link<Any>(
                        it.post,
                        it.title,
                        "保证金${it.earnestMoney}元/保证${it.earnestCount}单",
                        LoadAroundTask(
                            it,
                            this
                        )
                    )
                )
                it.shops.forEach { shop ->
                    linkList.addLink(
                        Link<Any>(
                            R.mipmap.menu_shop,
                            shop.shopName,
                            shop.addr,
                            null
                        )
                    )
                }
            }
        } else {
            linkList.addSection(" ")
            linkList.addSection("方圆约5公里内，没有可参与的活动！")
        }

        linkList.addSection(" ")
        linkList.addLinkHigher(Link<Any>(R.drawable.ic_add_circle_black_24dp, "创建新活动", "点击创建") {
            // Creating an alliance requires UserManager.isActive. Otherwise the user is offered
            // the cloud storage purchase.
            if (UserManager.isActive) {
                showCreateForm()
            } else {
                DialogUtils.showConfirmDialog(this, "提示", "开启活动需要购买管店宝的云存储服务！是否前往购买？") { _, _ ->
                    startActivity(
                        Intent(
                            this@PluginShopAllianceActivity,
                            CloudStorageActivity::class.java
                        ),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    )
                }
            }
        })
        linkList.addSection(" ")
        recycler.adapter?.notifyDataSetChanged()
    }


    /**
     * Sends a DELETE with sa_id as a query parameter. On success alliance and gifts are cleared,
     * so the reload through setupCheckThenLoadAlliance stores the fresh server alliance and
     * decodes the gifts again. On failure the message is shown.
     */
    private fun confirmAbandonActivity() {
        DialogUtils.showConfirmDialog(this, "警告", "确定放弃当前所有准备成果，取消此活动吗？") { _, _ ->
            val progress = KProgressHUD(this)
            progress.show()
            val client = ApiClient2("plugin/shop_alliance")
            client.addQueryParam("sa_id", alliance!!.saId)
            client.delete { code, message, _ ->
                progress.dismiss()
                if (code == 0) {
                    alliance = null
                    gifts.clear()
                    DialogUtils.showSuccessThen(this) {
                        setupCheckThenLoadAlliance()
                    }
                } else {
                    ToastUtils.showShort(message)
                }
            }
        }
    }

    /**
     * Routes to a stage. The argument is stored only when no alliance is held, and routing reads
     * the argument while the screens read this.alliance. With a non-empty saId, a set beginAt
     * leads to the running view, otherwise to the preparation detail. With an empty saId, a
     * non-null around leads to the nearby list. Otherwise active users get the create form and
     * others the nearby list.
     */
    private fun bindAlliance(alliance: ShopAlliance) {
        if (this.alliance == null) {
            this.alliance = alliance
        }
        if (alliance.saId != "") {
            if (alliance.beginAt != null) {
                showRunningActivity()
            } else {
                showAllianceDetail()
            }
        } else {
            if (alliance.around != null) {
                showNearbyActivities()
            } else {
                if (UserManager.isActive) {
                    showCreateForm()
                } else {
                    showNearbyActivities()
                }
            }
        }
    }

    /**
     * Collects a name, a count (default 1) and a value in a three-field dialog. The positive
     * button is an AddItemClickListener given the three fields and pickedUpItem; each caller
     * passes a pickedUpItem that adds the item and redraws its own screen.
     */
    private fun showAddGiftDialog(
        pickedUpItem: (ShopAlliance.SAItem) -> Unit
    ) {

        val view = LayoutInflater.from(this).inflate(R.layout.alert_3_edit_text, null)
        view.findViewById<TextInputLayout>(R.id.alert_edit_1_layout).hint = "填写名称"
        view.findViewById<TextInputLayout>(R.id.alert_edit_2_layout).hint = "填写数量"
        view.findViewById<TextInputLayout>(R.id.alert_edit_3_layout).hint = "填写价值"
        val name = view.findViewById<EditText>(R.id.alert_edit_1_input)
        val count = view.findViewById<EditText>(R.id.alert_edit_2_input)
        val price = view.findViewById<EditText>(R.id.alert_edit_3_input)
        name.inputType = InputType.TYPE_CLASS_TEXT
        count.inputType = InputType.TYPE_CLASS_NUMBER
        price.inputType = InputType.TYPE_CLASS_NUMBER
        count.setText("1", TextView.BufferType.EDITABLE)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("添加赠送项")
        builder.setView(view)
        builder.setPositiveButton("确定", AddItemClickListener(name, count, price, pickedUpItem))
        builder.setNegativeButton("取消", null)
        val dialog = builder.create()
        // When shown, the dialog focuses the name field, selects its text and requests the
        // keyboard. If showSoftInput returns false, the request is retried once after 200 ms.
        dialog.setOnShowListener {
            name.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            name.setSelection(0, name.text.length)
            if (!imm.showSoftInput(name, 0)) Handler().postDelayed(
                {
                    imm.showSoftInput(name, 0)
                }, 200
            )
        }
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }


    // Accessors for the listener and task classes of this package, which reach the private state.
    companion object {
        /**
         * Returns the live list typed as List. setGifts, by contrast, stores a mutable copy of
         * what it receives.
         */
        internal fun getGifts(a: PluginShopAllianceActivity): List<ShopAlliance.SAItem> = a.gifts
        internal fun setGifts(a: PluginShopAllianceActivity, list: List<ShopAlliance.SAItem>) { a.gifts = list.toMutableList() }
        internal fun callSaveGifts(a: PluginShopAllianceActivity, list: List<ShopAlliance.SAItem>, onSaved: () -> Unit) = a.saveGifts(list, onSaved)
        internal fun getAlliance(a: PluginShopAllianceActivity) = a.alliance
        /**
         * Goes through bindAlliance, so it does not replace an alliance that is already held.
         */
        internal fun updateAlliance(a: PluginShopAllianceActivity, alliance: ShopAlliance) = a.bindAlliance(alliance)
        internal fun setPendingAlliance(a: PluginShopAllianceActivity, alliance: ShopAlliance) { a.pendingAlliance = alliance }
        internal fun callShowDraftForm(a: PluginShopAllianceActivity) = a.showDraftForm()
        internal fun callShowCreateForm(a: PluginShopAllianceActivity) = a.showCreateForm()
        internal fun callShowRunningActivity(a: PluginShopAllianceActivity) = a.showRunningActivity()
        /**
         * The preparation progress screen is drawn by showAllianceDetail.
         */
        internal fun callShowPreparationProgress(a: PluginShopAllianceActivity) = a.showAllianceDetail()
    }

    /**
     * Returns without sending anything when there is no currentShop, since the request is keyed by
     * its sasId. Otherwise it sends sas_id and the encoded list with PUT to the shop endpoint, and
     * the response goes to a HudDismissCallback built from the HUD and onSaved. Callers update
     * gifts and redraw inside onSaved.
     */
    private fun saveGifts(
        newGifts: List<ShopAlliance.SAItem>,
        onSaved: () -> Unit
    ) {
        currentShop ?: return
        try {
            val progressHud = KProgressHUD(this)
            progressHud.show()
            val sendData = JSONObject()
            sendData.put("sas_id", currentShop!!.sasId)
            sendData.put("setting", CoderHelper.encode(newGifts))
            val client = ApiClient2("plugin/shop_alliance/shop")
            client.put(sendData.toString(), HudDismissCallback(progressHud, onSaved))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
