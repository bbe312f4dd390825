/*
 * Base for the bill chart markers that inflates the marker_bill layout and holds the data its
 * subclasses read on highlight, which the owner must fill first.
 */
package app.chart.bill

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.utils.MPPointF
import com.dortabex.cashier.R

abstract class BillMarkerView(context: Context) : MarkerView(context, R.layout.marker_bill) {
    var yValues: List<List<Float>> = ArrayList()
    var xValues: List<String> = ArrayList()
    var labels: List<String> = ArrayList()
    var title: String = ""
    protected val content: TextView = findViewById(R.id.marker_bill_content)

    // Places the marker to the left of the touched point, vertically centered
    override fun getOffset(): MPPointF {
        // With a width of 200 px and 8 dp equal to 16 px, the x offset is -116.
        return MPPointF((-(width / 2) - com.blankj.utilcode.util.SizeUtils.dp2px(8.0f)).toFloat(), (-(height / 2)).toFloat())
    }
}
