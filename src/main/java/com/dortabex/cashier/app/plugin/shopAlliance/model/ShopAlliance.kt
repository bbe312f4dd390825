/*
 * Holds the shop alliance data the screens show: one alliance with its dates, earnest money, price
 * and stock. Nested types cover nearby alliances (Around with their AroundShop list), guide
 * documents (Guide made of four DocLink), items (SAItem) and member shops (ShopAllianceShop). Each
 * type defines field-by-field equals, hashCode and toString. Nested values compare through their
 * own equals, so two alliances are equal only when every shop, nearby entry and guide link matches
 * too. camelCase properties read, and for some fields write, the same snake_case backing fields,
 * so both names always see one value.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.model

import java.util.Date

class ShopAlliance {
    class SAItem(
        val commodity: String,
        val frequency: Int,
        val value: Double
    ) {
        override fun toString(): String {
            return "SAItem(commodity=$commodity, frequency=$frequency, value=$value)"
        }

        /**
         * Equal only to another SAItem with matching commodity, frequency and value; the javaClass
         * check rejects null and any other type before the cast.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SAItem

            if (commodity != other.commodity) return false
            if (frequency != other.frequency) return false
            // compareTo is used instead of == on the doubles: it treats NaN as equal to NaN and
            // 0.0 as different from -0.0, which matches Double.hashCode, so equal items always
            // hash alike.
            if (value.compareTo(other.value) != 0) return false

            return true
        }

        override fun hashCode(): Int {
            // Standard 31-multiplier fold: with a commodity hash of 1 and frequency 2, the running
            // value is 31 * 1 + 2 = 33 before value's hash is folded in the same way.
            var result = commodity?.hashCode() ?: 0
            result = 31 * result + frequency
            result = 31 * result + value.hashCode()
            return result
        }
    }

    /**
     * A shop listed under a nearby alliance; two are equal only when both name and address match.
     */
    class AroundShop(val shop_name: String,
                     val addr: String) {
        /**
         * Alias of shop_name for callers that use camelCase names.
         */
        val shopName get() = shop_name
        override fun toString(): String {
            return "AroundShop(shop_name=$shop_name, addr=$addr)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AroundShop

            if (shop_name != other.shop_name) return false
            if (addr != other.addr) return false

            return true
        }

        override fun hashCode(): Int {
            var result = shop_name.hashCode()
            result = 31 * result + addr.hashCode()
            return result
        }


    }

    /**
     * One nearby alliance summary; city and place may be null, and a null takes part in equals as
     * a value, matching only another null.
     */
    class Around(
            val sa_id: String,
            val title: String,
            val city: String?,
            val place: String?,
            val post: String,
            val earnest_money: Double,
            val earnest_count: Int,
            val price: Double,
            val stock: Int,
            val shops: List<AroundShop>) {
        /**
         * camelCase read-only aliases; each returns the backing field itself, so both names always
         * agree.
         */
        val saId get() = sa_id
        val earnestMoney get() = earnest_money
        val earnestCount get() = earnest_count
        override fun toString(): String {
            return "Around(sa_id=$sa_id, title=$title, city=$city, place=$place, post=$post, earnest_money=$earnest_money, earnest_count=$earnest_count, price=$price, stock=$stock, shops=$shops)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Around

            if (sa_id != other.sa_id) return false
            if (title != other.title) return false
            if (city != other.city) return false
            if (place != other.place) return false
            if (post != other.post) return false
            // Doubles compare through compareTo, so an earnest_money of 0.0 and one of -0.0 make
            // two entries unequal.
            if (earnest_money.compareTo(other.earnest_money) != 0) return false
            if (earnest_count != other.earnest_count) return false
            if (price.compareTo(other.price) != 0) return false
            if (stock != other.stock) return false
            // List equality compares the shops pairwise in order via AroundShop.equals, so the
            // same shops in a different order make two entries unequal.
            if (shops != other.shops) return false

            return true
        }

        override fun hashCode(): Int {
            var result = sa_id?.hashCode() ?: 0
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + (city?.hashCode() ?: 0)
            result = 31 * result + (place?.hashCode() ?: 0)
            result = 31 * result + (post?.hashCode() ?: 0)
            result = 31 * result + earnest_money.hashCode()
            result = 31 * result + earnest_count
            result = 31 * result + price.hashCode()
            result = 31 * result + stock
            // The list hash depends on each shop's hash and on their order, in line with the
            // ordered comparison in equals.
            result = 31 * result + (shops?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Every field defaults to an empty string, so a DocLink, and therefore a Guide, can be built
     * with no arguments.
     */
    class DocLink(
        val title: String = "",
        val detail: String = "",
        val link: String = ""
    ) {
        /**
         * url reads link, so the two names always give the same value.
         */
        val url get() = link
        override fun toString(): String {
            return "DocLink(title=$title, detail=$detail, link=$link)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as DocLink

            if (title != other.title) return false
            if (detail != other.detail) return false
            if (link != other.link) return false

            return true
        }

        override fun hashCode(): Int {
            var result = title?.hashCode() ?: 0
            result = 31 * result + (detail?.hashCode() ?: 0)
            result = 31 * result + (link?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Four guide documents; each defaults to its own empty DocLink, so Guide() never holds a null
     * entry.
     */
    class Guide(
        val creator: DocLink = DocLink(),
        val join: DocLink = DocLink(),
        val prepare: DocLink = DocLink(),
        val progress: DocLink = DocLink()
    ) {
        // The screens name the guides by their step: create, nearby (to join), prepare, running.
        val create get() = creator
        val nearby get() = join
        val running get() = progress
        /**
         * Two guides are equal when all four links match by DocLink.equals, that is, by title,
         * detail and link.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Guide

            if (creator != other.creator) return false
            if (join != other.join) return false
            if (prepare != other.prepare) return false
            if (progress != other.progress) return false

            return true
        }

        override fun hashCode(): Int {
            var result = creator?.hashCode() ?: 0
            result = 31 * result + (join?.hashCode() ?: 0)
            result = 31 * result + (prepare?.hashCode() ?: 0)
            result = 31 * result + (progress?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Guide(creator=$creator, join=$join, prepare=$prepare, progress=$progress)"
        }
    }

    /**
     * sas_id, sa_id and earnest_transaction_id are var and all feed equals and hashCode. Changing one
     * on an instance already stored in a HashSet or used as a map key leaves it filed under the
     * old hash.
     */
    class ShopAllianceShop(
        var sas_id: Int,
        var sa_id: String,
        val sid: Int,
        val shop_name: String,
        val setting: String,
        val earnest_money: Double,
        val earnest_balance: Double,
        val earnest_trade_no: String,
        var earnest_transaction_id: String?,
        val qr: String?,
        val wx_open_id: String?,
        val rp_amount: Double,
        val transaction_count: Int
    ) {
        /**
         * These setters write the backing fields directly, so a change shows under both names and
         * in equals and hashCode at once.
         */
        var sasId: Int get() = sas_id; set(value) { sas_id = value }
        var saId: String get() = sa_id; set(value) { sa_id = value }
        val shopName get() = shop_name
        val earnestMoney get() = earnest_money
        val earnestBalance get() = earnest_balance
        var earnestTransactionId: String? get() = earnest_transaction_id; set(value) { earnest_transaction_id = value }
        val wxOpenId get() = wx_open_id
        val rpAmount get() = rp_amount
        val transactionCount get() = transaction_count
        /**
         * Computed on each read from isReady, so it follows later changes to
         * earnest_transaction_id.
         */
        val isComplete get() = isReady()

        // 已有交易号、二维码且金额大于 0
        fun isReady(): Boolean {
            // All three must hold: with a transaction id and a QR code but an rp_amount of 0.0 the
            // shop is not ready, and a NaN amount also fails the > 0 test.
            return earnest_transaction_id != null && qr != null && rp_amount > 0
        }

        override fun toString(): String {
            return "ShopAllianceShop(sas_id=$sas_id, sa_id=$sa_id, sid=$sid, shop_name=$shop_name, setting=$setting, earnest_money=$earnest_money, earnest_balance=$earnest_balance, earnest_trade_no=$earnest_trade_no, earnest_transaction_id=$earnest_transaction_id, qr=$qr, wx_open_id=$wx_open_id, rp_amount=$rp_amount, transaction_count=$transaction_count)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ShopAllianceShop

            // The ids come first in the comparison, but every field must match: two records with
            // the same ids and a different earnest_balance are unequal.
            if (sas_id != other.sas_id) return false
            if (sa_id != other.sa_id) return false
            if (sid != other.sid) return false
            if (shop_name != other.shop_name) return false
            if (setting != other.setting) return false
            if (earnest_money.compareTo(other.earnest_money) != 0) return false
            if (earnest_balance.compareTo(other.earnest_balance) != 0) return false
            if (earnest_trade_no != other.earnest_trade_no) return false
            if (earnest_transaction_id != other.earnest_transaction_id) return false
            if (qr != other.qr) return false
            if (wx_open_id != other.wx_open_id) return false
            if (rp_amount.compareTo(other.rp_amount) != 0) return false
            if (transaction_count != other.transaction_count) return false

            return true
        }

        override fun hashCode(): Int {
            var result = sas_id
            result = 31 * result + (sa_id?.hashCode() ?: 0)
            result = 31 * result + sid
            result = 31 * result + (shop_name?.hashCode() ?: 0)
            result = 31 * result + (setting?.hashCode() ?: 0)
            result = 31 * result + earnest_money.hashCode()
            result = 31 * result + earnest_balance.hashCode()
            result = 31 * result + (earnest_trade_no?.hashCode() ?: 0)
            result = 31 * result + (earnest_transaction_id?.hashCode() ?: 0)
            result = 31 * result + (qr?.hashCode() ?: 0)
            result = 31 * result + (wx_open_id?.hashCode() ?: 0)
            result = 31 * result + rp_amount.hashCode()
            result = 31 * result + transaction_count
            return result
        }
    }

    /**
     * Fields declared var can change after construction, directly or through the camelCase
     * accessors below; fields declared val keep the value they hold once the object exists.
     */
    var sa_id = ""
    var master_sid = 0
    var coordinate = ""
    var city = ""
    var place = ""
    val title: String = ""
    val post: String? = null
    /**
     * Both dates are nullable, and equals treats null as a value: a null begin_at equals only
     * another null.
     */
    var begin_at: Date? = null
    var expire_at: Date? = null
    var earnest_money = 0.0
    val price = 0.0
    val rp_amount = 0.0
    val stock = 0
    var earnest_count = 0

    /**
     * around starts null; a null list and an empty list are unequal under equals and give
     * different hashes.
     */
    val around: List<Around>? = null
    val guide: Guide = Guide()
    val mp3: String? = null
    /**
     * A mutable list: adding or removing a shop changes this alliance's equals and hashCode
     * results, since both read the list's contents.
     */
    var shops: MutableList<ShopAllianceShop>? = null
    val shop_count_limit = 0
    val invite_string: String = ""
    val guest_count = 0
    val transaction_count = 0
    val brief: String = ""
    val cover: String = ""

    // The screens read the fields under camelCase names; the JSON keeps the snake_case ones.
    var saId: String get() = sa_id; set(value) { sa_id = value }
    var masterSid: Int get() = master_sid; set(value) { master_sid = value }
    var beginAt: Date? get() = begin_at; set(value) { begin_at = value }
    var expireAt: Date? get() = expire_at; set(value) { expire_at = value }
    var earnestMoney: Double get() = earnest_money; set(value) { earnest_money = value }
    var earnestCount: Int get() = earnest_count; set(value) { earnest_count = value }
    /**
     * Read-only aliases for fields declared val.
     */
    val rpAmount get() = rp_amount
    val shopCountLimit get() = shop_count_limit
    val inviteString get() = invite_string
    val guestCount get() = guest_count
    val transactionCount get() = transaction_count


    /**
     * The nested lists and guide print through their own toString, so the output includes every
     * shop, nearby entry and guide link.
     */
    override fun toString(): String {
        return "ShopAlliance(sa_id=$sa_id, master_sid=$master_sid, coordinate=$coordinate, city=$city, place=$place, title=$title, post=$post, earnest_money=$earnest_money, earnest_count=$earnest_count, price=$price, rp_amount=$rp_amount, stock=$stock, mp3=$mp3, begin_at=$begin_at, expire_at=$expire_at, shops=$shops, around=$around, guide=$guide, shop_count_limit=$shop_count_limit, invite_string=$invite_string, guest_count=$guest_count, transaction_count=$transaction_count, brief=$brief, cover=$cover)"
    }

    /**
     * Compares every field that toString prints. Dates compare by Date.equals, that is, by their
     * millisecond time, and the nested lists and guide compare by their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShopAlliance

        if (sa_id != other.sa_id) return false
        if (master_sid != other.master_sid) return false
        if (coordinate != other.coordinate) return false
        if (city != other.city) return false
        if (place != other.place) return false
        if (title != other.title) return false
        if (post != other.post) return false
        // As in the nested types, doubles go through compareTo, so an earnest_money of 0.0 and one
        // of -0.0 count as different.
        if (earnest_money.compareTo(other.earnest_money) != 0) return false
        if (earnest_count != other.earnest_count) return false
        if (price.compareTo(other.price) != 0) return false
        if (rp_amount.compareTo(other.rp_amount) != 0) return false
        if (stock != other.stock) return false
        if (mp3 != other.mp3) return false
        if (begin_at != other.begin_at) return false
        if (expire_at != other.expire_at) return false
        if (shops != other.shops) return false
        if (around != other.around) return false
        if (guide != other.guide) return false
        if (shop_count_limit != other.shop_count_limit) return false
        if (invite_string != other.invite_string) return false
        if (guest_count != other.guest_count) return false
        if (transaction_count != other.transaction_count) return false
        if (brief != other.brief) return false
        if (cover != other.cover) return false

        return true
    }

    /**
     * Folds the same fields as equals, in the same order, multiplying by 31 at each step, so
     * alliances that are equal also hash alike; Int fields are added as they are.
     */
    override fun hashCode(): Int {
        var result = sa_id?.hashCode() ?: 0
        result = 31 * result + master_sid
        result = 31 * result + (coordinate?.hashCode() ?: 0)
        result = 31 * result + (city?.hashCode() ?: 0)
        result = 31 * result + (place?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (post?.hashCode() ?: 0)
        result = 31 * result + earnest_money.hashCode()
        result = 31 * result + earnest_count
        result = 31 * result + price.hashCode()
        result = 31 * result + rp_amount.hashCode()
        result = 31 * result + stock
        result = 31 * result + (mp3?.hashCode() ?: 0)
        result = 31 * result + (begin_at?.hashCode() ?: 0)
        result = 31 * result + (expire_at?.hashCode() ?: 0)
        // Depends on the current contents of shops, so this hash changes whenever that list is
        // edited.
        result = 31 * result + (shops?.hashCode() ?: 0)
        result = 31 * result + (around?.hashCode() ?: 0)
        result = 31 * result + (guide?.hashCode() ?: 0)
        result = 31 * result + shop_count_limit
        result = 31 * result + (invite_string?.hashCode() ?: 0)
        result = 31 * result + guest_count
        result = 31 * result + transaction_count
        // brief and cover are non-null, so their hashes are taken directly without a fallback.
        result = 31 * result + brief.hashCode()
        result = 31 * result + cover.hashCode()
        return result
    }


}
