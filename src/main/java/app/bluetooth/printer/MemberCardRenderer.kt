/*
 * Fills the views of a member card from a member record or a Bill and styles them by the member's
 * sex. Each bind method looks up child views by id, picks a Sex style through styleForSex and
 * shows or hides sections. The object keeps no state of its own. The Bill-based methods also write
 * into the Bill: totalPrice, receivable, integral, discount, payFees and deposit. They share
 * recalculatePrices, which rebuilds totalPrice and receivable from the bill's items, payChannel
 * and discount, so anything shown after it reflects the recalculated Bill.
 */
package app.bluetooth.printer

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.buy.bill.Bill
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.dateFmt
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.loadCircleImg
import com.fenbenor.extension.toDiscountString
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.DialogUtils
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Date

object MemberCardRenderer {
    /**
     * Holds three resource ids: a drawable for the icon, a color for text and tints, and a color
     * for the card background. Callers pass font and background to colour extensions, not raw ARGB
     * values.
     */
    data class Sex(val icon: Int, val font: Int, val background: Int) {
        val iconRes get() = icon
    }

    /**
     * Only 1 and 2 get their own style. Any other value, such as 0 or 3, falls back to the unknown
     * icon and colors.
     */
    fun styleForSex(sex: Int): Sex {
        return when (sex) {
            1 -> Sex(R.mipmap.sex_man, R.color.sexManFont, R.color.sexManBackground)
            2 -> Sex(R.mipmap.sex_woman, R.color.sexWomanFont, R.color.sexWomanBackground)
            else -> Sex(R.mipmap.sex_unkown, R.color.sexUnknownFont, R.color.sexUnknownBackground)
        }
    }

    /**
     * Replaces the view's background with a drawable that has 3dp rounded corners. The color
     * argument is a resource id; callers pass sexStyle.font.
     */
    private fun View.setRoundBackground(color: Int) {
        val gradientDrawable = GradientDrawable()
        // 设置圆角尺寸
        gradientDrawable.cornerRadius = SizeUtils.dp2px(3f).toFloat()
        // 设置背景色
        gradientDrawable.setColor(color.getColorStateList())
        background = gradientDrawable
    }

    /**
     * Masks digits 3 to 6 of an 11-character number, e.g. "12345678901" becomes "123****8901".
     * Shorter or longer strings are returned unchanged, and so is any number when the active
     * shop's role is 1.
     */
    private fun maskPhone(phone: String): String {
        var ret: String = phone
        if (phone.length == 11) {
            // The active shop is only read for 11-character numbers, and the !! throws if no shop
            // is active at that point.
            val role = ShopRepository.activeShop!!.role
            if (role == 1) {
                // 角色为 1 时显示完整手机号
            } else {
                ret = phone.replaceRange(3, 7, "****")
            }
        }
        return ret
    }

    /**
     * Sets the base member header: masked phone, name, avatar and sex colors. It hides the edit
     * flag, so bindEditFlag or bindImportFlag must run after it for the flag to stay visible.
     */
    @SuppressLint("SetTextI18n")
    fun bindMemberInfo(view: CardView, user: UserSync.User) {
        val phoneText = view.findViewById<TextView>(R.id.card_member_phone_text)
        val nameText = view.findViewById<TextView>(R.id.card_member_name_text)
        val sexIcon = view.findViewById<ImageView>(R.id.card_member_sex_icon)
        val editIcon = view.findViewById<TextView>(R.id.card_member_edit_flag)
        val sexStyle = styleForSex(user.sex)
        val divider = view.findViewById<View>(R.id.card_member_divider)
        divider.backgroundTintList = sexStyle.font.getColorStateList()

        phoneText.text = maskPhone(user.phoneNumber)
        nameText.text = user.realName
        editIcon.visibility = View.GONE

        // A null arrears counts as 0.0, so the debt suffix is added only for a strictly positive
        // amount. For example, arrears 12 gives "name | 欠:" followed by the money string of 12.
        if ((user.arrears?.toDouble() ?: 0.0) > 0) {
            nameText.text = user.realName + " | 欠:" + user.arrears!!.toMoneyString()
        }
        // The sex icon and avatar are shown only for members with positive integral. Others always
        // get the unknown icon, while text colors still follow their sex.
        if (user.integral > 0) {
            sexIcon.setImageResource(sexStyle.icon)
            // The sex icon is set first, and loadCircleImg then receives the same icon id
            // alongside the URL. An empty URL leaves the plain sex icon.
            if (user.headImgUrl.isNotEmpty()) {
                sexIcon.loadCircleImg(view.context, user.headImgUrl, sexStyle.icon)
            }
        } else {
            sexIcon.setImageResource(R.mipmap.sex_unkown)
        }
        nameText.setTextColor(sexStyle.font.getColor2())
        phoneText.setTextColor(sexStyle.font.getColor2())
        view.backgroundTintList = sexStyle.background.getColorStateList()
    }


