/*
 * Shows a paid cloud-storage plan screen for the active shop and starts a WeChat payment for the
 * chosen package and coupon. onCreate shows a list holding only a header, then loadTradeInfo
 * fetches the "trade" data, and buildItems turns it into a flat list of Item rows that the inner
 * adapter draws according to ItemType. The activity's pid and cid fields hold the current package
 * and coupon choices: buildItems sets them first, tapping a package row changes pid, and
 * recalcTotal reads both to write the price onto the bottom button. payWithWeChat posts the same
 * two ids to "trade/wx", passes the reply to WeChatHelper.pay, and after a successful payment
 * syncs the shop and leaves the screen.
 */
package com.dortabex.cashier.app.shop.activity

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.adapter.MessageViewHolder
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.forEachJson
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.toMoneyString
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import com.dortabex.cashier.utils.WeChatHelper
import org.json.JSONObject
import java.math.BigDecimal

/**
 * 商家云存储多功能收费页面
 */
class CloudStorageActivity : BaseActivity() {
    /** Item类型枚举 */
    enum class ItemType(val value: Int) {
        /** 头部 调用[buildItems]时，会创建固定Header，参见[buildItems] */
        Header(0),
        /** 分割线 */
        Divide(1),
        /** 权益信息 */
        Info(2),
        /** 套餐 */
        Pkg(3),
        /** 优惠券 */
        Coupon(4),
        /** 按钮，暂时用不到 */
        Button(5)
    }

    /** Item类型结构体，表示每个项目的信息 */
    data class Item(
        val type: ItemType,
        val id: Int,
        val title: String,
        val desc: String,
        val attr: Double
    )

    /** 所选套餐id */
    private var pid = 0
    /** 所选优惠券id */
    private var cid = 0
    /** 判断是否满足业务需求 */
    private val canManage = WeChatHelper.isWXAppInstalled

    /** 如果已经开通收费功能，则为true */
    private var isVip = ShopRepository.isActive
    /** 要显示的项目数组 */
    private val items: MutableList<Item> = mutableListOf()

