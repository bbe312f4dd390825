package session

import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu

/**
 * The signed-in session of the other-version screens: the app's current shop (ShopRepository's
 * active shop) and the user's role in it.
 */
object AppSession {
    /**
     * Loads the local shops of this device and makes the stored active one current, as
     * BootActivity does before it opens the shop home.
     */
    fun restore() {
        val shops = CApp.database.shopDao().listShops()
        if (shops.isNotEmpty()) {
            ShopRepository.shops = shops
            ShopRepository.loadActiveShop()
        }
    }

    /** The current shop, seen under the names the screens use. */
    class ShopState {
        private val shop get() = ShopRepository.activeShop
        val id: Int get() = shop?.sid ?: 0
        fun id(): Int = id
        fun sid(): Int = id
        fun shopId(): Int = id
        val shopID: Int get() = id
        val phone: String get() = shop?.tel ?: ""
        val address: String get() = shop?.addr ?: ""
        /** Contact and licence number of the shop (kept per shop on this device; also sent to the server). */
        val contactName: String get() = CApp.preferences().getString("contact_name_$id", "") ?: ""
        val licenseNumber: String get() = CApp.preferences().getString("license_number_$id", "") ?: ""
        /** The shop's first business type (所在行业), null when none is set. */
        val category: Int? get() = shop?.businessTypes?.let { Regex("\\d+").find(it)?.value?.toInt() }
        fun name(): String = shop?.shopName ?: ""
        /** What the shop sells, as the checkout screens ask it (options.enabled, config().isServiceMode()). */
        val options get() = Services()
        fun config() = Services()
        val settings get() = Services()
        fun settings() = Services()
        fun plan() = Services()
        /** The sell types switched on in the shop's price list, by code. */
        val typeCodes: List<Int> get() = ShopCate.values().filter { ShopMenu.isCateEnabled(it) }.map { it.raw }
        val allowedTypes get() = typeCodes
        fun allowedTypes() = typeCodes

        /** The shop as a WeChat Pay merchant: its merchant id (null: none yet; PLATFORM_MERCHANT_ID: the platform's), its highest profit-sharing rate and its pay config, as its applyment says. */
        val merchantId: String? get() = fd.ApplymentStore.merchantId()
        val commissionRate: Number? get() = fd.ApplymentStore.commissionRate()
        fun wxPayConfig(): org.json.JSONObject? = fd.ApplymentStore.wxPayConfig()
        fun merchant(): Merchant = Merchant(id, category)

        /** Whether cashiers may import members' existing card balances (kept per shop on this device). */
        fun importMemberBalance(): Boolean = CApp.preferences().getBoolean("import_member_balance_$id", false)
        fun setImportMemberBalance(on: Boolean) {
            CApp.preferences().edit().putBoolean("import_member_balance_$id", on).apply()
        }

        /** Keeps the shop's settings; done tells whether they were kept. */
        fun save(done: (Boolean) -> Unit) {
            done(CApp.preferences().edit().commit())
        }
    }

    /** A shop as a merchant applying for WeChat Pay: its id and its kind of business. */
    class Merchant(private val sid: Int, private val category: Int?) {
        fun id(): Int = sid
        fun kind(): base.MerchantKind.Kind = base.MerchantKind.of(category)
    }

    /** The signed-in user of the current shop. */
    class UserState {
        /** The user holds the shop's manager privilege (privilege_data 1). */
        val isAdmin: Boolean
            get() = ShopRepository.activeShop?.let { CApp.database.userDao.findUser(it.sid, it.role) }?.privilegeData == 1

        val role: Int get() = ShopRepository.activeShop?.role ?: 0
        fun role(): Int = role
        fun roleId(): Int = role
        fun shopId(): Int = ShopRepository.activeShop?.sid ?: 0
        fun isBoss(): Boolean = role == 1
        fun user(): UserState = this
        /** The signed-in user's uid: the shop's user of this role (the boss, or this cashier). */
        val id: Int get() = ShopRepository.activeShop?.let { CApp.database.userDataSource().findUser(it.sid, it.role)?.uid } ?: 0
        fun id(): Int = id
        fun uid(): Int = id
        fun settings() = Services()
        /** What the user's shop offers beyond stored-value cards (its services: counting cards ...). */
        fun features() = Services()
        fun shop() = ShopState()
    }

    /** Whether the current shop sells services (its 项目 category is switched on in the price list). */
    class Services {
        val enabled: Boolean get() = ShopMenu.isCateEnabled(ShopCate.Project)
        fun enabled() = enabled
        fun isServiceMode() = enabled
        fun isProjectEnabled() = enabled
        fun hasProjects() = enabled
        val allowsServiceItems get() = enabled
        fun isFullFeature() = enabled
        /** Whether the shop has staff (employees) whose performance and commission can be exported. */
        fun staffEnabled(): Boolean =
            ShopRepository.activeShop?.let { CApp.database.userDao.listUsersByRole(it.sid).isNotEmpty() } == true
    }

    /**
     * The signed-in account as the mall screens see it: the current shop's sid, and its receiving
     * merchant (the WeChat settlement account bound to the shop; null when none is bound).
     */
    class AccountState {
        val sid: Int get() = ShopRepository.activeShop?.sid ?: 0
        val merchant: String? get() = ShopRepository.activeShop?.bankNo?.takeIf { it.isNotEmpty() }
        fun id(): Int = sid
        fun store() = this
        /** Whether the signed-in user owns the shop (the boss). */
        fun isOwner(): Boolean = ShopRepository.activeShop?.role == 1
    }

    class State {
        fun currentShop() = shop
        val accountProfile get() = user
        val isAdmin: Boolean get() = user.isAdmin
        fun config() = shop.config()

        val shop = ShopState()
        val user = UserState()
        val account = AccountState()
        fun account() = account
        fun shop() = shop
        fun user() = user
        fun store() = shop
        fun session() = this
        val allowedTypes get() = shop.typeCodes
        val permissions get() = user
    }

    val state = State()
    fun user() = state.user
    fun query() = state

    val current: State get() = state
    fun current(): State = state
    fun state(): State = state
    fun session(): State = state
    fun get(): State = state
    fun getInstance(): State = state
    fun shopState(): ShopState = state.shop
    fun userState(): UserState = state.user
}