    /**
     * Raises the card and makes it clickable, then shows the flag tinted in the sex font color.
     * The flag text depends on whether the member has a unionId.
     */
    @SuppressLint("SetTextI18n")
    fun bindEditFlag(view: CardView, user: UserSync.User) {
        view.elevation = 8F
        view.isClickable = true
        val editIcon = view.findViewById<TextView>(R.id.card_member_edit_flag)
        val sexStyle = styleForSex(user.sex)
        editIcon.visibility = View.VISIBLE
        editIcon.backgroundTintList = sexStyle.font.getColorStateList()
        if (user.unionId.isEmpty()) {
            editIcon.text = "微信\n订阅"
        } else {
            editIcon.text = "修改"
        }
    }

    /**
     * Same flag handling as bindEditFlag but with fixed text, and without changing elevation.
     */
    @SuppressLint("SetTextI18n")
    fun bindImportFlag(view: CardView, user: UserSync.User) {
        view.isClickable = true
        val editIcon = view.findViewById<TextView>(R.id.card_member_edit_flag)
        val sexStyle = styleForSex(user.sex)
        editIcon.visibility = View.VISIBLE
        editIcon.backgroundTintList = sexStyle.font.getColorStateList()
        editIcon.text = "导入\n结余"
    }

    /**
     * Read-only variant of the bonus-points row: it shows the Bill's current integral and hides
     * the edit button. Nothing happens unless the "integral" plugin is enabled and the member's
     * integralRate is non-zero. In that case member must be non-null.
     */
    @SuppressLint("SetTextI18n")
    fun bindIntegralText(view: CardView, user: Bill) {
        if (PluginManager.instance.isEnabled("integral") &&
            user.memberInfo.integralRate != 0
        ) {
            val data = user.member!!
            val sexStyle = styleForSex(data.sex)
            // 积分也要显示
            val cardMemberIntegral = view.findViewById<View>(R.id.card_member_integral)
            cardMemberIntegral.visibility = View.VISIBLE

            val cardMemberIntegralBtn = view.findViewById<View>(R.id.card_member_integral_btn) as Button
            cardMemberIntegralBtn.visibility = View.GONE

            (view.findViewById<View>(R.id.card_member_integral_text) as TextView).text =
                "赠送积分：" + user.integral

            (view.findViewById<TextView>(R.id.card_member_integral_text))
                .setTextColor(sexStyle.font.getColor2())
        }
    }

    /**
     * Editable variant of the bonus-points row, gated like bindIntegralText. Without a promotion
     * it first resets integral to totalPrice truncated to an Int, e.g. 58.90 gives 58.
     */
    @SuppressLint("SetTextI18n")
    fun bindIntegralButton(
        view: CardView,
        user: Bill
    ) {
        if (PluginManager.instance.isEnabled("integral") &&
            user.memberInfo.integralRate != 0
        ) {
            val data = user.member!!
            val sexStyle = styleForSex(data.sex)
            if (user.promotion == null) {
                user.integral = user.totalPrice.toInt()
            }
            // 积分也要显示
            val cardMemberIntegral = view.findViewById<View>(R.id.card_member_integral)
            cardMemberIntegral.visibility = View.VISIBLE

            val cardMemberIntegralText = view.findViewById<TextView>(R.id.card_member_integral_text)

            val cardMemberIntegralBtn =
                view.findViewById<Button>(R.id.card_member_integral_btn)
            cardMemberIntegralBtn.setTextColor(sexStyle.font.getColor2())
            cardMemberIntegralText.setTextColor(sexStyle.font.getColor2())
            cardMemberIntegralText.text = "赠送积分：" + user.integral
            cardMemberIntegralBtn.text = "修改积分"

            // The dialog starts with the current integral. A negative entry is stored as 0, and
            // any other entry is truncated to an Int before the label is refreshed.
            cardMemberIntegralBtn.setOnClickListener { v ->
                DialogUtils.showDecimalInputDialog(
                    v.context, "本单赠送积分", "", "请填写积分数量", user.integral.toString()
                ) { integral ->
                    user.integral = if (integral < 0) 0 else integral.toInt()
                    cardMemberIntegralText
                        .text = "赠送积分：" + user.integral
                }
            }
        }
    }

