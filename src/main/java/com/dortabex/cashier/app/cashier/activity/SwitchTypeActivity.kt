/*
 * Lets the cashier choose what the current bill is for, then hands off to buying, or to settlement
 * for a recharge. All state lives on the shared bill from ShopData.UserManager. setupTypeList
 * reads the bill's member and promotion to build the BuyType rows. Each row's listener writes its
 * ShopCate back onto the bill before starting the next activity. Recharge asks for an amount,
 * replaces the bill's items with one recharge line and opens SettlementActivity, and going back
 * resets the category and promotion.
 */
package com.dortabex.cashier.app.cashier.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.view.View
import android.widget.ListView
import app.ui.ids.ViewIds
import app.buy.bill.BuyItem
import app.bluetooth.printer.BuyTypeAdapter
import app.bluetooth.printer.BuyTypeAdapter.BuyType
import app.bluetooth.printer.MemberCardRenderer
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.DialogUtils
import java.math.BigDecimal

class SwitchTypeActivity : BaseActivity() {
    /**
     * Used by every plain purchase row. The category is stored on the bill before BuyActivity
     * starts, so that screen reads the choice from the bill rather than the intent, and the member
     * card view is the shared element named "member".
     */
    private val buyListener: (ShopCate) -> Unit = {
        ShopData.UserManager.currentBill()!!.apply {
            shopCate = it
        }
        val intent = Intent(this, BuyActivity::class.java)
        this.startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(
                this,
                this.findViewById(ViewIds.switch_type_member),
                "member"
            ).toBundle()
        )
    }

    /**
     * Attached only to the recharge row, which setupTypeList adds only when the bill's promotion
     * is non-null with sellTypeId 3; the promotion!! below depends on that check.
     */
    private val rechargeListener: (ShopCate) -> Unit = {
        ShopData.UserManager.currentBill()!!.apply {
            shopCate = it
        }

        val promotion = ShopData.UserManager.currentBill()!!.promotion!!
        val desc = "名称：${promotion.cardName}\n余额：${promotion.moneyBalance?.toMoneyString()}"
        DialogUtils.showDecimalInputDialog(this, "充值金额", desc, "请填写充值金额", "") { result ->
            if (result > 0) {
                // Runs only for a positive amount; zero or a negative entry does nothing, leaving
                // shopCate set but items untouched. Clearing first makes the recharge line the
                // bill's only item.
                val user = ShopData.UserManager.currentBill()!!.apply { this.items.clear() }
                // The amount is built from result.toString(), so an entry of 50.5 stays exactly
                // 50.5 instead of the long binary expansion that the BigDecimal(double)
                // constructor produces.
                user.items.add(
                    BuyItem(
                        ShopData.UserManager.currentShop()!!.sid, promotion.mpid,
                        promotion.cardName,
                        1,
                        4, BigDecimal(result.toString()),
                        1,
                        BigDecimal(10),
                        0
                    )
                )
                val intent = Intent(this, SettlementActivity::class.java)
                this.startActivity(
                    intent,
                    ActivityOptions.makeSceneTransitionAnimation(
                        this,
                        this.findViewById(ViewIds.switch_type_member),
                        "member"
                    ).toBundle()
                )
            }
        }
    }

    private fun setupTypeList() {
        val cardView = this.findViewById<View>(ViewIds.switch_type_member) as CardView
        MemberCardRenderer.bindMemberInfo(
            cardView,
            ShopData.UserManager.currentBill()!!.member!!
        )
        MemberCardRenderer.bindMemberCard(
            cardView,
            ShopData.UserManager.currentBill()!!
        )

        val types = arrayListOf<BuyType>()
        // A walk-in (no member uid) gets only Project and Product; a member also gets card-based options.
        if (ShopData.UserManager.currentBill()!!.memberInfo.kind == 0) {
            types.add(BuyType(ShopCate.Project, R.mipmap.type_project, "项目", buyListener))
            types.add(BuyType(ShopCate.Product, R.mipmap.type_product, "商品", buyListener))
        } else {
            val cat = ShopData.UserManager.currentBill()!!.promotion
            // With a sellTypeId 3 promotion, every row is card-paid and the last row recharges
            // that card. Any other member, including one with no promotion, gets the four standard
            // rows, and their 储值卡 row uses buyListener, not the recharge flow.
            if (cat != null && cat.sellTypeId == 3) {
                types.add(
                    BuyType(
                        ShopCate.Project,
                        R.mipmap.type_project,
                        "划卡消费 项目",
                        buyListener
                    )
                )

                types.add(
                    BuyType(
                        ShopCate.CountingCard,
                        R.mipmap.type_number_card,
                        "划卡购买 次卡",
                        buyListener
                    )
                )
                types.add(
                    BuyType(
                        ShopCate.Product,
                        R.mipmap.type_product,
                        "划卡购买 商品",
                        buyListener
                    )
                )
                types.add(
                    BuyType(
                        ShopCate.CardRecharge,
                        R.mipmap.type_recharge,
                        "储值卡充值",
                        rechargeListener
                    )
                )
            } else {
                types.add(BuyType(ShopCate.Project, R.mipmap.type_project, "项目", buyListener))
                types.add(
                    BuyType(
                        ShopCate.CountingCard,
                        R.mipmap.type_number_card,
                        "次卡",
                        buyListener
                    )
                )
                types.add(BuyType(ShopCate.Product, R.mipmap.type_product, "商品", buyListener))
                types.add(BuyType(ShopCate.DiscountCard, R.mipmap.type_member_card, "储值卡", buyListener))
            }
        }

        val listView = this.findViewById<ListView>(ViewIds.switch_type_list)
        listView.adapter = BuyTypeAdapter(this, types)
    }

    /**
     * The reset happens after super.onBackPressed, so a later return starts from Project with no
     * card selected. If the bill is already gone, ?. skips both assignments.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ShopData.UserManager.currentBill()?.shopCate = ShopCate.Project
        ShopData.UserManager.currentBill()?.promotion = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_switch_type)
        title = "购买类型"


        if (ShopData.UserManager.currentBill() == null) {
            this.navigateToBoot()
        } else {
            setupTypeList()
        }
        intent.putExtra("title", title.toString())
    }

    /**
     * The bill is checked again on every resume, so if it was cleared while another screen was on
     * top, navigateToBoot is called on return.
     */
    override fun onResume() {
        super.onResume()
        if (ShopData.UserManager.currentBill() == null) {
            this.navigateToBoot()
        }
    }
}
