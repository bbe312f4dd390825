package applymentform

/** Photos of the premises: the shop front, inside, and a food business's hygiene permit. */
class PicUploadFragment : MaterialFragment() {
    override fun fill() {
        val p = form.pic
        photo("门头照片", p.doorUrl) { p.doorUrl = it }
        photo("店内环境照片", p.insideUrl) { p.insideUrl = it }
        if (form.food) photo("卫生许可证照片", p.permitUrl) { p.permitUrl = it }
    }

    override fun done() = form.isPicDone()
    override fun missing() = form.missing().firstOrNull { it.contains("照片") && !it.contains("营业执照") }
}
