package applymentform

/** The legal person's ID card: both sides' photos, the holder's name and the card number. */
class IdCardFragment : MaterialFragment() {
    override fun fill() {
        val c = form.idCard
        photo("身份证人像面", c.frontUrl) { c.frontUrl = it }
        photo("身份证国徽面", c.backUrl) { c.backUrl = it }
        text("法人姓名", "填写身份证上的姓名", c.name) { c.name = it }
        text("身份证号", "填写18位身份证号", c.number) { c.number = it }
    }

    override fun done() = form.isIdCardDone()
    override fun missing() = form.missing().firstOrNull { it.contains("身份证") || it.contains("法人姓名") }
}
