package applymentform

import session.AppSession

/** The shop as customers and WeChat Pay see it: its short name and its contact. */
class ShopFragment : MaterialFragment() {
    override fun fill() {
        val s = form.shop
        if (s.shortName.isBlank()) s.shortName = AppSession.shopState().name()
        text("商户简称", "顾客付款时看到的名称", s.shortName) { s.shortName = it }
        text("联系人", "填写联系人姓名", s.contactName) { s.contactName = it }
        text("联系手机", "填写联系人手机号", s.contactPhone, true) { s.contactPhone = it }
        text("联系邮箱", "填写联系邮箱", s.contactEmail) { s.contactEmail = it }
    }

    override fun done() = form.isShopDone()
    override fun missing() = form.missing().firstOrNull { it.contains("商户简称") || it.contains("联系") }
}
