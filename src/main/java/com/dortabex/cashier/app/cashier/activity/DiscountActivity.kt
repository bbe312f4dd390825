/*
 * Lets the user edit the discount and quantities of the current bill on the member card, then
 * picks the next step. setupActionButton clears the bill's payments and sync flag and binds the
 * card with editable items. Each edit calls onMemberRefresh, which redraws the totals and integral
 * button. The next button depends on the first item's sellTypeId and on whether the shop has users
 * for the role lookup. Going back undoes the edits made here by restoring the discount, quantities
 * and integral.
 */
package com.dortabex.cashier.app.cashier.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.widget.Button
import app.bluetooth.printer.MemberCardRenderer
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository as UserManager
import java.math.BigDecimal

class DiscountActivity : BaseActivity() {

    /**
     * Reads the bill afresh on every call, so it always redraws from the bill's current state.
     */
    private val onMemberRefresh: () -> Unit = {
        MemberCardRenderer.bindTotals(this, findViewById(R.id.discount_member), UserManager.currentBill()!!)
        MemberCardRenderer.bindIntegralButton(findViewById(R.id.discount_member), UserManager.currentBill()!!)
    }

    private fun setupActionButton() {
        // Runs on each creation, so a bill that reaches settlement again starts with no earlier
        // payments.
        UserManager.currentBill()!!.sync = false
        UserManager.currentBill()!!.payments.clear()
        val memberCard = findViewById<CardView>(R.id.discount_member)
        MemberCardRenderer.bindMemberInfo(memberCard, UserManager.currentBill()!!.member!!)
        MemberCardRenderer.bindMemberCard(memberCard, UserManager.currentBill()!!)
        MemberCardRenderer.bindEditableItems(this, memberCard, UserManager.currentBill()!!, onMemberRefresh)
        // Only the first item's sellTypeId decides the route. An empty item list takes the else
        // branch to settlement.
        if (UserManager.currentBill()!!.items.size > 0 && arrayOf(6, 8).contains(UserManager.currentBill()!!.items[0].sellTypeId)) {
            // This lookup runs synchronously inside onCreate. A non-empty result sends the user to
            // pick a waiter; an empty one lets the bill be submitted directly.
            val users = CApp.database.userDataSource().listUsersByRole(UserManager.currentShop()!!.sid)
            if (users.isNotEmpty()) {
                findViewById<Button>(R.id.discount_next_btn).text = "下一步"
                findViewById<Button>(R.id.discount_next_btn).setOnClickListener {
                    val intent = Intent(this, WaiterActivity::class.java)
                    startActivity(
                            intent,
                            ActivityOptions.makeSceneTransitionAnimation(this, findViewById(R.id.discount_member), "member").toBundle()
                    )
                }
            } else {
                findViewById<Button>(R.id.discount_next_btn).text = "出票"
                findViewById<Button>(R.id.discount_next_btn).setOnClickListener {
                    UserManager.currentBill()!!.submit(this)
                }
            }
        } else {
            findViewById<Button>(R.id.discount_next_btn).text = "下一步"
            findViewById<Button>(R.id.discount_next_btn).setOnClickListener {
                val intent = Intent(this, SettlementActivity::class.java)
                startActivity(
                        intent,
                        ActivityOptions.makeSceneTransitionAnimation(this, findViewById(R.id.discount_member), "member").toBundle()
                )
            }
        }
    }

    override fun onBackPressed() {
        // The bill is changed after super.onBackPressed(). The safe calls let this run without
        // error when no bill exists.
        super.onBackPressed()
        UserManager.currentBill()?.discount = BigDecimal(10)
        UserManager.currentBill()?.items?.forEach { it.amount = 1 } // 强制设置数量为1
        // Only a bill with exactly one item of sellTypeId 6 is emptied. For example, two items
        // with the first of type 6 are kept.
        if (UserManager.currentBill()?.items?.size == 1 && UserManager.currentBill()?.items?.get(0)?.sellTypeId == 6) {
            UserManager.currentBill()!!.items.clear()
        }
        UserManager.currentBill()?.integral = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discount)
        if (UserManager.currentBill() == null) {
            navigateToBoot()
        } else {
            // The title depends on the category, but the extra always stores "折扣与数量".
            title = if (UserManager.currentBill()!!.shopCate == ShopCate.UseCountingCard) "次数" else "折扣与数量"
            intent.putExtra("title", "折扣与数量")
            setupActionButton()
        }
    }

    /**
     * Redraws the totals each time the screen returns to the front, such as after coming back from
     * settlement or the waiter screen.
     */
    override fun onResume() {
        super.onResume()
        if (UserManager.currentBill() == null) {
            navigateToBoot()
        } else {
            MemberCardRenderer.bindTotals(this, findViewById(R.id.discount_member), UserManager.currentBill()!!)
            MemberCardRenderer.bindIntegralButton(findViewById(R.id.discount_member), UserManager.currentBill()!!)
        }
    }
}
