/*
 * Chart marker for count data that paints its box with the theme's primary colour and rounded
 * corners. On each highlight it fills the content text from the x label, the optional title, the
 * total and one line per series, then hands back to the base class.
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
import com.dortabex.cashier.utils.ThemeManager
import java.util.regex.Pattern

class BillCountMarkerView(context: Context) : BillMarkerView(context) {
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
        // Two two-digit numbers separated by non-digits become a year and month, so "23-05" gives
        // "2023年05月". Any other label is shown as is.
        val num = Pattern.compile("([0-9]{2})\\D*([0-9]{2})")
        val match = num.matcher(strX)
        val dateStr = StringBuilder("")
            .append(
                if (match.find() && match.groupCount() == 2) {
                    "20" + match.group(1) + "年" + match.group(2) + "月"
                } else
                    strX
            )
            .toString()
        monthStr = if (title == "") dateStr else "$dateStr\n$title"
        var totalVal = 0.0f
        var sumStr = ""
        var index = 0
        // The yValues entry at this x holds one value per series, matched to labels by index.
        // Values are summed as floats and shown truncated, so 2.0 and 3.7 show as 2 and 3 with a
        // total of 5.
        for (yVal in yValues[entry!!.x.toInt()]) {
            sumStr += "${labels[index]}: ${yVal.toInt()}\n"
            totalVal += yVal
            index++
        }
        monthStr += "\n总计：${totalVal.toInt()}\n\n$sumStr"
        content.text = monthStr
        super.refreshContent(entry, highlight)
    }
}
