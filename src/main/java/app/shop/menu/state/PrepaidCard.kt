/*
 * Models a stored-value card being edited in one of four modes: a new or existing card template,
 * kept as a Commodity, or a new or existing member card, kept as a MemberCard. The constructor
 * used fixes the mode and loads the per-commodity entries from the dcPayRange JSON through
 * loadItems. The caller then calls applyForm to validate and copy form values in, and calls submit
 * to send a mode-specific body to the server. After the server accepts, saveWithId writes the
 * record to the local database. items and commodityById are kept in step, and the optional
 * FormBuilder listener is cleared on success and given values by applyDiscount.
 */
package app.shop.menu.state

import android.util.Log
import app.buy.bill.Bill
import app.buy.bill.BuyItem as BillItem
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.CommoditySync.Commodity
import com.fenbenor.data.MemberCardSync.MemberCard
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.fmt
import com.fenbenor.extension.toDate
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.FormBuilder
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PrepaidCard {
	enum class CardMode {
		NewTemplate,
		NewBalance,
		EditTemplate,
		EditBalance
	}
	
	companion object {
		//允许在储值卡上设置优惠的售卖类型
		val typeIds = arrayOf(0, 1, 2, 7)
		val cardCateIds: Array<Int> = arrayOf(
				ShopCate.DiscountCard.raw,
				ShopCate.SpecialPriceCard.raw,
				ShopCate.CashBackCard.raw,
				ShopCate.PrerogativeCard.raw)
		fun cates() = cardCateIds
		/**
		 * Despite its name, cateValues returns the sell type ids in typeIds, not the category raws
		 * in cardCateIds.
		 */
		fun cateValues() = typeIds
	}
	
	/**
	 * A card entry for one commodity: kind 0 means value is a fixed price in 元; any other kind
	 * means value is a discount in tenths, so 8 means 80% of the commodity price.
	 */
	class CardItem {
		
		/**
		 * A freshly added entry starts at value 0; for discount-type cards 0 later reads as full
		 * price (10), and for the other cards the form turns 0 into the commodity's own price.
		 */
		constructor(com: Commodity, type: ShopCate) {
			commodityId = com.sid
			value = 0.0
			commodity = com
			kind = if (type == ShopCate.PrerogativeCard || type == ShopCate.DiscountCard) 1 else 0
		}
		
		/**
		 * Rebuilds an entry from stored JSON by looking the commodity up in the local database;
		 * both throws are caught by loadItems, so such entries are dropped.
		 */
		constructor(key: String, _value: Double, _kind: Int) {
			commodityId = key.toInt()
			value = _value
			kind = _kind
			val com = CApp.database.commodityDao().get(commodityId)
			if (com == null) {
				throw Exception("$key 查无此售卖项")
			}
			if (!typeIds.contains(com.sellTypeId) || !ShopMenu.isModelId(com.sellTypeId)) {
				LogUtils.a(com)
				throw Exception("$key ${com.sellTypeId} 此类型下不允许优惠")
			}
			commodity = com
		}
		
		val commodityId: Int
		var value: Double
		val kind: Int
		val commodity: Commodity
		/**
		 * For kind 0 this is the value itself; otherwise it is price × value / 10, with value ≤ 0
		 * read as 10, e.g. price 20 and value 8 give 16.
		 */
		val displayValue: String
			get() = if (kind== 0) {
				BigDecimal(value.toString()).toMoneyString()
			} else {
				commodity.price.multiply(BigDecimal((if (value <= 0.0) 10.0 else value) / 10)).toMoneyString()
			}
		
		val unitLabel: String get() = if (kind==0) "元" else "折"
		
		val realValue: Double get() = if (kind== 0) BigDecimal(value.toString()).toDouble() else value
	}
	
	/**
	 * Orders entries by their commodity's sellTypeId; it casts each argument to CardItem, so it
	 * only works on CardItem lists.
	 */
	private class CardEntryComparator<T> : Comparator<T> {
		override fun compare(olid: T, olid2: T): Int =
			compareValues((olid as CardItem).commodity.sellTypeId, (olid2 as CardItem).commodity.sellTypeId)
	}
	
	/**
	 * Set only by the constructors; it picks the request fields, the endpoint and the kind of
	 * local save.
	 */
	var mode: CardMode
		private set
	var cate: ShopCate
		private set
	var name: String
		private set
	var unitPrice: BigDecimal = BigDecimal.ZERO
		private set
	var balance: BigDecimal = BigDecimal.ZERO
		private set
	/**
	 * Sent for templates; saveWithId copies it onto the commodity only when positive.
	 */
	var months: Int = 120//默认10年
	/**
	 * Defaults to the moment of construction; in NewBalance mode saveWithId stores it only if it
	 * is still in the future.
	 */
	var expireAt: Date = Date()
		private set
	var items = mutableListOf<CardItem>()
		private set
	//按售卖项id索引已加入的售卖项
	private var commodityById: MutableMap<Int, Commodity> = mutableMapOf()
	
	//新建储值卡模板
	constructor(cardType: ShopCate) {
		cate = cardType
		name = ""
		unitPrice = BigDecimal.ZERO
		mode = CardMode.NewTemplate
	}
	
	/**
	 * Opens an existing template for editing; price!! throws if the commodity has no price.
	 */
	constructor(com: Commodity) {
		if (!listOf(3, 12, 15).contains(com.sellTypeId)) throw Exception("非储值卡")
		commodity = com
		cate = ShopCate.fromValue(com.sellTypeId)!!
		snid = com.sid
		name = com.commodity
		unitPrice = com.price!!
		months = com.months
		mode = CardMode.EditTemplate
		
		loadItems(com.dcPayRange)
		for (item in items) {
			commodityById[item.commodityId] = item.commodity
		}
		
	}
	
	//为会员新建返额储值卡
	constructor(cashBackCardFor: Bill) {
		mode = CardMode.NewBalance
		cate = ShopCate.CashBackCard
		name = "返额储值卡"
		unitPrice = BigDecimal.ZERO
		balance = BigDecimal("0.01")
		member = cashBackCardFor
	}
	
	/*
	* 按储值卡模板为会员开卡，有效期默认10年
	*/
	constructor(commodity: Commodity, member: Bill) {
		if (!(ShopCate.fromValue(commodity.sellTypeId)?.isDiscountCardType ?: true)) throw Exception("非储值卡")
		ShopCate.fromValue(commodity.sellTypeId)?.isDiscountCardType
		this.commodity = commodity
		cate = ShopCate.fromValue(commodity.sellTypeId)!!
		snid = commodity.sid
		name = commodity.commodity
		unitPrice = commodity.price
		months = commodity.months
		mode = CardMode.NewBalance
		loadItems(commodity.dcPayRange)
		for (item in items) {
			commodityById[item.commodityId] = item.commodity
		}
		
		this.member = member
		val cal = Calendar.getInstance(Locale.CHINA)
		// Expiry is always ten years from now here, whatever the template's months value.
		cal.add(Calendar.YEAR, 10)
		expireAt = cal.time
	}
	
	private var commodity: Commodity? = null
	/**
	 * The template's sid in the template modes, or the card's mpid in EditBalance mode.
	 */
	private var snid = 0
	private var member: Bill? = null
	/**
	 * Set only in EditBalance mode, or by saveWithId after a NewBalance save succeeds.
	 */
	private var pocket: MemberCard? = null
	
	/*
	* 编辑会员已有的储值卡
	*/
	constructor(mp: MemberCard) {
		// Both unitPrice and balance come from moneyBalance, so they start equal.
		val cate = ShopCate.fromValue(mp.sellTypeId)
		if (cate == null || !cate.isDiscountCardType) throw Exception("非储值卡")
		mode = CardMode.EditBalance
		this.cate = cate
		snid = mp.mpid
		mp.sid
		name = mp.cardName
		unitPrice = mp.moneyBalance ?: BigDecimal.ZERO
		balance = mp.moneyBalance ?: BigDecimal.ZERO
		expireAt = mp.expireAt
		pocket = mp
		loadItems(mp.dcPayRange)
		for (item in items) {
			commodityById[item.commodityId] = item.commodity
		}
	}
	
	/**
	 * Writes the current entries into the held member card and returns it; the result is null
	 * until a pocket exists.
	 */
	fun syncPocket(): MemberCard? {
		pocket?.dcPayRange = buildDiscountJson()
		return pocket
	}
	
	val isActive: Boolean
		get() = balance.toDouble() > 0 && expireAt.time > Date().time
	
	/**
	 * Produces the format that loadItems reads, e.g. entry 346 with value 8 and kind 1 gives
	 * {"346":[8.0,1.0]}; loadItems reads the kind back with optInt, so 1.0 becomes 1 again.
	 */
	private fun buildDiscountJson(): String {
		val json = mutableMapOf<String, Any>()
		for (item in items) {
			json[item.commodityId.toString()] = listOf(item.value, item.kind.toDouble())
		}
		return try {
			
			JSONObject(json).toString()
		} catch (e: Exception) {
			e.printStackTrace()
			"{}"
		}
	}
	
	/**
	 * Adds the mode-specific fields first, then the shared ones; activeShop!! throws when no shop
	 * is active.
	 */
	private fun buildRequestBody(): Map<String, Any> {
		val body = mutableMapOf<String, Any>()
		when (mode) {
			CardMode.NewTemplate -> {
				body["commodity"] = name
				body["unit_price"] = unitPrice.toDouble()
				body["months"] = months
			}
			CardMode.EditTemplate -> {
				body["snid"] = snid
				body["unit_price"] = unitPrice.toDouble()
				body["months"] = months
			}
			CardMode.NewBalance -> {
				body["card_name"] = name
				body["unit_price"] = unitPrice.toDouble()
				body["money_balance"] = balance.toDouble()
				if (cate == ShopCate.PrerogativeCard) {
					// A PrerogativeCard sends its unit price as the balance, replacing the balance
					// set above; saveWithId stores it the same way.
					body["money_balance"] = unitPrice.toDouble()
					LogUtils.a("toForm", body)
				}
				body["expire_at"] = expireAt.fmt()
				body["uid"] = member?.member?.uid ?: 0
			}
			CardMode.EditBalance -> {
				body["card_name"] = name
				body["money_balance"] = balance.toDouble()
				body["mpid"] = pocket?.mpid ?: 0
				body["expire_at"] = expireAt.fmt()
				if (cate == ShopCate.PrerogativeCard) {
					body["expire_at"] = expireAt.fmt()
				}
			}
		}
		
		body["sell_type_id"] = cate.raw
		body["sid"] = ShopRepository.activeShop!!.sid
		body["dc_pay_range"] = buildDiscountJson()
		return body
	}
	
	/**
	 * Adds a new entry even if the commodity is already on the card; containsCommodity lets
	 * callers check first.
	 */
	fun addCommodity(com: Commodity) {
		items.add(CardItem(com, cate))
		for (item in items) {
			commodityById[item.commodityId] = item.commodity
		}
	}
	
	/**
	 * Drops every entry for that commodity and swaps in a new list, so a list read earlier from
	 * items still holds the removed entries.
	 */
	fun removeCommodity(com: Commodity) {
		val newitems = mutableListOf<CardItem>()
		for (item in items) {
			if (com.sid != item.commodityId) {
				newitems.add(item)
			} else {
				commodityById.remove(item.commodityId)
			}
		}
		items = newitems
	}
	fun containsCommodity(com: Commodity):Boolean{
		return commodityById.keys.contains(com.sid)
	}
	
	/**
	 * Templates go to the commodity endpoint and member cards to member_pocket, with POST for new
	 * and PUT for edit. completion always receives the server's code and info, whether or not the
	 * call succeeded.
	 */
	fun submit(completion: (Int, String) -> Unit) {
		LogUtils.a(mode, JSONObject(buildRequestBody()))
		when (mode) {
			CardMode.NewTemplate -> {
				ApiClient.instance.post("commodity", JSONObject(buildRequestBody())) { code, info, data ->
					if (code==0) listener?.dirty = false
					if (code == 0) {
						// mode never changes after construction, so only the branch for the
						// current mode runs. Edits save against the objects already held; new
						// records are saved only when the response carries a positive id.
						when (mode){
							CardMode.EditBalance, CardMode.EditTemplate -> saveWithId(0)
							CardMode.NewTemplate-> {
								if (data is JSONObject && data.has("snid") && data.optInt("snid") > 0) {
									saveWithId(data.optInt("snid"))
								}
							}
							CardMode.NewBalance-> {
								if (data is JSONObject && data.has("mpid") && data.optInt("mpid") > 0) {
									saveWithId(data.optInt("mpid"))
								}
							}
						}
					}
					
					completion(code, info)
				}
			
	}
			CardMode.EditTemplate -> {
				ApiClient.instance.put("commodity", JSONObject(buildRequestBody())) { code, info, data ->
					
					if (code==0) listener?.dirty = false
					if (code == 0) {
						when (mode){
							CardMode.EditBalance, CardMode.EditTemplate -> saveWithId(0)
							CardMode.NewTemplate-> {
								if (data is JSONObject && data.has("snid") && data.optInt("snid") > 0) {
									saveWithId(data.optInt("snid"))
								}
							}
							CardMode.NewBalance-> {
								if (data is JSONObject && data.has("mpid") && data.optInt("mpid") > 0) {
									saveWithId(data.optInt("mpid"))
								}
							}
						}
					}
					completion(code, info)
				}
			}
			CardMode.NewBalance -> {
				ApiClient.instance.post("member_pocket", JSONObject(buildRequestBody())) { code, info, data ->
					if (code==0) listener?.dirty = false
					if (code == 0) {
						when (mode){
							CardMode.EditBalance, CardMode.EditTemplate -> saveWithId(0)
							CardMode.NewTemplate-> {
								if (data is JSONObject && data.has("snid") && data.optInt("snid") > 0) {
									saveWithId(data.optInt("snid"))
								}
							}
							CardMode.NewBalance-> {
								if (data is JSONObject && data.has("mpid") && data.optInt("mpid") > 0) {
									saveWithId(data.optInt("mpid"))
								}
							}
						}
					}
					
					completion(code, info)
				}
			}
			
			CardMode.EditBalance -> {
				ApiClient.instance.put("member_pocket", JSONObject(buildRequestBody())) { code, info, data ->
					if (code==0) listener?.dirty = false
					if (code == 0) {
						when (mode){
							CardMode.EditBalance, CardMode.EditTemplate -> saveWithId(0)
							CardMode.NewTemplate-> {
								if (data is JSONObject && data.has("snid") && data.optInt("snid") > 0) {
									saveWithId(data.optInt("snid"))
								}
							}
							CardMode.NewBalance-> {
								if (data is JSONObject && data.has("mpid") && data.optInt("mpid") > 0) {
									saveWithId(data.optInt("mpid"))
								}
							}
						}
					}
					completion(code, info)
				}
			}
			
		}
	}
	
	/**
	 * Sorts a copy of items by sell type, and the sort is stable, so entries of the same type keep
	 * the order they were added in.
	 */
	fun forEachItem(body: (Int, CardItem) -> Unit) {
		val sortedEntries = items.sortedWith(CardEntryComparator())
		for (item in sortedEntries)
			body(item.commodityId, item)
	}
	
	fun applyDiscount(d: Double) {
		if (cate != ShopCate.DiscountCard && cate != ShopCate.PrerogativeCard)
			throw Exception("此卡不支持设置折扣")
		// One normalized value is given to every entry, so all entries end up with the same
		// discount.
		val b = normalizeDiscount(d)
		
		items.forEachIndexed { index, item ->
			items[index].value = b
			// The form's value too, which the save reads back: a row off the screen is not bound again.
			listener?.setValue("v|" + item.commodityId, b)
		}
		
	}
	
	//折扣类卡：0和100视作10，小于1的乘10，大于10的除10；其他卡只要求不为负数
	private fun normalizeDiscount(discount: Double): Double {
		// Examples for discount cards: 0.85 and 85 both become 8.5, 0 and 100 become 10, and 8
		// stays 8; values below 0 or above 100 throw.
		var b = discount
		when {
			cate == ShopCate.DiscountCard || cate == ShopCate.PrerogativeCard -> {
				if (b < 0 || b > 100) throw Exception("折扣数：$b 不合常理")
				b = if (b == 0.0 || b == 100.0) 10.0 else if (b < 1) b * 10 else if (b > 10) b / 10 else b
			}
			b < 0 -> throw Exception("会员价：$b 不能为负数")
			else -> {
				//不作处理返回b即可
			}
		}
			
		return b
	}
	
	
	/**
	 * Kind 0 with value 0 falls back to the list price. Otherwise price/10 × value is used, with
	 * value ≤ 0 read as 10; e.g. price 25.00 and value 8 give 2.500 × 8 = 20.000.
	 */
	private fun computeItemPrice(item: CardItem): BigDecimal = when (item.kind) {
		0 -> if (item.value == 0.0) item.commodity.price else BigDecimal(item.value.toString())
		else -> item.commodity.price.movePointLeft(1).multiply(BigDecimal(if (item.value <= 0.0) 10.0 else item.value))
		
	}
	
	/**
	 * Runs only after the server reports success; the new modes use the returned id as the local
	 * key.
	 */
	private fun saveWithId(ecoId: Int) {
		when (mode) {
			CardMode.NewTemplate -> {
				commodity = Commodity()
				commodity?.sid = ecoId
				commodity?.shopSid = ShopRepository.activeShop!!.sid
				commodity?.sellTypeId = cate.raw
				commodity?.commodity = name
				commodity?.price = unitPrice
				if (months > 0) commodity?.months = months
				commodity?.dcPayRange = buildDiscountJson()
				CApp.database.commodityDao().insert(commodity!!)
				
			}
			CardMode.EditTemplate -> {
				commodity?.commodity = name
				commodity?.price = unitPrice
				commodity?.dcPayRange = buildDiscountJson()
				if (months > 0) commodity?.months = months
				CApp.database.commodityDao().update(commodity!!)
			}
			//仅服务器确认后,再加入到本地
			CardMode.NewBalance -> {
				pocket = MemberCard()
				pocket?.mpid = ecoId
				pocket?.sid = ShopRepository.activeShop!!.sid
				pocket?.cardName = name
				pocket?.moneyBalance = balance
				// member!! holds because both NewBalance constructors set member.
				pocket?.uid = member!!.memberInfo.uid
				pocket?.sellTypeId = cate.raw
				pocket?.dcPayRange = buildDiscountJson()
				if (expireAt.compareTo(Date()) > 0) {
					pocket?.expireAt = expireAt
				}
				if (cate == ShopCate.PrerogativeCard)
					pocket?.moneyBalance = unitPrice
				CApp.database.memberCardDao.insert(pocket!!)
				LogUtils.a(pocket)
			}
			CardMode.EditBalance -> {
				pocket?.cardName = name
				pocket?.expireAt = expireAt
				pocket?.dcPayRange = buildDiscountJson()
				CApp.database.memberCardDao.update(pocket!!)
			}
			
		}
	}
	
	/**
	 * A public entry point for bill items; it resolves to priceFor and not to the private CardItem
	 * overload.
	 */
	fun computeItemPrice(item: BillItem) = priceFor(item)

	//账单项按本卡优惠后的价格
	fun priceFor(item: BillItem): BigDecimal {
		var p = item.unitPrice
		for (dcm in items) {
			if (dcm.commodityId == item.snid) {
				p = computeItemPrice(dcm)
			}
		}
		return p
	}
	
	/**
	 * Fields are set as each check passes, so a later throw leaves the earlier fields already
	 * changed. A price that is not a number throws from BigDecimal. In NewBalance mode any name in
	 * the form is ignored, and the name must already be non-empty.
	 */
	fun applyForm(form: Map<String, String>) {
		when (mode) {
			
			CardMode.NewTemplate -> {
				if (!form.containsKey("name") || form["name"] == "")
					throw Exception("储值卡名称不合理")
				name = form.getValue("name")
				if (form.containsKey("price")) {
					if (form["price"] == "")
						throw Exception("储值卡售价不能为空")
					val b = BigDecimal(form.getValue("price"))
					if (b <= BigDecimal.ZERO)
						throw Exception("储值卡售价不合理")
					unitPrice = b
				}
				if (form.containsKey("months")) {
					val m = form.get("months")?.toIntOrNull()
					if (m == null || m <= 0)
						throw Exception("售出后有效月数必填")
					months = m
				}
				
			}
			CardMode.EditTemplate -> {
				if (form.containsKey("price")) {
					if (form["price"] == "")
						throw Exception("储值卡售价不能为空")
					val b = BigDecimal(form.getValue("price"))
					if (b <= BigDecimal.ZERO)
						throw Exception("储值卡售价不合理")
					unitPrice = b
				}
				if (form.containsKey("months")) {
					val m = form.get("months")?.toIntOrNull()
					if (m == null || m <= 0)
						throw Exception("售出后有效月数必填")
					months = m
				}
			}
			CardMode.NewBalance -> {
				if (name == "")
					throw Exception("储值卡名称不合理")
				if (form.containsKey("balance")) {
					if (form["balance"] == "")
						throw Exception("储值卡余额不能为空")
					val b = BigDecimal(form.getValue("balance"))
					if (b <= BigDecimal.ZERO)
						throw Exception("储值卡余额不合理")
					balance = b
				}
				if (form.containsKey("expire_at")) {
					LogUtils.a(form["expire_at"])
					val dt = form["expire_at"]?.toDate()
					if (dt == null)
						throw Exception("有效期必填")
					expireAt = dt!!
				}
				
			}
			CardMode.EditBalance -> {
				if (form.containsKey("name")) {
					if (form["name"] == "")
						throw Exception("储值卡名称不合理")
					name = form.getValue("name")
				}
				
				if (form.containsKey("expire_at")) {
					LogUtils.a(form["expire_at"])
					val dt = form["expire_at"]?.toDate()
					if (dt == null)
						throw Exception("有效期必填")
					expireAt = dt!!
				}
				
				
			}
		}
		
		// Entry keys look like v|346; a non-numeric id or value throws, and ids that are not on
		// the card are ignored.
		for ((k, v) in form) {
			if (k.startsWith("v|")) {
				//value相关的key,类似v|346
				val arr = k.split("|")
				if (arr.size != 2) continue
				val commodityId = arr[1].toInt()
				val item = items.firstOrNull { it.commodityId == commodityId }
				item?.value = normalizeDiscount(v.toDouble())
				// On a non-discount card, a value of 0 becomes the commodity's price, e.g. 0 on a
				// 30.00 item becomes 30.0.
				if (item != null && item.value == 0.0 && cate != ShopCate.DiscountCard && cate != ShopCate.PrerogativeCard) {
					item.value = item.commodity.price.toDouble()
				}
				
			}
		}
	}
	
	/**
	 * A null or bad string gives an empty object and so no entries. An entry is kept only if it is
	 * a two-element array that CardItem accepts; failures are logged and skipped. commodityById is
	 * not cleared here.
	 */
	private fun loadItems(body: String?) {
		items.clear()
		var json = JSONObject()
		try {
			json = JSONObject(body ?: "")
		} catch (e: Exception) {
			e.printStackTrace()
		}
		
		val keys = json.keys()
		while (keys.hasNext()) {
			val commodityId = keys.next()
			try {
				val arr = json.getJSONArray(commodityId)
				if (arr.length() == 2) {
					val value = arr.optDouble(0)
					val kind = arr.optInt(1)
					items.add(CardItem(commodityId, value, kind))
					
				}
				
				
			} catch (e: Exception) {
				Log.d(PrepaidCard::class.java.name, e.message)
			}
		}
	}
	
	/**
	 * Optional: when set, a successful submit clears its dirty flag and applyDiscount writes
	 * values into it.
	 */
	var listener: FormBuilder? = null
	
	
}
