package repository

import org.json.JSONArray
import org.json.JSONObject
import rd.ApiRequest
import session.AppSession
import java.io.Serializable

/**
 * The goods the shop sells in its online mall (商城售卖项), by category: the list of one category
 * (mall/goods), the goods being made on the add form (the draft: name, price, images, the items a
 * package holds, the extra settings and selling points), its publishing, and deleting a goods.
 */
object GoodsRepository {
    /** The kinds of goods, each with its own add form; raw is the name the server and the intents use. */
    enum class GoodsCategory(private val raw: String, private val label: String) {
        Project("project", "服务项目"),
        Product("product", "商品"),
        CountingCard("counting_card", "次卡"),
        Group("group", "套餐"),
        GroupPick("group_pick", "N选M套餐");

        fun raw() = raw
        fun label() = label

        companion object {
            fun fromRaw(raw: String): GoodsCategory? = values().firstOrNull { it.raw == raw }
        }
    }

    /** One item a goods holds (套餐 contents, a card's project): name, quantity and unit. */
    class SubItem(var name: String, var quantity: Int, var unit: String) : Serializable

    /** 使用限制 of a goods. */
    class Restrictions {
        var validityMonths = 0
        var perPersonLimit = 0
        var virtualTransactions = 0
        var advance = false
        var weekend = false
        var refund = false
    }

    /** A goods being made; listeners hear every change (notifyChanged). */
    class Draft(val category: GoodsCategory) {
        var name = ""
        var price = 0.0
        var originalPrice = 0.0
        /** For N选M: how many of the items a customer picks. */
        var pick = 0
        var mainImage = ""
        var images: List<String> = listOf()
        val items = mutableListOf<SubItem>()
        val restrictions = Restrictions()
        val sellingPoints = mutableListOf("", "", "")
        private val listeners = mutableListOf<() -> Unit>()

        fun observe(listener: () -> Unit) {
            listeners.add(listener)
        }

        fun removeObservers() = listeners.clear()

        fun notifyChanged() = listeners.toList().forEach { it() }

        fun toJson(): JSONObject = JSONObject()
            .put("sid", AppSession.current().shop.id)
            .put("cate", category.raw())
            .put("title", name)
            .put("price", price)
            .put("original_price", originalPrice)
            .put("pick", pick)
            .put("cover", mainImage)
            .put("images", JSONArray(images))
            .put("items", JSONArray(items.map { JSONObject().put("name", it.name).put("quantity", it.quantity).put("unit", it.unit) }))
            .put("restrictions", JSONObject()
                .put("validity_months", restrictions.validityMonths)
                .put("per_person_limit", restrictions.perPersonLimit)
                .put("virtual_transactions", restrictions.virtualTransactions)
                .put("advance", restrictions.advance)
                .put("weekend", restrictions.weekend)
                .put("refund", restrictions.refund))
            .put("selling_points", JSONArray(sellingPoints))
    }

    class Image(private val url: String) {
        fun url() = url
    }

    /** A goods on sale, as the server lists it. */
    class GoodsItem(private val json: JSONObject) {
        fun gid(): Int = json.optInt("gid")
        fun title(): String = json.optString("title")
        fun price(): Double = json.optDouble("price", 0.0)
        fun sold(): Int = json.optInt("sold")
        fun cover(): Image = Image(json.optString("cover"))

        /** Takes the goods off the mall; done tells whether the server did. */
        fun delete(done: (Boolean) -> Unit) {
            ApiRequest("mall/goods").param("gid", gid().toString()).delete { body ->
                if (body != null) goods = goods.filter { it.gid() != gid() }
                done(body != null)
            }
        }
    }

    private var goods: List<GoodsItem> = listOf()
    private var loaded: GoodsCategory? = null

    /** The goods being made on the add form. */
    var draft = Draft(GoodsCategory.Project)
        private set

    /** The same store under the name the image screen reads. */
    val store get() = this

    fun goods(): List<GoodsItem> = goods

    fun newGoods(gc: GoodsCategory) = Draft(gc)

    fun setEditing(draft: Draft) {
        this.draft = draft
    }

    /** Keeps the draft's changed images: the form shows them at once. */
    fun save() = draft.notifyChanged()

    /** Loads the shop's goods of category gc; done tells whether they came. */
    fun load(gc: GoodsCategory, done: (Boolean) -> Unit) {
        ApiRequest("mall/goods").param("sid", AppSession.current().shop.id.toString()).param("cate", gc.raw()).send { body ->
            val list = body?.let { runCatching { JSONArray(it) }.getOrNull() }
            if (list != null) {
                goods = (0 until list.length()).map { GoodsItem(list.getJSONObject(it)) }
                loaded = gc
            }
            done(list != null)
        }
    }

    /** Puts the draft on sale; done tells whether the server took it. */
    fun publish(done: (Boolean) -> Unit) {
        ApiRequest("mall/goods").post(draft.toJson().toString()) { body ->
            // the new goods shows at the top of its category's list
            val row = body?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (row != null && row.optString("cate") == loaded?.raw()) goods = listOf(GoodsItem(row)) + goods
            done(body != null)
        }
    }
}
