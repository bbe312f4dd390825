/*
 * Shows the bill records of the member card that ShopRepository marks as active. onCreate checks
 * that such a card exists and otherwise shows an error dialog that leaves the screen; initContent
 * then sets the title from the card's sell type, binds the card view, and has LinkAdapter load the
 * records for the card's mpid.
 */
package com.dortabex.cashier.app.manage.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository
import com.dortabex.cashier.utils.DialogUtils
import kotlinx.android.synthetic.main.activity_card_record.*
import app.cashier.member.ui.CardViewFactory
import app.shop.link.LinkAdapter

class CardRecordActivity : BaseActivity() {

    /**
     * Created with the activity when it is constructed, then attached to the list in initContent.
     */
    private val adapter = LinkAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_record)
        if (ShopRepository.UserManager.getActiveMemberCard() == null) {
            // Confirming the dialog calls onBackPressed, leaving the screen without loading
            // anything.
            DialogUtils.showConfirm(this, "参数错误") { _, _ -> onBackPressed() }
        } else {
            initContent()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initContent() {
        val type = ShopCate.fromValue(ShopRepository.UserManager.getActiveMemberCard()!!.sellTypeId)
        title = "${type?.displayName}账单"
        // The computed title is also written back into this activity's Intent under "title".
        intent.putExtra("title", title.toString())
        val cardHolder = CardViewFactory.createHolder(card_card)
        cardHolder.bind(ShopRepository.UserManager.getActiveMemberCard()!!)
        // The card's tip view is hidden after binding.
        cardHolder.tip.visibility = View.GONE
        card_record_list.adapter = adapter
        // The active card is read again here; the !! relies on it still being set after the check
        // in onCreate.
        adapter.loadCardRecords(ShopRepository.UserManager.getActiveMemberCard()!!.mpid)
    }

}