    /**
     * Runs only when the Bill has a promotion, and then requires member to be non-null. It shows
     * the card box and picks one of three layouts from the promotion's sellTypeId.
     */
    @SuppressLint("SetTextI18n")
    fun bindMemberCard(view: CardView, user: Bill) {
        if (user.promotion != null) {
            val data = user.member!!
            val sexStyle = styleForSex(data.sex)
            val cardMemberMcBox = view.findViewById<View>(R.id.card_member_mc_box)
            val cardMemberMc = view.findViewById<View>(R.id.card_member_mc)
            val cardMemberMcNameText = view.findViewById<TextView>(R.id.card_member_mc_name_text)
            val cardMemberInfoText = view.findViewById<TextView>(R.id.card_member_mc_info_text)
            val cardMemberAddition = view.findViewById<View>(R.id.card_member_addition)
            cardMemberAddition.visibility = View.VISIBLE
            cardMemberMcBox.visibility = View.VISIBLE

            cardMemberMc.setRoundBackground(sexStyle.font)
            val mc = user.promotion!!
            // Types 3, 12 and 13 show the card name and its balance, and moneyBalance must be
            // non-null for them. Type 15 shows the expiry date instead. Every other type shows a
            // fixed label with the promotion's integral.
            if (arrayOf(3, 12, 13).contains(mc.sellTypeId)) {
                // 显示余额
                cardMemberMcNameText.text = mc.cardName
                // Expiry is compared with the current time in milliseconds, so a card expiring
                // earlier today is already marked expired.
                if (mc.expireAt.time < Date().time) {
                    cardMemberMcNameText.text =
                        cardMemberMcNameText.text.toString() + "(已过期)"
                }
                cardMemberInfoText.text =
                    "余额：" +
                            mc.moneyBalance!!.toMoneyString()
            } else if (mc.sellTypeId == 15) {
                // 显示有效期
                cardMemberMcNameText.text = mc.cardName
                if (mc.expireAt.time < Date().time) {
                    cardMemberMcNameText.text =
                        cardMemberMcNameText.text.toString() + "(已过期)"
                }
                cardMemberInfoText.text =
                    "有效期：" + mc.expireAt.dateFmt()
            } else {
                // 显示积分
                cardMemberMcNameText.text = "积分兑换"
                cardMemberInfoText.text =
                    "当前积分：" + mc.integral
            }
        }
    }

    /**
     * 需要编辑的列表
     */
    fun bindEditableItems(
        activity: AppCompatActivity,
        view: CardView,
        user: Bill,
        onChange: (() -> Unit),
    ) {
        // Shows the item list with an adapter that calls onChange, and does nothing for an empty
        // list. The height grows by 51dp per item with no cap, e.g. 4 items give 204dp. This
        // shares its list and box views with bindItemList, so the later call decides the adapter
        // and height.
        if (user.items.isNotEmpty()) {
            val data = user.member!!
            val sexStyle = styleForSex(data.sex)
            val box = view.findViewById<View>(R.id.card_member_list_box)
            val list = view.findViewById<ListView>(R.id.card_member_list)
            val addition = view.findViewById<View>(R.id.card_member_addition)
            addition.visibility = View.VISIBLE
            box.visibility = View.VISIBLE
            list.setRoundBackground(sexStyle.font)
            list.adapter = BuyCellAdapter(activity, onChange)
            // The dp value is converted to pixels and written straight into the existing
            // layoutParams object, without a requestLayout call here.
            list.layoutParams.height = SizeUtils.dp2px(user.items.size * 51f)
        }
    }

