/*
 * Shows the goods that the current prepaid card covers and lets the member pick some of them, or
 * recharge the card, before handing the shared bill to the next screen. State is shared through
 * ShopManager.bill and ShopMenu.currentDebitCard. onCreate sends the user to boot when either one
 * is null, so the later `!!` reads depend on both having been set first. The adapter switches
 * between the card's project items and surcharge goods according to the selected tab. Tapping a
 * row adds or removes a BuyItem in bill.items. The next-step button opens DiscountActivity, and
 * both recharge paths replace the bill items with one recharge item and open SettlementActivity.
 */
package com.dortabex.cashier.app.cashier.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import app.buy.bill.BuyItem
import app.bluetooth.printer.MemberCardRenderer
import app.cashier.core.feature.common.holder.SectionViewHolder
import app.shop.menu.state.PrepaidCard
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.CardRecordActivity
import com.dortabex.cashier.app.manage.activity.DebitCardActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.MemberCardSync as MemberCardData
import com.fenbenor.data.ShopRepository as ShopManager
import com.fenbenor.extension.colorOf
import com.fenbenor.extension.colorStateListOf
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal
import org.json.JSONObject
import me.yokeyword.indexablerv.IndexableAdapter
import me.yokeyword.indexablerv.IndexableEntity
import me.yokeyword.indexablerv.IndexableLayout

/**
 * 用于显示某种储值卡下的项目
 * 以及卡片的“充值”功能
 */
class DebitCardBuyActivity : BaseActivity() {
	/**
	 * Read once when the activity is built. Later reads of ShopMenu.currentDebitCard elsewhere in
	 * this class can differ from this field.
	 */
	private val menu = ShopMenu.currentDebitCard

	private val tabListener = object : TabLayout.OnTabSelectedListener {
		override fun onTabSelected(tab: TabLayout.Tab?) {
			// Each tab change swaps the list in the adapter between project items and surcharge
			// goods.
			adapter.refreshByTab()
		}

		override fun onTabReselected(tab: TabLayout.Tab?) {
		}

		override fun onTabUnselected(tab: TabLayout.Tab?) {
		}
	}

	//下一步：进入折扣页面
	private val buyClickListener = View.OnClickListener {
		// Safe to unwrap only because onCreate returns to boot when the bill is null.
		val bill = ShopManager.bill!!
		if (bill.items.isNotEmpty()) {
			// Marks the bill as a project purchase before the discount screen receives it.
			ShopManager.bill!!.shopCate = ShopCate.Project
			it.context.startActivity(
					Intent(it.context, DiscountActivity::class.java),
					ActivityOptions.makeSceneTransitionAnimation(ActivityUtils.getTopActivity(), findViewById(R.id.debit_card_buy_mv), "member").toBundle()
			)
		} else {
			ToastUtils.showShort("请先选择购买项！")
		}
	}

