package fd

import org.json.JSONObject

/**
 * The materials of a WeChat Pay merchant applyment, filled in step by step: the business licence,
 * the legal person's ID card, photos of the premises, the settlement account and the shop's
 * contact. A step is pending once the steps before it are done, and done when its required
 * materials are all there.
 */
class ApplymentForm {
    class License {
        var imageUrl = ""
        var code = ""
        var legalPerson = ""
        var name = ""
        var address = ""
        var type = ""
    }

    class IdCard {
        var frontUrl = ""
        var backUrl = ""
        var name = ""
        var number = ""
    }

    class Pic {
        var doorUrl = ""
        var insideUrl = ""
        /** The hygiene permit, needed only for food businesses. */
        var permitUrl = ""
    }

    class Account {
        var bankName = ""
        var accountNo = ""
        var accountName = ""
    }

    class Shop {
        var shortName = ""
        var contactName = ""
        var contactPhone = ""
        var contactEmail = ""
    }

    var license = License()
    var idCard = IdCard()
    var pic = Pic()
    var account = Account()
    var shop = Shop()
    /** The account that files the applyment and the shop it is for. */
    private var user = 0
    private var merchant = 0
    /** Whether the business is a food one (its premises photos include the hygiene permit). */
    var food = false

    /** What the form still lacks, in step order, as the message the user sees. */
    fun missing(): List<String> {
        val out = mutableListOf<String>()
        if (license.imageUrl.isBlank()) out.add("请上传营业执照照片")
        if (license.code.length < 10 || license.legalPerson.length < 2 || license.name.length < 2 ||
            license.address.length < 2 || license.type.length < 2) out.add("请填写营业执照信息")
        if (idCard.frontUrl.isBlank()) out.add("请上传法人身份证人像面")
        if (idCard.backUrl.isBlank()) out.add("请上传法人身份证国徽面")
        if (idCard.name.isBlank()) out.add("请填写法人姓名")
        if (!idCard.number.matches(Regex("\\d{17}[\\dXx]"))) out.add("请填写正确的身份证号")
        if (pic.doorUrl.isBlank()) out.add("请上传门头照片")
        if (pic.insideUrl.isBlank()) out.add("请上传店内环境照片")
        if (food && pic.permitUrl.isBlank()) out.add("请上传卫生许可证照片")
        if (account.bankName.isBlank()) out.add("请选择开户银行")
        if (!account.accountNo.matches(Regex("\\d{12,19}"))) out.add("请填写正确的银行账号")
        if (account.accountName.isBlank()) out.add("请填写开户名称")
        if (shop.shortName.isBlank()) out.add("请填写商户简称")
        if (!shop.contactPhone.matches(Regex("1[3-9]\\d{9}"))) out.add("请填写正确的联系手机")
        if (!shop.contactEmail.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) out.add("请填写正确的联系邮箱")
        return out
    }

    fun isLicenseDone() = license.imageUrl.isNotBlank() && license.code.length >= 10 && license.legalPerson.length >= 2 &&
        license.name.length >= 2 && license.address.length >= 2 && license.type.length >= 2
    fun isIdCardDone() = idCard.frontUrl.isNotBlank() && idCard.backUrl.isNotBlank() && idCard.name.isNotBlank() &&
        idCard.number.matches(Regex("\\d{17}[\\dXx]"))
    fun isPicDone() = pic.doorUrl.isNotBlank() && pic.insideUrl.isNotBlank() && (!food || pic.permitUrl.isNotBlank())
    fun isAccountDone() = account.bankName.isNotBlank() && account.accountNo.matches(Regex("\\d{12,19}")) &&
        account.accountName.isNotBlank()
    fun isShopDone() = shop.shortName.isNotBlank() && shop.contactPhone.matches(Regex("1[3-9]\\d{9}")) &&
        shop.contactEmail.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))

    // A step waits for the ones before it.
    fun isLicensePending() = !isLicenseDone()
    fun isIdCardPending() = isLicenseDone() && !isIdCardDone()
    fun isPicPending() = isLicenseDone() && isIdCardDone() && !isPicDone()
    fun isAccountPending() = isLicenseDone() && isIdCardDone() && isPicDone() && !isAccountDone()
    fun isShopPending() = isLicenseDone() && isIdCardDone() && isPicDone() && isAccountDone() && !isShopDone()

    fun isComplete() = missing().isEmpty()

    fun setUserId(id: Int) { user = id }
    fun setMerchantId(id: Int) { merchant = id }

    fun copyFrom(other: ApplymentForm) {
        if (other !== this) fromJson(other.toJson())
    }

    fun toJson(): JSONObject = JSONObject()
        .put("license", JSONObject().put("image_url", license.imageUrl).put("code", license.code)
            .put("legal_person", license.legalPerson).put("name", license.name).put("address", license.address)
            .put("type", license.type))
        .put("id_card", JSONObject().put("front_url", idCard.frontUrl).put("back_url", idCard.backUrl)
            .put("name", idCard.name).put("number", idCard.number))
        .put("pic", JSONObject().put("door_url", pic.doorUrl).put("inside_url", pic.insideUrl)
            .put("permit_url", pic.permitUrl))
        .put("account", JSONObject().put("bank_name", account.bankName).put("account_no", account.accountNo)
            .put("account_name", account.accountName))
        .put("shop", JSONObject().put("short_name", shop.shortName).put("contact_name", shop.contactName)
            .put("contact_phone", shop.contactPhone).put("contact_email", shop.contactEmail))
        .put("user_id", user).put("merchant_id", merchant).put("food", food)

    fun fromJson(json: JSONObject): ApplymentForm {
        json.optJSONObject("license")?.let {
            license.imageUrl = it.optString("image_url"); license.code = it.optString("code")
            license.legalPerson = it.optString("legal_person"); license.name = it.optString("name")
            license.address = it.optString("address"); license.type = it.optString("type")
        }
        json.optJSONObject("id_card")?.let {
            idCard.frontUrl = it.optString("front_url"); idCard.backUrl = it.optString("back_url")
            idCard.name = it.optString("name"); idCard.number = it.optString("number")
        }
        json.optJSONObject("pic")?.let {
            pic.doorUrl = it.optString("door_url"); pic.insideUrl = it.optString("inside_url")
            pic.permitUrl = it.optString("permit_url")
        }
        json.optJSONObject("account")?.let {
            account.bankName = it.optString("bank_name"); account.accountNo = it.optString("account_no")
            account.accountName = it.optString("account_name")
        }
        json.optJSONObject("shop")?.let {
            shop.shortName = it.optString("short_name"); shop.contactName = it.optString("contact_name")
            shop.contactPhone = it.optString("contact_phone"); shop.contactEmail = it.optString("contact_email")
        }
        user = json.optInt("user_id", user)
        merchant = json.optInt("merchant_id", merchant)
        food = json.optBoolean("food", food)
        return this
    }
}