    /**
     * 重新计算价格，并显示总价、折扣、应收和赠送积分
     */
    @SuppressLint("SetTextI18n")
    fun bindTotals(
        activity: AppCompatActivity,
        view: CardView,
        user: Bill,
    ) {
        // Only the first item's sellTypeId is checked. A bill whose first item is type 6 leaves
        // this whole section untouched, even if other items differ.
        if (user.items.size > 0 && user.items[0].sellTypeId != 6) {
            val data = user.member!!
            val sexStyle = styleForSex(data.sex)
            val cardTotalPriceText = view.findViewById<TextView>(R.id.card_member_total_price_text)
            val cardDiscountText = view.findViewById<TextView>(R.id.card_member_discount_text)
            val cardReceivableText =
                view.findViewById<TextView>(R.id.card_member_receivable_text)
            val cardDiscountBtn =
                view.findViewById<Button>(R.id.card_member_discount_button)
            val cardIntegralText = view.findViewById<TextView>(R.id.card_member_integral_text)
            val cardDiscountBox = view.findViewById<View>(R.id.card_member_discount_box)
            cardDiscountBox.visibility = View.VISIBLE
            val cardTipBox = view.findViewById<View>(R.id.card_member_tip_box)
            cardTipBox.visibility = View.VISIBLE
            val cardReceiptText = view.findViewById<View>(R.id.card_member_receipt_text)
            cardReceiptText.visibility = View.GONE
            // Recalculation must come before the integral and the labels below, because both read
            // receivable and totalPrice.
            user.recalculatePrices()
            // Bonus points equal receivable truncated to an Int, e.g. 51.90 gives 51. They drop to
            // 0 when the promotion's sellTypeId is 3, 12, 13 or 15.
            user.integral = if (user.promotion == null ||
                !listOf(3, 12, 13, 15).contains(user.promotion!!.sellTypeId)
            ) {
                user.receivable.toInt()
            } else {
                0
            }

            cardDiscountBtn.setTextColor(sexStyle.font.getColor2())
            cardTotalPriceText.setTextColor(sexStyle.font.getColor2())
            cardDiscountText.setTextColor(sexStyle.font.getColor2())
            cardReceivableText.setTextColor(sexStyle.font.getColor2())
            cardTotalPriceText
                .text = "总价：" + user.totalPrice.toMoneyString()
            cardDiscountText
                .text = "折扣：" + user.discount.toDiscountString()
            cardReceivableText
                .text = "应收：" + user.receivable.toMoneyString()
            cardIntegralText
                .text = "赠送积分：" + user.integral

            // The prefill uses "#.0", so a discount of 8.5 shows "8.5" and 10 shows "10.0".
            cardDiscountBtn.setOnClickListener {
                DialogUtils.showDecimalInputDialog(
                    activity,
                    "修改本单折扣",
                    "本单总价：" + user.totalPrice.toMoneyString() + "\n当前折扣：" + user.discount.toMoneyString(),
                    "填写折扣",
                    DecimalFormat("#.0").format(user.discount)
                ) {
                    // Entries strictly between 0 and 100 are accepted and brought to the 0–10
                    // scale: 0.85 becomes 8.5, 85 becomes 8.5, and 8 stays 8. The value 10 stays
                    // 10, which recalculatePrices treats as no discount. Entries of 0 or less, or
                    // of 100 or more, only show the toast.
                    var dis: Double = it.toDouble()
                    // 折扣超出范围时提示
                    if (dis > 0 && dis < 100) {
                        if (dis < 1) {
                            dis *= 10
                        } else {
                            if (dis > 10) {
                                dis /= 10
                            }
                        }

                        user.discount = BigDecimal(dis)
                        // 重新计算账单中的价格
                        user.recalculatePrices()
                        // This first pass and the expression below give the same end result.
                        // Without a promotion, integral becomes receivable truncated and floored
                        // at 0. With a promotion of type 3, 12, 13 or 15, a previously positive
                        // integral is kept, otherwise 0.
                        if (user.promotion == null) {
                            user.integral = user.receivable.toInt()
                        } else if (!listOf(3, 12, 13, 15).contains(user.promotion!!.sellTypeId)) {
                            user.integral = user.receivable.toInt()
                        }
                        val integral = if (user.promotion != null &&
                            !listOf(3, 12, 13, 15).contains(user.promotion!!.sellTypeId)
                        ) {
                            user.receivable.toInt()
                        } else if (user.integral > 0) {
                            user.integral
                        } else {
                            0
                        }
                        user.integral = integral


                        // Only the discount, receivable and integral labels are refreshed. The
                        // total-price label is left as it was, since a discount change does not
                        // alter totalPrice.
                        cardDiscountText
                            .text = "折扣：" + user.discount.toDiscountString()
                        cardReceivableText
                            .text = "应收：" + user.receivable.toMoneyString()
                        cardIntegralText
                            .text = "赠送积分：" + user.integral

                    } else {
                        ToastUtils.showShort("折扣越界")
                    }

                }
            }
        }
    }

