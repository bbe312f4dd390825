/*
 * Chart marker for money data, built like the count marker: a rounded, primary-coloured box whose
 * content text gets the x label, the optional title, the total and per-series lines on each
 * highlight. Amounts go through BigDecimal and toMoneyString instead of being truncated to
 * integers.
 */
package app.chart.bill

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import app.ui.ids.ViewIds
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal
import java.util.regex.Pattern

class BillMoneyMarkerView(context: Context) : BillMarkerView(context) {
    init {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(getColorStateList(ThemeManager.primaryColor))
        gradientDrawable.cornerRadius = SizeUtils.dp2px(8.0f).toFloat()
        val linearLayout = findViewById<LinearLayout>(ViewIds.marker_bill_box)
        linearLayout.background = gradientDrawable
    }

    @SuppressLint("SetTextI18n")
    override fun refreshContent(entry: Entry?, highlight: Highlight?) {
        val strX = xValues[entry?.x?.toInt() ?: 0]
        var monthStr: String
        val num = Pattern.compile("([0-9]{2})")
        val match = num.matcher(strX)
        val dateStr = StringBuilder("")
            .append(
                if (match.find() && match.groupCount() == 2) {
                    "20" + match.group(0) + "年" + match.group(1) + "月"
                } else
                    strX
            )
            .toString()
        monthStr = if (title == "") dateStr else "$dateStr\n$title"
        var totalVal = BigDecimal.ZERO
        var sumStr = ""
        var index = 0
        // Each float becomes a BigDecimal built from its string form, so 0.1f counts as 0.1 rather
        // than its binary expansion and 0.1 + 0.2 sums to 0.3. The labels list needs an entry for
        // every value.
        for (yVal in yValues[entry!!.x.toInt()]) {
            sumStr += "${labels[index]}: ${BigDecimal(yVal.toString()).toMoneyString()}\n"
            totalVal = totalVal.add(BigDecimal(yVal.toString()))
            index++
        }
        monthStr += "\n总计：${totalVal.toMoneyString()}\n\n$sumStr"
        content.text = monthStr
        // The base refreshContent runs after the text is set, so the marker is handled with the
        // new content.
        super.refreshContent(entry, highlight)
    }
}