	private fun showDeleteDialog() {
		val dialog = AlertDialog
				.Builder(this)
				.setTitle("警告")
				.setMessage("删除后，此卡片上的【结余】和【消费记录】也会一并删除，无法恢复！确定删除么？")
				.setNegativeButton("以后再说", null)
				.setPositiveButton("确定并删除") { _, _ -> deleteCard() }
				.show()
		// getButton is called after show() because the dialog's buttons only exist once the dialog
		// has been created.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorOf(R.color.warnColor))
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorOf(R.color.muted))
	}

	private fun recharge() {
		// The card shown on this screen is held in the bill's promotion field. A null promotion
		// goes to the plain amount dialog.
		val member = ShopManager.bill?.promotion
		//返额卡进入带增送金额的充值对话框
		if (member?.sellTypeId == ShopCate.CashBackCard.raw) {
			showRechargeDialog()
		} else {
			//其他卡片进行金额充值
			DialogUtils.showDecimalInputDialog(
					this,
					"充值金额",
					"名称：${member?.cardName}\n余额：${member?.moneyBalance?.toMoneyString()}",
					"填写充值金额",
					""
			) {
				// Only a positive amount goes on to settlement. Zero or a negative amount does
				// nothing.
				if (it > 0) {
					// integral keeps the amount cut down to an Int, while the item price keeps the
					// exact decimal. For example, 150.75 gives an integral of 150 and a price of
					// 150.75.
					ShopManager.bill?.integral = it.toInt()
					ShopManager.bill?.shopCate = ShopCate.CardRecharge
					ShopManager.bill?.apply {
						// Replaces any goods the user had picked with a list holding only this
						// recharge item.
						items = mutableListOf(
								BuyItem(
										ShopManager.activeShop!!.sid,
										this.promotion!!.mpid,
										this.promotion!!.cardName,
										1,
										4,
										BigDecimal.valueOf(it),
										1,
										BigDecimal.TEN,
										0,
										0
								)
						)
					}
					this.startActivity(
							Intent(this, SettlementActivity::class.java),
							ActivityOptions.makeSceneTransitionAnimation(
									ActivityUtils.getTopActivity(),
									findViewById(R.id.debit_card_buy_mv),
									"member"
							).toBundle()
					)
				}
			}
		}
	}

	private fun initViews() {
		val model = ShopManager.bill
		title = model?.promotion?.cardName
		this.intent.putExtra("title", "划储值卡消费")

		MemberCardRenderer.bindMemberInfo(
				findViewById<CardView>(R.id.debit_card_buy_mv), ShopManager.bill!!.user!!)

		MemberCardRenderer.bindMemberCard(
				findViewById<CardView>(R.id.debit_card_buy_mv), ShopManager.bill!!)

		//特权卡不显示充值按钮
		if (menu?.cate != ShopCate.PrerogativeCard) {
			findViewById<Button>(R.id.card_member_recharge).apply {
				visibility = View.VISIBLE
				setOnClickListener {
					recharge()
				}
			}
		}

		// Without an enabled model, the tab strip is shrunk to zero size rather than removed, and
		// no tab listener is attached.
		if (ShopMenu.hasEnabledModel()) {
			findViewById<TabLayout>(R.id.debit_card_buy_tab).addOnTabSelectedListener(tabListener)
		} else {
			findViewById<TabLayout>(R.id.debit_card_buy_tab).apply {
				this.layoutParams.height = 0
			}
			findViewById<TabLayout>(R.id.debit_card_buy_tab).apply {
				this.layoutParams.width = 0
			}
		}

		// Fills the adapter before it is attached to the list below.
		adapter.refreshByTab()

		//初始化商品列表
		findViewById<IndexableLayout>(R.id.debit_card_buy_list).setLayoutManager(
				LinearLayoutManager(this))
		findViewById<IndexableLayout>(R.id.debit_card_buy_list).setAdapter(adapter)

		//初始化样式
		findViewById<IndexableLayout>(R.id.debit_card_buy_list).setOverlayStyle_MaterialDesign(
				colorOf(ThemeManager.getPrimaryColor())
		)

		findViewById<Button>(R.id.debit_card_buy_btn).apply {
			text = "下一步"
			backgroundTintList = colorStateListOf(ThemeManager.getLightColor())
		}
		findViewById<Button>(R.id.debit_card_buy_btn).setOnClickListener(buyClickListener)
	}

	/**
	 * 初始化Activity
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_debit_card_buy)

		if (ShopManager.bill != null && ShopMenu.currentDebitCard != null) {
			initViews()
		} else {
			this.navigateToBoot()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menu?.add(0, 1, 0, "消费记录")
		menu?.add(0, 2, 1, "修改")
		// The delete entry is only added when the active shop's role is 1, and it goes in menu
		// group 1.
		if (ShopManager.activeShop!!.role == 1) {
			menu?.add(1, 3, 2, "删除")
		}
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		return when {
			// These ids match the ones given to the entries in onCreateOptionsMenu.
			item?.itemId == 1 -> {
				// Sets the card as ShopManager's current pocket and then opens CardRecordActivity.
				this.showUnsavedDialog(ShopManager.bill!!.promotion!!)
				true
			}
			item?.itemId == 2 -> {
				this.startActivity(
						Intent(this, DebitCardActivity::class.java),
						ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
				)
				true
			}
			item?.itemId == 3 -> {
				this.showDeleteDialog()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Binds the card and the list again so that coming back from a screen opened here shows the
	 * bill's current state. This also runs once right after onCreate.
	 */
	override fun onResume() {
		super.onResume()
		MemberCardRenderer.bindMemberCard(
				findViewById<CardView>(R.id.debit_card_buy_mv), ShopManager.bill!!)
		adapter.refreshByTab()
	}

	private fun showUnsavedDialog(card: MemberCardData.MemberCard) {
		ShopManager.setCurrentPocket(card)
		this.startActivity(
				Intent(this, CardRecordActivity::class.java),
				ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
		)
	}

	private fun deleteCard() {
		val hud = KProgressHUD(this)
		hud.show()
		// The id sent to the server is read from ShopManager.currentPocket(), not from
		// bill.promotion.
		ApiClient.patch(
				"member_pocket",
				JSONObject(mapOf(
						"mpid" to ShopManager.currentPocket()!!.mpid.toString()
				)),
				{ code, info, _ ->
					hud.dismiss()
					if (code == 0) {
						// The local row is only deleted after the server returns code 0. Any other
						// code shows the server's info text and leaves local data as it was.
						CApp.db.memberCardDao().delete(ShopManager.currentPocket()!!)
						DialogUtils.showSuccessThen(this) {
							// After the user confirms the success message, the screen closes.
							onBackPressed()
						}
					} else {
						DialogUtils.showAlert(this, info)
					}
				}
		)
	}

	/**
	 * 返额卡充值专用
	 */
	private fun showRechargeDialog() {
		val view = LayoutInflater.from(this).inflate(R.layout.alert_debit_card_recharge, null)
		val input = view.findViewById<TextInputEditText>(R.id.alert_debit_card_recharge_input)
		val cashBackEdit = view.findViewById<TextInputEditText>(R.id.alert_debit_card_cash_back_input)

		view.findViewById<TextInputLayout>(R.id.alert_debit_card_recharge_layout).hint = "输入充值金额"
		view.findViewById<TextInputLayout>(R.id.alert_debit_card_cash_back_layout).hint = "输入增送金额"

		val dialog = android.support.v7.app.AlertDialog.Builder(this)
		dialog.setTitle("返额储值卡充值")
		dialog.setMessage("当前余额：${ShopManager.bill!!.promotion!!.moneyBalance!!.toMoneyString()}")
		dialog.setView(view)
		// Does nothing unless the recharge field has text.
		dialog.setPositiveButton("确定") { _, _ ->
			if (input.text != null && input.text!!.isNotEmpty()) {
				//如果填写后点击确定
				ShopManager.bill!!.integral = input.text!!.toString().toDouble().toInt()
				// An empty or non-numeric bonus becomes zero. For example, "" makes
				// toBigDecimalOrNull return null, which falls back to BigDecimal.ZERO.
				ShopManager.bill!!.cashBack =
						(cashBackEdit.text?.toString() ?: "0").toBigDecimalOrNull() ?: BigDecimal.ZERO
				ShopManager.bill!!.apply {
					val member = ShopManager.bill!!.promotion!!
					val rechargeText = input.text!!.toString()
					// Clears the picked goods so that the recharge item is the only item on the
					// bill.
					this.items.clear()
					this.shopCate = ShopCate.CardRecharge
					this.integral = input.text!!.toString().toDouble().toInt()
					this.cashBack =
							(cashBackEdit.text?.toString() ?: "0").toBigDecimalOrNull() ?: BigDecimal.ZERO
					// deposit keeps the exact typed amount, unlike the truncated integral.
					this.deposit = BigDecimal(rechargeText)
					this.shopCate = ShopCate.CardRecharge

					this.items.add(
							BuyItem(
									ShopManager.activeShop!!.sid,
									member.mpid,
									member.cardName,
									1,
									4,
									BigDecimal(rechargeText),
									1,
									BigDecimal(10),
									0
							)
					)
				}

				this.startActivity(
						Intent(this, SettlementActivity::class.java),
						ActivityOptions.makeSceneTransitionAnimation(
								this, findViewById(R.id.debit_card_buy_mv), "member"
						).toBundle()
				)
			}
		}

		dialog.setNegativeButton("取消", null)
		val alert = dialog.create()
		// When the dialog appears, the input gets focus and its whole text is selected, so typing
		// replaces it.
		alert.setOnShowListener {
			input.requestFocus()
			val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
			input.setSelection(0, input.text?.length ?: 0)
			//唤起软键盘，未能唤起时延迟200ms重试
			val showKeyboard = imm.showSoftInput(input, 0)
			if (!showKeyboard) {
				// Handler() binds to the current thread's looper, so the retry runs on the same
				// thread.
				Handler().postDelayed(
						{
							imm.showSoftInput(input, 0)
						},
						200
				)
			}
		}
		alert.show()
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorOf(R.color.okColor))
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorOf(R.color.muted))
	}

	/**
	 * Wraps a card item for IndexableLayout. Equality and hash come from the wrapped item, so two
	 * wrappers of the same item count as equal.
	 */
	class Item(private val obj: PrepaidCard.CardItem)
		: IndexableEntity {
		/**
		 * The letter index always comes from the commodity name, because both setters below ignore
		 * the value they are given.
		 */
		override fun getFieldIndexBy(): String {
			return obj.commodity.name
		}

		override fun setFieldIndexBy(value: String?) {}

		override fun setFieldPinyinIndexBy(value: String?) {}

		fun getObj(): PrepaidCard.CardItem {
			return this.obj
		}

		override fun equals(other: Any?): Boolean {
			return this === other || other is Item && this.obj == other.obj
		}

		override fun hashCode(): Int {
			return this.obj.hashCode()
		}

		override fun toString(): String {
			return "Item(obj=$obj)"
		}
	}

	//储值卡的所有商品
	private val adapter by lazy { MemberBuyAdapter(this) }

	class MemberBuyAdapter(private val host: DebitCardBuyActivity)
		: IndexableAdapter<Item>() {
		//附加费商品
		private val cans = CApp.db.commodityDao().findBySidSellTypeAndName(
				ShopManager.activeShop!!.sid, 14, ""
		).map {
			// Surcharge goods are loaded once, when the adapter is created. The query uses sell
			// type 14 and an empty name, and each result is wrapped as a Surcharge card item.
			Item(
					PrepaidCard.CardItem(it, ShopCate.Surcharge)
			)
		}

		//项目商品
		private var projects = listOf<Item>()

		//当前显示的商品
		private var items = listOf<Item>()

		override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
			val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_member_buy, parent, false)
			// Reuses BuyActivity's row holder, which gives the title, price, check icon and count
			// views used below.
			return BuyActivity.CommodityViewHolder(v)
		}

		init {
			//项目商品，按类别排序
			projects = ShopMenu.currentDebitCard!!.items
					.apply {
						// sortBy sorts the card's own items list in place, so this changes the
						// order of ShopMenu.currentDebitCard.items too.
						sortBy { it.commodity.sellTypeId }
					}
					.map {
						Item(
								it
						)
					}
		}

		//根据Tab显示指定列表
		fun refreshByTab() {
			val tab = host.findViewById<TabLayout>(R.id.debit_card_buy_tab)
			// Position 0 shows project items. Any other position shows surcharge goods.
			items = if (tab.selectedTabPosition == 0) projects else cans
			this.setDatas(items)
		}

		override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
			val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false)
			return SectionViewHolder(v)
		}

		override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, s: String?) {
			holder.itemView.findViewById<TextView>(R.id.cell_section_title).text = s
		}

		@SuppressLint("SetTextI18n")
		override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, item: Item?) {
			val card = ShopMenu.currentDebitCard!!
			val c = item!!.getObj()
			val vh = holder as BuyActivity.CommodityViewHolder
			// The row title puts the category's display name in brackets. Sell type 1 adds the
			// frequency, and sell type 7 adds the number of months.
			vh.titleView.text = "【${ShopCate.fromValue(c.commodity.sellTypeId)?.displayName}】${c.commodity.commodity}" +
					when {
						c.commodity.sellTypeId == 1 -> " ${c.commodity.frequency} 次卡"
						c.commodity.sellTypeId == 7 -> " ${c.commodity.months}个月内畅用"
						else -> ""
					}
			// The card price from displayValue is only added for special-price, discount and
			// prerogative cards.
			vh.priceView.text = "单价：${c.commodity.price.toMoneyString()}" +
					when (card.cate) {
						ShopCate.SpecialPriceCard -> " 会员价：${c.displayValue}"
						ShopCate.DiscountCard -> " 折扣价：${c.displayValue}"
						ShopCate.PrerogativeCard -> " 折扣价：${c.displayValue}"
						else -> ""
					}
			// The check icon shows whether bill.items holds a BuyItem built from this commodity.
			// toggleSelection adds and removes the same kind of object, so the icon stays in step
			// with the bill when rows are bound again.
			if (ShopManager.bill!!.items.contains(BuyItem(c.commodity))) {
				vh.checkIcon.setImageResource(R.mipmap.check)
			} else {
				vh.checkIcon.setImageResource(R.mipmap.check_alt)
			}
			vh.checkIcon.imageTintList = colorStateListOf(ThemeManager.getPrimaryColor())
			vh.countView.visibility = View.GONE
			//商品点击事件
			vh.itemView.setOnClickListener {
				when {
					// Only active cards allow picking. An inactive card with a balance of zero or
					// less shows the low-balance message, and any other inactive card shows the
					// expired message.
					card.isActive -> toggleSelection(c, vh)
					card.balance.toDouble() <= 0.0 -> {
						ToastUtils.showShort("此卡片余额不足！")
					}
					else -> {
						ToastUtils.showShort("此卡片已过期！")
					}
				}
			}
		}

		//切换选择商品
		private fun toggleSelection(c: PrepaidCard.CardItem, a: BuyActivity.CommodityViewHolder) {
			val item = BuyItem(c.commodity)
			val list = ShopManager.bill!!.items
			if (list.contains(item)) {
				a.checkIcon.setImageResource(R.mipmap.check_alt)
				list.remove(item)
			} else {
				a.checkIcon.setImageResource(R.mipmap.check)
				list.add(item)
			}
			// The next-step button uses the light colour when nothing is picked, as set in
			// initViews, and the primary colour once at least one item is on the bill.
			host.findViewById<Button>(R.id.debit_card_buy_btn).backgroundTintList =
					if (list.size == 0)
						colorStateListOf(ThemeManager.getLightColor())
					else
						colorStateListOf(ThemeManager.getPrimaryColor())
		}
	}
}
