/*
 * Holds one checkout's state for a member or a walk-in customer and sends it to the server. The
 * constructors set member and memberInfo. loadActiveOrders or loadAllOrders then fill the card
 * lists from the local memberCardDao, and callers add items, payments and staff. submit serialises
 * through toJson, posts to "bill", stores the returned uuid as the ticket id and opens
 * TicketActivity. reset and clear together return the object to an empty checkout between sales.
 */
package app.buy.bill

import android.app.ActivityOptions
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import app.shop.menu.state.PrepaidCard
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.MemberCardSync.MemberCard
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync.User
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.NotificationHelper
import org.json.JSONObject
import java.math.BigDecimal

class Bill {
    val member: User?

    constructor(member: User) {
        this.member = member
        memberInfo = PocketSummary(member)
    }

    // Walk-in customer without a member account
    constructor(id: Int) {
        // The walk-in gets a fresh User with uid 0 and sid set to the given id, so the uid-keyed
        // DAO calls below query uid 0.
        member = User()
        // The safe calls are needed only because member is declared User?; here it has just been
        // assigned.
        member?.uid = 0
        member?.sid = id
        member?.nickname = ""
        member?.phoneNumber = "~"
        member?.unionId = ""
        member?.realName = "散客"
        memberInfo = PocketSummary(id)
    }

    var memberInfo: PocketSummary
    var ticketId: String = "0"
    var pendingOrders: List<MemberCard> = listOf()
    var shopCate: ShopCate = ShopCate.Project
    var total = BigDecimal.ZERO
    var payFees = BigDecimal.ZERO
    var cashBack = BigDecimal.ZERO
    var history: List<MemberCard> = listOf()
    /**
     * Starts at 10; reset puts it back to the same 10, and toJson sends it as a float.
     */
    var discount: BigDecimal = BigDecimal(10)
    var deposit = BigDecimal.ZERO
    var packages: List<MemberCard> = listOf()
    var items: MutableList<BuyItem> = mutableListOf()
    var payments: MutableList<Payment> = mutableListOf()
    var employees: MutableList<User> = mutableListOf()
    var appointed: MutableList<User> = mutableListOf()
    var orders: List<MemberCard> = listOf()
    var promotion: MemberCard? = null
    var integral: Int = 0
    var payChannel: PrepaidCard? = null
    var sync = false
    var repaymentBid: Int = 0
    // Sum of the items before the discount, and what is due after it (MemberCardRenderer).
    var totalPrice: BigDecimal get() = total; set(v) { total = v }
    var receivable: BigDecimal = BigDecimal.ZERO
    val isSync get() = sync
    // The member's card this checkout spends (promotion, also read as pocket), and the stored-value
    // card picked on the member screen before it is spent (use).
    var pocket: MemberCard? get() = promotion; set(v) { promotion = v }
    var use: MemberCard? = null
    val user get() = member
    var locked = false

    /**
     * Only stores the card in use; reset clears it again.
     */
    fun setSelected(card: MemberCard?) {
        use = card
    }

    /**
     * Back to a fresh checkout for the same member: no items, payments, staff, cards or discount.
     */
    fun reset() {
        // Leaves items, payments, employees and appointed untouched; clear() empties those lists.
        shopCate = ShopCate.Project
        total = BigDecimal.ZERO
        receivable = BigDecimal.ZERO
        payFees = BigDecimal.ZERO
        cashBack = BigDecimal.ZERO
        deposit = BigDecimal.ZERO
        discount = BigDecimal(10)
        integral = 0
        promotion = null
        payChannel = null
        use = null
        repaymentBid = 0
        ticketId = "0"
    }

    fun clear() {
        items.clear()
        payments.clear()
        employees.clear()
        appointed.clear()
    }

    fun resetSync(sync: Boolean) {
    }

    fun resetDeposit(decimal: BigDecimal) {
    }

    fun loadActiveOrders() {
        val dao = CApp.database.memberCardDao()
        // Keeps only cards whose sellTypeId ShopMenu.isModelId accepts, and drops sell type 13.
        pendingOrders = dao.getMemberCard(member!!.uid)
                .filter { ShopMenu.isModelId(it.sellTypeId) && it.sellTypeId != 13 }
        // Both constructors assign a non-null member, so these !! calls throw only if member is
        // set to null through the User setters.
        orders = dao.getValidCards(member!!.uid)
        history = dao.getUnlimitedCard(member!!.uid)
        packages = dao.getDiscountCards(member!!.uid)
    }

