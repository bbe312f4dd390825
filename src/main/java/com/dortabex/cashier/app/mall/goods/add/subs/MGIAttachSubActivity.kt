/*
 * Builds a half-sheet form for the extra settings of the goods draft in GoodsRepository. The form
 * holds three numeric limits, an image row, three selling-point texts and three on/off
 * restrictions. onCreate attaches the adapter, setupItems fills it, and a refresh is posted for
 * 500 ms later. Each edit row reads its starting text from the draft in bind, writes input back in
 * save and returns a message or null from validate. Each toggle row flips a draft flag on click
 * and redraws itself, and every write to the draft is followed by draft.notifyChanged().
 */
package com.dortabex.cashier.app.mall.goods.add.subs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.ImageView
import jb.HalfSheetActivity
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.GlideApp
import com.dortabex.cashier.extension.ColorUtils.tintList as resolveColor
import rb.FormItemBuilder as EditRowBuilder
import rb.FormItemBuilder.Holder as EditRowHolder
import od.BalanceItemRow
import od.BalanceItemRow.Holder as BalanceItemHolder
import od.ItemAdapter
import od.ImageCell as PhotoRow
import od.SpacerItem
import repository.GoodsRepository

class MGIAttachSubActivity : HalfSheetActivity() {

    /**
     * The only adapter. onCreate attaches it to binding.halfRecycler before setupItems adds rows,
     * and refreshList later refreshes it.
     */
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.putExtra("title", "其它设置")
        // Attaching happens before setupItems, so the rows submitted at the end of setupItems go
        // into a list that is already bound to the recycler.
        adapter.attach(binding.halfRecycler)
        binding.titleText.text = ""

        // ---- 构建表单 ----
        setupItems()