    /**
     * Rebuilds totalPrice from zero on every call, so repeated calls do not accumulate. Type 4
     * items add their unitPrice once, ignoring amount. Type 14 items use unitPrice times amount.
     * Other items use the pay channel's priceFor when a channel is set, and unitPrice otherwise.
     */
    private fun Bill.recalculatePrices() {
        val bill = this
        bill.totalPrice = BigDecimal.ZERO
        for (item in bill.items) {
            if (item.sellTypeId == 4) {
                bill.totalPrice += item.unitPrice
            } else if (item.sellTypeId == 14) {
                bill.totalPrice += item.unitPrice * BigDecimal(item.amount)
            } else {
                if (bill.payChannel != null) {
                    bill.totalPrice += bill.payChannel!!.priceFor(item) * BigDecimal(item.amount)
                } else {
                    bill.totalPrice += item.unitPrice * BigDecimal(item.amount)
                }
            }
        }
        // 手动计算应收
        if (bill.discount > BigDecimal.ZERO && bill.discount < BigDecimal(10)) {
            // The discount is read on a 0–10 scale. Each line is shifted one decimal place and
            // then multiplied by the discount: 20 × 3 = 60 becomes 6.0, and 6.0 × 8.5 gives 51.0.
            // Type 14 items are added at full price.
            bill.receivable = BigDecimal.ZERO
            for (item in bill.items) {
                if (item.sellTypeId == 14) {
                    // 该类型不打折
                    bill.receivable += item.unitPrice * BigDecimal(item.amount)
                } else {
                    if (bill.payChannel != null) {
                        bill.receivable += (bill.payChannel!!.priceFor(item) * BigDecimal(item.amount))
                            .movePointLeft(1) * bill.discount
                    } else {
                        bill.receivable +=
                            (item.unitPrice * BigDecimal(item.amount))
                                .movePointLeft(1) * bill.discount
                    }
                }
            }
        } else {
            // A discount of 0, 10 or more, or a negative one, leaves receivable equal to
            // totalPrice. Type 4 items are counted here only in this branch; the discounted branch
            // above prices them by unitPrice times amount.
            bill.receivable = bill.totalPrice
        }
    }

    /**
     * 重新计算（实收）
     */
    @SuppressLint("SetTextI18n")
    fun bindReceivable(
        view: CardView,
        user: Bill,
    ) {
        // Gated on the first item exactly like bindTotals, and it also needs a non-null member.
        if (user.items.size > 0 && user.items[0].sellTypeId != 6) {
            val data = user.member!!
            val sexStyle = styleForSex(data.sex)
            val cardReceivableText =
                view.findViewById<TextView>(R.id.card_member_receivable_text)
            val cardReceiptText = view.findViewById<TextView>(R.id.card_member_receipt_text)
            val cardTipBox = view.findViewById<View>(R.id.card_member_tip_box)

            user.totalPrice = BigDecimal.ZERO
            // payFees is added to in the loop below, so this reset keeps repeated calls from
            // counting the same payments twice.
            user.payFees = BigDecimal.ZERO

            cardTipBox.visibility = View.VISIBLE

            cardReceivableText.setTextColor(sexStyle.font.getColor2())
            cardReceiptText.setTextColor(sexStyle.font.getColor2())

            // Payment id 6 goes to resetDeposit instead of the collected total. Every other
            // payment's fee is summed into payFees, which feeds the 实收 label.
            for (payMethod in user.payments) {
                // “赊账”不计入实收
                if (payMethod.id == 6) {
                    user.resetDeposit(BigDecimal(payMethod.fee))
                } else {
                    user.payFees += BigDecimal(payMethod.fee)
                }
            }

            // This recomputes totalPrice and receivable, so the totalPrice reset above has no
            // lasting effect. Any value the loop left in deposit is then replaced by receivable.
            user.recalculatePrices()
            // What is left to collect; SettlementActivity splits it over the payment methods.
            user.deposit = user.receivable
            // 显示金额
            cardReceivableText
                .text = "应收：" + user.receivable.toMoneyString()
            cardReceiptText
                .text = "实收：" + user.payFees.toMoneyString()
        }
    }

    /**
     * Read-only version of bindEditableItems: it uses BuyAdapter without a change callback.
     */
    fun bindItemList(
        activity: AppCompatActivity,
        view: CardView,
        user: Bill,
    ) {
        if (user.items.isNotEmpty()) {
            val data = user.member!!
            val sexStyle = styleForSex(data.sex)
            val cardMemberListBox = view.findViewById<View>(R.id.card_member_list_box)
            val cardMemberList = view.findViewById<ListView>(R.id.card_member_list)
            val cardMemberAddition = view.findViewById<View>(R.id.card_member_addition)
            cardMemberAddition.visibility = View.VISIBLE
            cardMemberListBox.visibility = View.VISIBLE

            cardMemberList.setRoundBackground(sexStyle.font)
            cardMemberList.adapter = BuyAdapter(activity)
            // The list height is capped at 125dp once there are more than two items. One or two
            // items get 51dp each, e.g. 2 items give 102dp.
            if (user.items.size > 2) {
                cardMemberList.layoutParams.height = SizeUtils.dp2px(125f)
            } else {
                cardMemberList.layoutParams.height = SizeUtils.dp2px(user.items.size * 51f)
            }
        }
    }

}
