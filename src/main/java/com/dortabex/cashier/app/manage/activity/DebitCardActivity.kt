/*
 * Edits the prepaid card held in ShopMenu.currentDebitCard through a form that FormBuilder renders
 * into a RecyclerView. onCreate copies that shared card into cardModel, initViews attaches a
 * FormBuilder as the card's listener and binds it to the list, and refreshUi clears and rebuilds
 * every row from the card's category and mode. Submitting turns the form's values into strings,
 * applies them to the card, requires a non-empty range and then submits behind a progress HUD. The
 * range row opens DebitCardPickerActivity, and onResume rebuilds the form so range changes appear
 * on return.
 */
package com.dortabex.cashier.app.manage.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatDate
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import kotlinx.android.synthetic.main.activity_debit_card.*
import app.bluetooth.printer.MemberCardRenderer
import app.shop.menu.state.PrepaidCard
import java.util.Date

class DebitCardActivity : BaseActivity() {
        /**
         * This default card only lasts until onCreate swaps in the shared card; if none is set, it
         * stays and the activity backs out at once.
         */
        private var cardModel: PrepaidCard = PrepaidCard(ShopCate.DiscountCard)
    private val submitClickListener: View.OnClickListener = View.OnClickListener {
        LogUtils.d("press submit", cardModel.listener?.values)
        val ictx = this
        val params = mutableMapOf<String, String>()
        // The listener is non-null here because the button only gets this click listener in
        // initViews, after the FormBuilder is attached. Date values become "yyyy-MM-dd" strings
        // and all other values use toString, so a decimal price of 12.5 reaches applyForm as
        // "12.5".
        for ((k, v) in cardModel.listener!!.values) {
            if (v is Date) {
                params.put(k, v.formatDate("yyyy-MM-dd"))
            } else
                params.put(k, v.toString())
        }
        try {
            // If applyForm throws, its message is shown and submission stops while the form's
            // entries stay on screen.
            cardModel.applyForm(params)
        } catch (e: Exception) {
            ToastUtils.showShort(e.message)
            e.printStackTrace()
            return@OnClickListener
        }

        // The range check runs after applyForm, so the card already holds the new form values even
        // when submission is refused here.
        if (cardModel.items.size == 0) {

            ToastUtils.showShort("划卡范围必须设置")
            return@OnClickListener
        }


        try {
            val loading = KProgressHUD.create(ictx)
            loading.show()

            // The HUD is dismissed whatever the outcome, and an errno of 0 counts as success.
            cardModel.submit { errno, errmsg ->
                loading.dismiss()
                if (errno == 0) {
                    DialogUtils.showSuccessThen(ictx) {
                        // The dirty flag is cleared before going back so the onBackPressed
                        // override does not ask about unsaved changes.
                        cardModel.listener?.dirty = false
                        ictx.onBackPressed()
                    }
                } else {
                    ToastUtils.showShort(errmsg)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showShort(e.message)
        }
    }


    /**
     * Only keyed rows (name, price, months, expire_at) produce form values for submit; link rows
     * just display text. In EditTemplate the name is a link row, so it can no longer be changed,
     * while EditBalance lets the name be edited but shows the price read-only.
     */
    private fun populateFormForPrerogative() {
        val c = cardModel
        val cateName = cardModel.cate.displayName
        when (cardModel.mode) {
            PrepaidCard.CardMode.NewTemplate -> {
                title = "添加${cateName}"
                c.listener!!
                        .addTipRow("基本信息")
                        .addTextRow("name","${cateName}名称","输入${cateName}名称",cardModel.name)
                        .addDecimalRow("price","${cateName}售价","输入${cateName}售价",cardModel.unitPrice,true,"元")
                        .addIntegerRow("months","售出后有效月数","输入售出后有效月数数字", cardModel.months,"个月")

            }
            PrepaidCard.CardMode.EditTemplate -> {
                title = "设置${cateName}"
                c.listener!!
                        .addTipRow("基本信息")
                        .addLinkRow("${cateName}名称", cardModel.name)
                        .addDecimalRow("price","${cateName}售价","输入${cateName}售价",cardModel.unitPrice,true,"元")
                        .addIntegerRow("months","售出后有效月数","输入售出后有效月数数字", cardModel.months,"个月")

            }
            PrepaidCard.CardMode.NewBalance -> {
                title = "录入${cateName}结余"
                // Balance entry puts the member's card view above the basic fields.
                c.listener!!
                        .addRow(createCardMemberView())
                        .addTipRow("基本信息")
                        .addLinkRow("${cateName}名称", cardModel.name)
                        .addLinkRow("${cateName}售价", cardModel.unitPrice.toMoneyString())
                        .addDateRow("expire_at", "有效期截止日期", cardModel.expireAt)
            }
            PrepaidCard.CardMode.EditBalance -> {
                title = "设置${cateName}"
                c.listener!!
                        .addTipRow("基本信息")
                        .addTextRow("name", "${cateName}名称", "填写${cateName}名称", cardModel.name)
                        .addLinkRow("${cateName}售价", cardModel.unitPrice.toMoneyString())
                        .addDateRow("expire_at", "有效期截止日期", cardModel.expireAt)

            }
        }
    }

    private fun populateFormForDiscount() {
        val c = cardModel
        val cateName = cardModel.cate.displayName
        when (cardModel.mode) {
            PrepaidCard.CardMode.NewTemplate -> {
                title = "添加${cateName}"
                // Months is preset to 120 before the months row is built, so a new template starts
                // with that value in the field.
                cardModel.months=120

                c.listener!!
                        .addTipRow("基本信息")
                        .addTextRow("name","${cateName}名称","输入${cateName}名称",cardModel.name)
                        .addDecimalRow("price","${cateName}面额","输入${cateName}面额",cardModel.unitPrice,true,"元")
                        .addIntegerRow("months","售出后有效月数","输入售出后有效月数数字", cardModel.months,"个月")

            }
            PrepaidCard.CardMode.EditTemplate -> {
                title = "设置${cateName}"
                c.listener!!
                        .addTipRow("基本信息")
                        .addLinkRow("${cateName}名称", cardModel.name)
                        .addDecimalRow("price","${cateName}面额","输入储值卡面额",cardModel.unitPrice,true,"元")
                        .addIntegerRow("months","售出后有效月数","输入售出后有效月数数字", cardModel.months,"个月")

            }
            PrepaidCard.CardMode.NewBalance -> {
                title = "导入储值卡"
                c.listener!!
                        .addRow(createCardMemberView())
                        .addTipRow("基本信息")
                        .addLinkRow("${cateName}名称", cardModel.name)
                        .addDecimalRow("balance","余额","输入储值卡余额",cardModel.balance,true,"元")
                        .addDateRow("expire_at", "有效期至", cardModel.expireAt)
            }
            PrepaidCard.CardMode.EditBalance -> {

                title = "设置${cateName}"
                // For a CashBackCard, EditBalance shows no name row, so the balance and expiry
                // date are the only basic fields displayed.
                if(cardModel.cate==ShopCate.CashBackCard){
                    c.listener!!
                            .addTipRow("基本信息")
                            .addLinkRow("余额", cardModel.balance.toMoneyString())
                            .addDateRow("expire_at", "有效期至", cardModel.expireAt)
                }else
                    c.listener!!
                            .addTipRow("基本信息")
                            .addTextRow("name","${cateName}名称","填写${cateName}名称",cardModel.name)
                            .addLinkRow("余额", cardModel.balance.toMoneyString())
                            .addDateRow("expire_at", "有效期至", cardModel.expireAt)
            }
        }
    }


    /**
     * Clears all rows and rebuilds the whole form. It is called on create, on resume, after a
     * batch discount and after a range item is removed.
     */
    private fun refreshUi() {
        cardModel.listener?.clear()
        intent.putExtra("title", title.toString())
        if(cardModel.cate==ShopCate.PrerogativeCard)
            populateFormForPrerogative()
        else
        populateFormForDiscount()

        var valueInputHint = ""
        cardModel.listener!!
                .addTipRow("划卡范围")
                .addActionLinkRow("设置划卡范围", "点击选择") {
                    startActivity(Intent(this, DebitCardPickerActivity::class.java),
                            ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
                }
                .addTipRow()
        // The hint for each range row depends on the category; categories not listed here get an
        // empty hint.
        when (cardModel.cate) {
            ShopCate.DiscountCard, ShopCate.PrerogativeCard -> {
                valueInputHint = "输入折扣"
            }
            ShopCate.SpecialPriceCard -> {
                valueInputHint = "输入会员价"
            }
            else -> {}
        }
        // Each range item gets the key "v|" plus its position, so the item at position 3 is keyed
        // "v|3" and reaches applyForm under that name at submit. Its delete action removes the
        // commodity and rebuilds the form.
        cardModel.forEachItem { pos, dcm ->
            cardModel.listener!!.addDcRangeRow("v|" + pos,
                    dcm.commodity,
                    valueInputHint,
                    dcm.realValue,
                    dcm.unitLabel) {
                removeFromRange(dcm.commodity)
            }
        }

        // The is-check is false while no adapter is set, so the list is only refreshed once
        // bindRecyclerView has given it an adapter.
        if (debit_card_list.adapter is RecyclerView.Adapter<*>) {
            debit_card_list.adapter!!.notifyDataSetChanged()
        }

        LogUtils.d(cardModel.listener?.values)
    }

    private fun initViews() {
        cardModel.listener = FormBuilder(this)
        debit_card_list.layoutManager = LinearLayoutManager(this)
        cardModel.listener?.bindRecyclerView(debit_card_list)
        debit_card_btn.setOnClickListener(submitClickListener)
    }

    override fun onBackPressed() {
        // With unsaved changes, the activity only closes if the dialog's callback calls
        // super.onBackPressed.
        if (cardModel.listener?.dirty == true) {
            showUnsavedDialog { super.onBackPressed() }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debit_card)
        // Without a shared card, initViews and refreshUi are skipped, so the listener stays null
        // and onResume skips the rebuild for the same reason.
        if (ShopMenu.currentDebitCard == null) {
            this.onBackPressed()
        } else {
            cardModel = ShopMenu.currentDebitCard!!
            initViews()
            refreshUi()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The one-click discount button is offered only for the two categories whose range rows
        // take a discount.
        if(cardModel.cate==ShopCate.DiscountCard||cardModel.cate==ShopCate.PrerogativeCard) {
            addTextMenuButton(menu, "一键折扣")
        }
        return super.onCreateOptionsMenu(menu)
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                showBatchDiscountDialog();
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * Rebuilding here picks up range changes made in DebitCardPickerActivity when the user returns
     * to this screen.
     */
    override fun onResume() {
        super.onResume()
        if (ShopMenu.currentDebitCard != null) {
            refreshUi()
        }
    }

    private fun showBatchDiscountDialog() {
        var content="一次将所有的优惠项目设置为以下折扣"

        // The entered value goes to applyDiscount; if that throws, only a toast appears and the
        // form is not rebuilt.
        DialogUtils.showDecimalInputDialog(this, "批量设置折扣", content, "填写折扣", "") {
            try {
                LogUtils.d(it)
                cardModel.applyDiscount(it)
                refreshUi()
            } catch (e: Exception) {
                ToastUtils.showShort(e.message)
            }
        }
    }
    /**
     * Returns a display-only row for the current member's card. bindView and setValue do nothing,
     * so this row never adds to the form's values.
     */
    private fun createCardMemberView(): FormBuilder.RowItem {
        return object : FormBuilder.RowItem {
            override val tag = ""

            override var view: View? = null

            override fun createView(container: ViewGroup?): View {

                // The inflated card is wrapped in a full-width LinearLayout so it gets 8dp of
                // padding on every side.
                val fl = LinearLayout(container!!.context)
                fl.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)

                val p = SizeUtils.dp2px(8.0f)

                fl.setPadding(p, p, p, p)


                // Inflating with attachToRoot false lets the card be added to the wrapper rather
                // than to the list's container.
                val cardUI= layoutInflater.inflate(R.layout.card_member, container, false)
                fl.addView(cardUI)
                // Both ShopRepository.album and its member must be non-null when the row is
                // created, or the !! operators throw.
                MemberCardRenderer.bindMemberInfo(cardUI as CardView, ShopRepository.album!!.member!!)

                return fl
            }

            override fun bindView(view: View) {

            }

            override fun setValue(tag: String, value: Any) {
            }

        }
    }

    // Drops the commodity from the card's range and rebuilds the form.
    private fun removeFromRange(commodity: CommoditySync.Commodity) {
        cardModel.removeCommodity(commodity)
        refreshUi()
    }

}