        // refresh the list after a short delay
        Handler(Looper.getMainLooper()).postDelayed({ refreshList(this) }, 500)
    }


    /**
     * Runs from the Runnable posted in onCreate. It only refreshes the adapter and does not
     * rebuild the rows that setupItems created.
     */
    private fun refreshList(activity: MGIAttachSubActivity) {
        activity.adapter.refresh()
    }


    /**
     * 构建表单
     */
    private fun setupItems() {
        // Clearing first means a second call to setupItems replaces the rows instead of appending
        // a second copy.
        adapter.clear()

        // ---- 1. 基础信息 ----
        adapter.add(
            EditRowBuilder()
                .bind { holder: EditRowHolder ->
                    val edit = holder.editText
                    holder.layout.setHint("售出后有效月数：")
                    holder.layout.counterMaxLength = 2
                    edit.inputType = InputType.TYPE_CLASS_NUMBER
                    // A count of zero or less shows as an empty field, so an unset value starts
                    // blank rather than as "0".
                    edit.setText(if (GoodsRepository.draft.restrictions.validityMonths > 0) 
                        GoodsRepository.draft.restrictions.validityMonths.toString() else "")
                }
                .save { value: String ->
                    GoodsRepository.draft.restrictions.validityMonths = value.toIntOrNull() ?: 0
                    // Save turns text that does not parse into 0 through toIntOrNull. The notify
                    // call comes after the store, so whatever reacts to it reads the new count.
                    GoodsRepository.draft.notifyChanged()
                }
                .validate { value: String ->
                    when {
                        // Checks run in order and the first match wins. "" is blank, "0" or
                        // unparseable text falls to 0 and fails the above-zero check, "13" exceeds
                        // 12, and "6" returns null, which means valid.
                        value.isBlank() -> "不能为空"
                        (value.toIntOrNull() ?: 0) <= 0 -> "月数必须高于0"
                        (value.toIntOrNull() ?: 0) > 12 -> "月数最高12"
                        else -> null
                    }
                }
                .build()
        )

        adapter.add(
            EditRowBuilder()
                .bind { holder: EditRowHolder ->
                    val edit = holder.editText
                    holder.layout.setHint("每人限买份数：")
                    // A counter of 2 matches the two digits of the upper bound 99 checked in
                    // validate.
                    holder.layout.counterMaxLength = 2
                    edit.inputType = InputType.TYPE_CLASS_NUMBER
                    edit.setText(if (GoodsRepository.draft.restrictions.perPersonLimit > 0) 
                        GoodsRepository.draft.restrictions.perPersonLimit.toString() else "")
                }
                .save { value: String ->
                    GoodsRepository.draft.restrictions.perPersonLimit = value.toIntOrNull() ?: 0
                    GoodsRepository.draft.notifyChanged()
                }
                .validate { value: String ->
                    when {
                        // The same order applies here: "0" gives the above-zero message, "100"
                        // gives the maximum-99 message, and "5" passes.
                        value.isBlank() -> "不能为空"
                        (value.toIntOrNull() ?: 0) <= 0 -> "数量必须高于0"
                        (value.toIntOrNull() ?: 0) > 99 -> "数量最高99"
                        else -> null
                    }
                }
                .build()
        )
        adapter.add(
            EditRowBuilder()
                .bind { holder: EditRowHolder ->
                val edit = holder.editText
                val holder1 = holder
                holder1.layout.setHint("虚拟交易数：")
                // A counter of 3 fits the three digits of 999. Validate needs a value from 100 to
                // 999.
                holder1.layout.counterMaxLength = 3
                edit.inputType = InputType.TYPE_CLASS_NUMBER
                edit.setText(if (GoodsRepository.draft.restrictions.virtualTransactions > 0) 
                    GoodsRepository.draft.restrictions.virtualTransactions.toString() else "")
            }
                .save { value: String ->
                    GoodsRepository.draft.restrictions.virtualTransactions = value.toIntOrNull() ?: 0
                    GoodsRepository.draft.notifyChanged()
                }.validate { value: String ->
                when {
                    // "50" fails the second check and "1000" fails the third. A stored 0 from
                    // unparseable text shows blank again on the next bind.
                    value.isBlank() -> "不能为空"
                    (value.toIntOrNull() ?: 0) < 100 -> "数量必须高于100"
                    (value.toIntOrNull() ?: 0) > 999 -> "数量最高999"
                    else -> null
                }
            }
                .build())

        adapter.add(SpacerItem().build())   // 间隔空间

        // ---- 2. 图片预览 ----
        adapter.add(
            PhotoRow()
                .setup { image ->
                    GlideApp.with(image.context)
                        .load("https://images.example/selling_points_demo.jpg")
                        .placeholder(R.mipmap.generic_loading)
                        .fitCenter()
                        .into(image)
                    // The scale type is assigned after the load has been started with the loading
                    // placeholder.
                    image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                }
                .build())

        adapter.add(SpacerItem().build())   // 间隔空间

        // ---- 3. 营销卖点 ----
        adapter.add(
            EditRowBuilder()
                .bind { holder: EditRowHolder ->
                holder.layout.setHint("卖点一：")
                // The counter of 10 matches validate's upper bound. Only lengths 7 to 10 pass, so
                // 6 characters gives the minimum message.
                holder.layout.counterMaxLength = 10
                holder.editText.inputType = InputType.TYPE_CLASS_TEXT
                // Indexes 0 to 2 of sellingPoints are read and assigned directly, so the draft's
                // list must already hold at least three entries.
                holder.editText.setText(GoodsRepository.draft.sellingPoints[0])
            }
                .save { value: String ->
                    GoodsRepository.draft.sellingPoints[0] = value
                    GoodsRepository.draft.notifyChanged()
                }
                .validate { value: String ->
                    return@validate when {
                        value.isBlank() -> "不能为空" // 不能为空
                        // Length counts characters of the String, so "一二三四五六七" (7) passes and one
                        // character fewer fails.
                        value.length < 7 -> "最少7个字"
                        value.length > 10 -> "最多10个字"
                        else -> null // 校验通过
                    }
                }
                .build())
        adapter.add(
            EditRowBuilder()
                .bind { holder: EditRowHolder ->
                holder.layout.setHint("卖点二：")
                // Counter and validate agree on exactly four characters for this selling point.
                holder.layout.counterMaxLength = 4
                holder.editText.inputType = InputType.TYPE_CLASS_TEXT
                holder.editText.setText(GoodsRepository.draft.sellingPoints[1])
            }
                .save { value: String ->
                    GoodsRepository.draft.sellingPoints[1] = value
                    GoodsRepository.draft.notifyChanged()
                }
                .validate { value: String ->
                    return@validate when {
                        value.isBlank() -> "不能为空" // 不能为空
                        // A single inequality covers both sides: "abc" and "abcde" both get the
                        // exactly-four message.
                        value.length != 4 -> "必须4个字"
                        else -> null // 校验通过
                    }
                }
                .build())
        adapter.add(
            EditRowBuilder()
                .bind { holder: EditRowHolder ->
                holder.layout.setHint("卖点三：")
                holder.layout.counterMaxLength = 4
                holder.editText.inputType = InputType.TYPE_CLASS_TEXT
                // The third selling point follows the same four-character rule as the second and
                // uses index 2.
                holder.editText.setText(GoodsRepository.draft.sellingPoints[2])
            }
                .save { value: String ->
                    GoodsRepository.draft.sellingPoints[2] = value
                    GoodsRepository.draft.notifyChanged()
                }
                .validate { value: String ->
                    return@validate when {
                        value.isBlank() -> "不能为空" // 不能为空
                        // This check repeats the second selling point's length test for index 2.
                        value.length != 4 -> "必须4个字"
                        else -> null // 校验通过
                    }
                }
                .build())

        // ---- 4. 使用限制（开关式）----
        adapter.add(
            BalanceItemRow("预约限制", if (GoodsRepository.draft.restrictions.advance) "提前1天" else "无")
                .icon(if (GoodsRepository.draft.restrictions.advance) R.mipmap.check else R.mipmap.check_alt)
                .bind { holder: BalanceItemHolder ->
                    holder.icon.imageTintList = if (GoodsRepository.draft.restrictions.advance) resolveColor(R.color.mainGreen) else resolveColor(R.color.muted)
                    // These rows toggle in place (od.BalanceItemRow shows no navigation arrow).
                }
                .onClick { v -> val holder = BalanceItemHolder(v!!)
                    // A new holder wraps the clicked view so the row is changed in place without
                    // the adapter. Flipping the flag first lets the text, icon and tint below all
                    // follow the new value. For example, false becomes true, and the row shows
                    // 提前1天 with the check icon tinted mainGreen.
                    GoodsRepository.draft.restrictions.advance = !GoodsRepository.draft.restrictions.advance
                    GoodsRepository.draft.notifyChanged()
                    // The value text and icon passed to BalanceItemRow are computed once in
                    // setupItems, and bind only reapplies the tint, so the click sets all three
                    // itself.
                    holder.value.text = if (GoodsRepository.draft.restrictions.advance) "提前1天" else "无"
                    holder.icon.setImageResource(if (GoodsRepository.draft.restrictions.advance) R.mipmap.check else R.mipmap.check_alt)
                    holder.icon.imageTintList = if (GoodsRepository.draft.restrictions.advance) resolveColor(R.color.mainGreen) else resolveColor(R.color.muted)
                }
                .build())

        adapter.add(
            BalanceItemRow("周末节假日限制", if (GoodsRepository.draft.restrictions.weekend) "不可用" else "通用")
                .icon(if (GoodsRepository.draft.restrictions.weekend) R.mipmap.check else R.mipmap.check_alt)
                .bind { holder: BalanceItemHolder ->
                    holder.icon.imageTintList = if (GoodsRepository.draft.restrictions.weekend) resolveColor(R.color.mainGreen) else resolveColor(R.color.muted)
                }
                .onClick { v -> val holder = BalanceItemHolder(v!!)
                    // The weekend flag uses the same flip-then-redraw order. A true value shows
                    // 不可用 with the check icon tinted mainGreen.
                    GoodsRepository.draft.restrictions.weekend = !GoodsRepository.draft.restrictions.weekend
                    GoodsRepository.draft.notifyChanged()
                    holder.value.text = if (GoodsRepository.draft.restrictions.weekend) "不可用" else "通用"
                    holder.icon.setImageResource(if (GoodsRepository.draft.restrictions.weekend) R.mipmap.check else R.mipmap.check_alt)
                    holder.icon.imageTintList = if (GoodsRepository.draft.restrictions.weekend) resolveColor(R.color.mainGreen) else resolveColor(R.color.muted)
                }
                .build())

        // The icon test is negated with swapped branches, which gives the same mapping as the
        // other toggles: refund true gives check, and false gives check_alt.
        adapter.add(
            BalanceItemRow ("禁止到店退款", if (GoodsRepository.draft.restrictions.refund) "禁止" else "不禁止")
                .icon(if (!GoodsRepository.draft.restrictions.refund) R.mipmap.check_alt else R.mipmap.check)
                .bind { holder: BalanceItemHolder ->
                    holder.icon.imageTintList = if (GoodsRepository.draft.restrictions.refund) resolveColor(R.color.mainGreen) else resolveColor(R.color.muted)
                }
                .onClick { v -> val holder = BalanceItemHolder(v!!)
                    // Flipping refund to true shows 禁止 with the green check. Flipping it back
                    // shows 不禁止 with the muted check_alt.
                    GoodsRepository.draft.restrictions.refund = !GoodsRepository.draft.restrictions.refund
                    GoodsRepository.draft.notifyChanged()
                    holder.value.text = if (GoodsRepository.draft.restrictions.refund) "禁止" else "不禁止"
                    holder.icon.setImageResource(if (GoodsRepository.draft.restrictions.refund) R.mipmap.check else R.mipmap.check_alt)
                    holder.icon.imageTintList = if (GoodsRepository.draft.restrictions.refund) resolveColor(R.color.mainGreen) else resolveColor(R.color.muted)
                }
                .build())


        // The last row is a spacer built with " " and height 66f, added after the final toggle.
        adapter.add(SpacerItem(" ").height(66f).build())

        // Submit runs once, after every row has been added in order. Rows added after this point
        // are not part of this submit.
        adapter.submit()
    }
}