    fun loadAllOrders() {
        val dao = CApp.database.memberCardDao()
        // Fills the same fields from the expired, all and counting queries; packages uses the same
        // discount-card query as loadActiveOrders.
        pendingOrders = dao.getExpiredCards(member!!.uid)
        orders = dao.getAllCards(member!!.uid)
        history = dao.getCountingCards(member!!.uid)
        packages = dao.getDiscountCards(member!!.uid)
    }

    fun submit(activity: AppCompatActivity) {
        val args = this.toJson()
        LogUtils.d(args)
        // The HUD is shown before the request and dismissed first in the callback, on success and
        // on failure alike.
        val hud = KProgressHUD.create(activity).also { it.show() }
        ApiClient.instance.post("bill", args) { code, message, data ->
            hud.dismiss()
            if (code == 0 && data is JSONObject) {
                // The uuid goes onto cachedAlbum, not this instance; a missing key gives an empty
                // string, which openTicket then passes on as tid.
                ShopRepository.cachedAlbum!!.ticketId = data.optString("uuid", "")
                openTicket(activity)
            } else {
                DialogUtils.showAlert(activity, message)
            }
        }
    }

    private fun openTicket(activity: AppCompatActivity) {
        // The isNeedSync preference is set to true before the ticket screen starts.
        CApp.preferences.edit()
                .putBoolean("isNeedSync", true)
                .apply()
        NotificationHelper.instance.fetchAppMessages()
        DialogUtils.showSuccessThen(activity) {}
        val intent = Intent(activity, TicketActivity::class.java)
        // TicketActivity receives the ticket id as "tid" and isNew = true, with a scene-transition
        // bundle.
        activity.startActivity(intent.putExtra("tid", ShopRepository.cachedAlbum!!.ticketId).putExtra("isNew", true),
                ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
        )
    }

    fun removeIfEmpty() {
        // packages is not checked. On a Bill whose lists were never loaded, all three are empty,
        // so the bill rows for this uid are deleted.
        if (pendingOrders.isEmpty() && orders.isEmpty() && history.isEmpty()) {
            CApp.database.billDao().deleteByUid(member!!.uid)
        }
    }

    private fun toJson(): JSONObject {
        // Every bill field below is read from ShopRepository.cachedAlbum and the shop from
        // activeShop; the !! throws if either is null.
        val bill = ShopRepository.cachedAlbum!!
        val userDao = CApp.database.userDataSource()
        val me = ShopRepository.activeShop!!
        // The creator falls back to an empty name, uid 0 and an empty unionid when no local user
        // matches the shop's sid and role.
        val staff = userDao.findUser(me.sid, me.role)
        val jsonObject = mapOf(
                "bid" to 0,
                "pay_fees" to bill.payFees.toDouble(),
                "cash_back" to bill.cashBack.toDouble(),
                "discount" to bill.discount.toFloat(),
                "integral" to bill.integral,
                "repayment_bid" to bill.repaymentBid,
                "shop" to mapOf("sid" to me.sid, "shopname" to me.shopName),
                "member" to mapOf(
                        "phone_number" to bill.memberInfo.tag,
                        "real_name" to bill.memberInfo.name,
                        "uid" to bill.memberInfo.kind,
                        "unionid" to bill.memberInfo.note,
                        "sex" to bill.memberInfo.level
                ),
                "creator" to mapOf(
                        "real_name" to (staff?.realName ?: ""),
                        "uid" to (staff?.uid ?: 0),
                        "unionid" to (staff?.unionId ?: "")),
                "employees" to bill.employees.map { e ->
                    mapOf(
                            "real_name" to e.realName,
                            "uid" to e.uid,
                            "unionid" to e.unionId,
                            "is_appoint" to bill.appointed.contains(e)
                    )
                },
                "items" to bill.items.map {
                    // unitPrice and discount are converted to double; expireAt is not sent.
                    mapOf(
                            "amount" to it.amount,
                            "commodity" to it.commodity,
                            "frequency" to it.frequency,
                            "sell_type_id" to it.sellTypeId,
                            "sid" to it.sid,
                            "snid" to it.snid,
                            "unit_price" to it.unitPrice.toDouble(),
                            "frequency_limit" to it.frequencyLimit,
                            "discount" to it.discount.toDouble(),
                            "months" to it.months,
                            "integral" to it.integral
                    )
                },
                "pays" to bill.payments.map { t ->
                    mapOf(
                            "id" to t.id,
                            "fee" to t.fee,
                            "typeName" to t.typeName,
                            "limit" to t.limit
                    )
                }
        )
        // The nested maps and lists are converted into JSON objects and arrays by JSONObject's map
        // constructor.
        return JSONObject(jsonObject)
    }
}
