/*
 * Builds a form for adding a points gift. Rows in an ItemAdapter edit one shared IntegralGift
 * through image picking and text or number dialogs, and each accepted edit sets dirty. The bottom
 * button validates the gift with check() and posts gift.toString() to integral_gifts; a non-null
 * reply clears dirty and leaves the screen. Pressing back while dirty goes through confirmLeave
 * first.
 */
package com.dortabex.cashier.app.marketing.simple.mng

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ImageUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.GlideApp
import com.dortabex.cashier.extension.imageUrl
import com.dortabex.cashier.extension.styleButton
import com.dortabex.cashier.model.IntegralGift
import e3.i_2
import e3.z_2
import com.dortabex.cashier.application.BaseActivity
import ld.ActivitySvcAddBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import rd.ApiRequest
import rd.DialogHelper
import rd.ImagePicker
import session.AppSession

class IntegralAddActivity : BaseActivity() {
    private lateinit var binding: ActivitySvcAddBinding
    private val adapter = ItemAdapter()
    private val gift = IntegralGift()
    // Set when the form has unsaved changes
    private var dirty = false

    override fun onBackPressed() {
        if (dirty)
            confirmLeave { super.onBackPressed() }
        else
            super.onBackPressed()
    }

    /**
     * Decodes the picked file, scales it to 720 px wide with integer height math (1440x1080
     * becomes 720x540), then uploads it. A non-empty result previews the local file in target and
     * hands the returned string to onUploaded. An empty result only shows an alert, so the
     * caller's state stays unchanged.
     */
    private fun pickImage(target: ImageView, onUploaded: (s: String) -> Unit) =
        ImagePicker.pick(this@IntegralAddActivity) { path ->
            var bitmap = BitmapFactory.decodeFile(path) ?: run {
                DialogHelper.toast("图片读取错误")
                return@pick
            }
            // Scale to 720px wide, keeping the aspect ratio
            bitmap = ImageUtils.l(bitmap, 720, 720 * bitmap.height / bitmap.width)
            val hud = KProgressHUD(this@IntegralAddActivity).p()
            ImagePicker.upload(bitmap) { img ->
                hud.i()
                if (img != "") {
                    // The preview loads the local path, not the uploaded value.
                    GlideApp.with(this@IntegralAddActivity).load(path)
                        .placeholder(R.mipmap.cover)
                        .transform(i_2(), z_2(8)).into(target)
                    onUploaded(img)
                } else DialogHelper.alert(this@IntegralAddActivity, "图片处理失败")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySvcAddBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "添加礼品"
        // A shop id of 0 closes the screen at once; dirty is still false, so no confirmation
        // appears, and the return skips building the rows.
        if (AppSession.session().shop().sid() == 0) {
            onBackPressed()
            return
        }
        intent.putExtra("title", title.toString())

        // The gift is tied to the current session's shop before any row edits it.
        gift.sid = AppSession.session().shop().sid()

        adapter += SpacerItem("必填项").build()

        adapter += BalanceItemRow("主图", "点击选图")
            .icon(R.mipmap.cover, imageUrl(gift.img))
            .onClick {
                val v = it.findViewById<ImageView>(R.id.cell_link_higher_icon)
                pickImage(v) {
                    dirty = true
                    gift.img = it
                }
            }.build()

        adapter += BalanceItemRow("礼品名称", gift.title.ifEmpty { "填写" })
            .onClick {
                val v = it.findViewById<TextView>(R.id.cell_link_higher_detail)
                DialogHelper.inputText(this@IntegralAddActivity, "礼品名称", "2个字以上") {
                    // Only names of three or more characters are accepted; a two-character name
                    // gets the too-short toast.
                    if (it.length > 2) {
                        dirty = true
                        gift.title = it
                        v.text = it
                    } else
                        DialogHelper.toast("名称过短")
                }
            }.build()

        adapter += BalanceItemRow("积分价值", gift.integral.takeIf { it != 0 }?.toString() ?: "填写")
            .onClick {
                val v = it.findViewById<TextView>(R.id.cell_link_higher_detail)
                DialogHelper.inputNumber(this@IntegralAddActivity, "积分价值", "") {
                    // Zero and negative numbers are rejected; accepted values are stored through
                    // toInt().
                    if (it > 0) {
                        dirty = true
                        gift.integral = it.toInt()
                        v.text = it.toString()
                    } else
                        DialogHelper.toast("请填写大于0的数字")
                }
            }.build()

        adapter += SpacerItem("礼品配图").build()

        // Adds one row per existing slot in gift.list, so an empty list adds no rows. Picking an
        // image replaces that slot and never changes the list's length.
        gift.list.forEachIndexed { index, item ->
            adapter += BalanceItemRow("配图 [${index + 1}]", "点击选图")
                .icon(R.mipmap.cover, imageUrl(item))
                .onClick {
                    val v = it.findViewById<ImageView>(R.id.cell_link_higher_icon)
                    pickImage(v) {
                        dirty = true
                        // Each row's closure keeps its own index, so it overwrites only its slot.
                        gift.list[index] = it
                    }
                }.build()
        }

        adapter.attachTo(binding.recyclerButtonRecycler)

        binding.recyclerButtonButton.apply {
            styleButton(this, true)
            text = "添加"
            setOnClickListener {
                // check() reports invalid input by throwing; its message is toasted and nothing is
                // sent.
                try {
                    gift.check()
                } catch (e: Exception) {
                    DialogHelper.toast(e.message)
                    return@setOnClickListener
                }
                val hud = KProgressHUD.h(this@IntegralAddActivity).p()
                ApiRequest("integral_gifts").post(gift.toString()) {
                    hud.i()
                    // The HUD is dismissed either way, but on a null reply dirty stays set and the
                    // screen stays open.
                    if (it != null) {
                        // Clearing dirty before the success callback's onBackPressed lets it leave
                        // without the confirmation.
                        dirty = false
                        DialogHelper.showSuccess(this@IntegralAddActivity) { onBackPressed() }
                    }
                }
            }
        }
    }
}