    /** 数据 */
    private val adapter = object : RecyclerView.Adapter<MessageViewHolder>() {
        /** 总价格 */
        private var total = BigDecimal(560)

        /**
         * 填充数据
         */
        override fun onBindViewHolder(vh: MessageViewHolder, position: Int) {
            // The row is read from items by position on every bind, so items must only change
            // together with a notify call; buildItems and the package click handler both end with
            // notifyDataSetChanged.
            val item = items[position]
            // Branches on the holder's view type, which getItemViewType took from this same item,
            // so each branch looks up ids from the layout that onCreateViewHolder inflated for
            // that type; Button rows bind nothing.
            when (vh.itemViewType) {
                ItemType.Header.value -> {
                    val iconView = vh.itemView.findViewById<ImageView>(R.id.cell_sub2_icon)
                    iconView.setImageResource(R.mipmap.upgrade)
                    iconView.imageTintList = getColorStateList(ThemeManager.primaryColor)

                    val titleView = vh.itemView.findViewById<TextView>(R.id.cell_sub2_title)
                    titleView.text = item.title

                    val detailView = vh.itemView.findViewById<TextView>(R.id.cell_sub2_detail)
                    detailView.text = item.desc

                    val swipeView = vh.itemView.findViewById<View>(R.id.cell_sub2_swipe)
                    swipeView.visibility = View.GONE

                    vh.itemView.isClickable = false
                }
                ItemType.Divide.value -> {
                    val textView = vh.itemView.findViewById<TextView>(R.id.section_invoicing_text)
                    textView.text = item.title
                }
                ItemType.Info.value -> {
                    val titleView = vh.itemView.findViewById<TextView>(R.id.cell_link_title)
                    val detailView = vh.itemView.findViewById<TextView>(R.id.cell_link_detail)
                    val imageView2 = vh.itemView.findViewById<ImageView>(R.id.cell_link_link_icon)

                    // 是否开通会员，以显示不同图标
                    val imageView1 = vh.itemView.findViewById<ImageView>(R.id.cell_link_icon)
                    // isVip starts from ShopRepository.isActive and is replaced by the server's
                    // is_vip in buildItems, so every benefit row shows the same ok or close icon.
                    if (isVip)
                        imageView1.setImageResource(R.mipmap.ok)
                    else
                        imageView1.setImageResource(R.mipmap.close)

                    titleView.text = item.title
                    titleView.paint.isFakeBoldText = true
                    detailView.text = item.desc
                    detailView.textSize = 16F
                    detailView.paint.isFakeBoldText = true

                    // The trailing link icon is made invisible and sized 30 px by 0, so it still
                    // keeps a narrow gap at the right edge without drawing an arrow.
                    imageView2.visibility = View.INVISIBLE
                    imageView2.layoutParams.width = 30
                    imageView2.layoutParams.height = 0

                    // The detail color follows the same isVip flag as the icon: okColor when
                    // active, warnColor otherwise.
                    detailView.setTextColor(
                        getColorStateList(
                            if (isVip)
                                R.color.okColor
                            else
                                R.color.warnColor
                        )
                    )

                    vh.itemView.isClickable = false
                }
                ItemType.Pkg.value -> {
                    val titleView = vh.itemView.findViewById<TextView>(R.id.cell_link_title)
                    val detailView = vh.itemView.findViewById<TextView>(R.id.cell_link_detail)
                    val imageView1 = vh.itemView.findViewById<ImageView>(R.id.cell_link_icon)
                    val imageView2 = vh.itemView.findViewById<ImageView>(R.id.cell_link_link_icon)

                    // 显示选中标记
                    imageView1.setImageResource(
                        if (item.id == pid)
                            R.mipmap.check
                        else
                            R.mipmap.check_alt
                    )
                    imageView1.imageTintList = getColorStateList(ThemeManager.primaryColor)

                    titleView.text = item.title
                    titleView.paint.isFakeBoldText = true
                    detailView.text = item.desc
                    detailView.textSize = 17F
                    detailView.paint.isFakeBoldText = true

                    // The package whose id equals pid gets primary-colored text and a lightColor
                    // background, and every other package gets muted text on white, so when
                    // package ids are distinct exactly one row is highlighted.
                    detailView.setTextColor(
                        getColorStateList(
                            if (item.id == pid)
                                ThemeManager.primaryColor
                            else
                                R.color.muted
                        )
                    )

                    imageView2.visibility = View.INVISIBLE
                    imageView2.layoutParams.width = 30
                    imageView2.layoutParams.height = 0
                    vh.itemView.backgroundTintList =
                        getColorStateList(if (item.id == pid) ThemeManager.lightColor else R.color.white)

                    // 点击时选中该套餐并重新计算总价
                    vh.itemView.setOnClickListener {
                        // A tap changes only pid and leaves cid as it is, so the new total
                        // combines the new package with the current coupon; for example, a 299
                        // package with an 8.5 coupon makes recalcTotal write 254.15.
                        pid = item.id
                        recalcTotal()
                        // Rebinds every row, not just the two that changed, which moves the check
                        // mark and the highlight to the tapped row.
                        notifyDataSetChanged()
                    }
                }
                // Coupon rows are drawn like package rows but get no click handler, so cid stays
                // at the value buildItems left, which is the id of the last coupon in the array.
                ItemType.Coupon.value -> {
                    val titleView = vh.itemView.findViewById<TextView>(R.id.cell_link_title)
                    val detailView = vh.itemView.findViewById<TextView>(R.id.cell_link_detail)
                    val imageView1 = vh.itemView.findViewById<ImageView>(R.id.cell_link_icon)
                    val imageView2 = vh.itemView.findViewById<ImageView>(R.id.cell_link_link_icon)

                    imageView1.setImageResource(
                        if (item.id == cid)
                            R.mipmap.check
                        else
                            R.mipmap.check_alt
                    )
                    imageView1.imageTintList = getColorStateList(ThemeManager.primaryColor)

                    titleView.text = item.title
                    titleView.paint.isFakeBoldText = true
                    detailView.text = item.desc

                    detailView.textSize = 17F
                    detailView.paint.isFakeBoldText = true
                    detailView.setTextColor(
                        getColorStateList(
                            if (item.id == cid)
                                ThemeManager.primaryColor
                            else
                                R.color.muted
                        )
                    )

                    imageView2.visibility = View.INVISIBLE
                    imageView2.layoutParams.width = 30
                    imageView2.layoutParams.height = 0

                    // Turning clickable off matters because holders of the cell_link layout are
                    // reused across row types, so a view that last showed a package row may still
                    // carry that row's click listener.
                    vh.itemView.isClickable = false
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /** 返回条目类型 */
        override fun getItemViewType(position: Int): Int {
            // Returns the enum's int value, which onCreateViewHolder and onBindViewHolder compare
            // against the ItemType values.
            return items[position].type.value
        }

        /** 从xml创建条目容器 */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            // cell_link is the default, so Pkg and Coupon, which have no case in this when, use
            // the same layout as Info rows; that is why their bind branches look up cell_link ids.
            var layoutId = R.layout.cell_link
            when (viewType) {
                ItemType.Header.value -> layoutId = R.layout.cell_sub_title2
                ItemType.Divide.value -> layoutId = R.layout.section_invoicing
                ItemType.Info.value -> layoutId = R.layout.cell_link
                ItemType.Button.value -> layoutId = R.layout.row_btn
            }
            return MessageViewHolder(
                layoutInflater.inflate(layoutId, parent, false)
            )
        }

        /**
         * 计算物品总价格
         */
        fun recalcTotal() {
            // 统计出选中项目价格
            var _pid = 0.0
            // Starts at 10.0 tenths, which is full price, so with no matching coupon 560 × 10 / 10
            // leaves the price at 560.00; _pid starts at 0.0, so if pid matches no package the
            // total is 0.00.
            var _cid = 10.0
            // Scans the whole list and keeps the attr of the Pkg whose id equals pid and of the
            // Coupon whose id equals cid; if two rows share an id, the later one wins.
            items.forEach { item ->
                if (item.type == ItemType.Pkg) {
                    if (item.id == pid)
                        _pid = item.attr
                }
                if (item.type == ItemType.Coupon) {
                    if (item.id == cid)
                        _cid = item.attr
                }
            }

            // The price is multiplied by the coupon's discount in tenths and divided by ten, then
            // rounded up to two decimals. For example, 560 × 8.5 / 10 gives 476.00.
            // BigDecimal.valueOf uses the decimal form of each double, so 99.9 × 8.8 / 10 gives
            // 87.912 and rounds up to 87.92.
            total = BigDecimal.valueOf(_pid).multiply(BigDecimal.valueOf(_cid)).divide(BigDecimal.TEN, 2, BigDecimal.ROUND_CEILING)
            // Writes the total straight onto the activity's bottom button, so setContentView must
            // already have run; the button shows a total only after the first call here.
            val btn = findViewById<Button>(ViewIds.button)
            btn.text = total.toMoneyString()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_button)

        // Called after setContentView because its callback goes through buildItems and
        // recalcTotal, which need the button to exist.
        loadTradeInfo()
        title = "云存储"

        val shopName = ShopRepository.activeShop?.shopName ?: ""

        // Gives the list a first row with the shop name before the server replies; buildItems
        // clears it and adds a header carrying the server's tip instead.
        items.add(Item(ItemType.Header, 0, shopName, "", 0.0))

        findViewById<RecyclerView>(ViewIds.recycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recycler).adapter = adapter

        var icon = getDrawable(R.mipmap.wepay)
        // Only a BitmapDrawable can be rescaled this way; its bitmap becomes a 22 dp square
        // converted to pixels for the screen density, while any other drawable keeps its own size.
        if (icon != null && icon is BitmapDrawable) {
            val resizeIcon = SizeUtils.dp2px(22F)
            val resized = Bitmap.createScaledBitmap(icon.bitmap, resizeIcon, resizeIcon, true)
            icon = BitmapDrawable(resources, resized)
        }

        // The WeChat icon is tinted white so it stands out on the colored button.
        icon?.setTintList(getColorStateList(R.color.white))
        icon?.setBounds(Rect(300, 0, 0, 0))

        // Puts the icon at the start, left of the button text.
        findViewById<Button>(ViewIds.button).setCompoundDrawablesWithIntrinsicBounds(
            icon,
            null,
            null,
            null
        )

        // The button gets a click handler only when canManage, the WeChat-installed check, is
        // true; otherwise it takes the theme background color and tapping it does nothing.
        if (canManage) {
            findViewById<Button>(ViewIds.button).backgroundTintList = getColorStateList(
                ThemeManager.primaryColor
            )
            findViewById<Button>(ViewIds.button).setOnClickListener { payWithWeChat() }
        } else {
            findViewById<Button>(ViewIds.button).backgroundTintList = getColorStateList(
                ThemeManager.backgroundColor
            )
        }
    }

    /**
     * 从服务器获取套餐信息
     */
    private fun loadTradeInfo() {
        val hud = KProgressHUD(this)
        hud.show()

        ApiClient.get(
            "trade",
            mapOf("sid" to ShopRepository.activeShop?.sid.toString())
        ) { code, info, data ->
            hud.dismiss()
            // A nonzero code shows the server's message and leaves the list as it was; a success
            // whose data is not a JSONObject is dropped without any message.
            if (code != 0) {
                ToastUtils.showShort(info)
            } else if (data is JSONObject) {
                buildItems(data)
            }
        }
    }

    /**
     * 微信支付
     */
    private fun payWithWeChat() {
        val shop = ShopRepository.activeShop
        val post = JSONObject().also {
            // Sends pid and cid as they currently stand, so the order matches what the list shows
            // as selected; sid falls back to 0 when there is no active shop.
            it.put("sid", shop?.sid ?: 0)
            it.put("pid", pid)
            it.put("cid", cid)
        }
        val hud = KProgressHUD(this)
        hud.show()

        // The HUD stays up across the whole chain of server order, WeChat payment and shop sync,
        // and each failure branch dismisses it before showing its toast.
        ApiClient.post("trade/wx", post) { code, info, data ->
            if (code == 0) {
                if (data is JSONObject)
                    WeChatHelper.pay(data) {
                        if (it) {
                            // After a successful payment the shop is refreshed from the server,
                            // the isNeedSync flag is stored in preferences, and a success dialog
                            // leads back via onBackPressed, whatever code the sync callback
                            // receives.
                            ShopRepository.activeShop!!.syncFromServer { code, info, data ->
                                hud.dismiss()
                                CApp.preferences.edit().putBoolean("isNeedSync", true).apply()
                                DialogUtils.showSuccessThen(this) {
                                    // 返回页面
                                    onBackPressed()
                                }
                            }
                        } else {
                            hud.dismiss()
                            ToastUtils.showShort("支付失败")
                        }
                    }
                else {
                    hud.dismiss()
                    ToastUtils.showShort("数据格式错误")
                }
            } else {
                hud.dismiss()
                ToastUtils.showShort(info)
            }
        }
    }

    /**
     * 根据服务器返回的json数据生成显示条目
     * @param json 从服务器返回的json数据
     */
    private fun buildItems(json: JSONObject) {
        // Clears first, so each call replaces all rows instead of adding to them.
        items.clear()
        // optBoolean gives false when is_vip is missing.
        isVip = json.optBoolean("is_vip")

        val shopName = ShopRepository.activeShop?.shopName ?: ""
        val tip = json.optString("tip")

        items.add(
            Item(
                ItemType.Header,
                0,
                shopName,
                tip,
                0.0
            )
        )

        items.add(
            Item(
                ItemType.Divide,
                0,
                "特权状态：",
                "",
                0.0
            )
        )

        val supports = json.optJSONArray("supports")
        // Each support entry that is a JSONObject becomes one Info row; its id and attr are always
        // 0 and are not used for these rows.
        supports.forEachJson {
            if (it is JSONObject)
                items.add(
                    Item(
                        ItemType.Info,
                        0,
                        it.optString("title"),
                        it.optString("desc"),
                        0.0
                    )
                )
        }

        items.add(
            Item(
                ItemType.Divide,
                0,
                "可选套餐：",
                "",
                0.0
            )
        )

        val packages = json.optJSONArray("packages")
        packages.forEachJson {
            if (it is JSONObject) {
                // pid is overwritten for each package, so after the loop the last package in the
                // array is the selected one; with an empty array pid keeps its earlier value.
                pid = it.optInt("pid")
                items.add(
                    Item(
                        ItemType.Pkg,
                        it.optInt("pid"),
                        it.optString("title"),
                        it.optString("desc"),
                        it.optDouble("price")
                    )
                )
            }
        }

        // The coupon divider and rows are added only when the coupons array exists and has at
        // least one element.
        if (json.has("coupons") && (json.optJSONArray("coupons")?.length() ?: 0) > 0) {
            items.add(
                Item(
                    ItemType.Divide,
                    0,
                    "优惠券：",
                    "",
                    0.0
                )
            )

            val coupons = json.optJSONArray("coupons")
            coupons.forEachJson {
                if (it is JSONObject) {
                    // Like pid, cid ends up as the last coupon's id; when no coupons come back,
                    // cid keeps its earlier value, recalcTotal finds no Coupon row and uses 10.0,
                    // which is full price.
                    cid = it.optInt("cid")
                    items.add(
                        Item(
                            ItemType.Coupon,
                            it.optInt("cid"),
                            it.optString("title"),
                            it.optString("desc"),
                            it.optDouble("discount")
                        )
                    )
                }
            }
        }

        // A divider with an empty title closes the list after the last section.
        items.add(
            Item(
                ItemType.Divide,
                0,
                "",
                "",
                0.0
            )
        )

        // The total is computed before the notify call, so the button text and the highlighted
        // rows both reflect the chosen pid and cid at once.
        adapter.recalcTotal()
        adapter.notifyDataSetChanged()
    }
}
