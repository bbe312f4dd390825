/*
 * Lists the shop's vouchers as cards in an ItemAdapter. A leading card opens
 * ShopVoucherAddActivity, and a placeholder appears when there are no vouchers. onResume reloads
 * VoucherRepository each time the screen becomes visible, and refreshList rebuilds every row from
 * VoucherRepository.list(). Tapping a voucher card opens its mini program page, while a long press
 * asks for confirmation and then deletes the voucher.
 */
package com.dortabex.cashier.app.mall.voucher

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.support.v4.content.res.ResourcesCompat
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.colorOf
import com.dortabex.cashier.extension.formatMoney
import com.dortabex.cashier.extension.loadImage
import com.dortabex.cashier.extension.navigate
import com.dortabex.cashier.extension.toImageUrl
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import rd.MiniProgramLauncher
import ub.VoucherCardItem
import ub.VoucherRepository

class ShopVouchersActivity : BaseActivity() {
    lateinit var binding: ActivityAccountSettingBinding
    /**
     * The adapter is created once, attached to binding.recycler in onCreate, and cleared and
     * refilled by refreshList rather than replaced.
     */
    private val adapter = ItemAdapter()

    private fun showDeleteConfirm(voucher: VoucherRepository.Voucher) {
        DialogHelper.showConfirm(this, "删除${voucher.name()}", "确定删除吗？") { _, _ ->
            val hud = KProgressHUD(this).show()
            // After a successful delete the rows are rebuilt straight from
            // VoucherRepository.list() without a new load. On failure the HUD is dismissed with no
            // message.
            VoucherRepository.delete(voucher) { ok ->
                if (ok) {
                    refreshList()
                    DialogHelper.showSuccess(this, hud, "", 2000L) {}
                } else {
                    hud.dismiss()
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refreshList() {
        // Row order is fixed: a spacer, the add card, one card per voucher, and then the
        // placeholder only when the list is empty, so the add card stays visible even with no
        // vouchers.
        adapter.clear()
        adapter.add(SpacerItem().build())
        adapter.add(
            VoucherCardItem()
                .bind {
                    it.title().text = ""
                    it.subtitle().text = ""
                    it.hint().visibility = View.VISIBLE
                    it.image().setImageResource(R.mipmap.add_center)
                    it.image().background =
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.distribution_picture_dotted_frame,
                            theme
                        )
                }
                .onClick { s -> goToAddVoucher(s) }
                .build()
        )
        VoucherRepository.list().forEach { member ->
            adapter.add(
                VoucherCardItem()
                    .bind {
                        // image uses a fixed picture for list items
                        loadImage(
                            it.image(),
                            toImageUrl("https://b.s.shop.example/101654926487_.pic.jpg"),
                            R.mipmap.cover
                        )
                        // Background and hint are set in both card binds, so each card kind writes
                        // them in full whenever it is bound.
                        it.image().background = null
                        it.hint().visibility = View.GONE
                        // The subtitle joins the formatted minimum spend, the name and validMonths
                        // in brackets. For example, validMonths 3 puts 3 before the months text.
                        it.title().text = "${formatMoney(member.faceValue())}现金券"
                        it.subtitle().text =
                            "${formatMoney(member.minSpend())}${member.name()}[${member.validMonths()}个月有效期]"

                        it.container().isLongClickable = true
                        it.container().setOnLongClickListener {
                            showDeleteConfirm(member)
                            // Returning true consumes the long press, so releasing it does not
                            // also fire the card's click handler.
                            true
                        }
                    }
                    .onClick { s -> openVoucherPage(member, s) }
                    .build()
            )
        }

        if (VoucherRepository.list().isEmpty()) {
            adapter.add(
                EmptyItem("暂无现金券", "")
                    .bind {
                        it.image().visibility = View.VISIBLE
                        it.image().setImageResource(R.mipmap.empty)
                        it.container().background = null
                        it.text().setTextColor(colorOf(R.color.muted))
                    }
                    .build()
            )
        }
        adapter.refresh()
    }

    private fun goToAddVoucher(s: View) {
        navigate(this, ShopVoucherAddActivity::class.java)
    }

    private fun openVoucherPage(voucher: VoucherRepository.Voucher, v: View) {
        // The voucher id becomes the id query parameter, and the completion callback does nothing.
        MiniProgramLauncher.open("/pages/voucher/voucher?a=1&id=${voucher.id()}") { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "现金券"
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adapter.attach(binding.recycler)
    }

    override fun onResume() {
        super.onResume()
        // load vouchers and refresh list
        val hud = KProgressHUD(this).show()
        // The HUD is dismissed whether loading succeeds or not. A failed load leaves the rows
        // unchanged, which on first open means the list stays empty.
        VoucherRepository.load { ok ->
            hud.dismiss()
            if (ok) refreshList()
        }
    }
}
