/*
 * Adapts the printer settings activity's link list to a BaseAdapter, reading activity.getLinks()
 * on every count and row request. A row whose icon is -1 becomes a plain 8dp spacer. Every other
 * row inflates the shared link cell, hides its icon, fills in the title and detail, and runs the
 * link's action on tap. The activity owns the data, so the rows follow its current list.
 */
package app.setting.printer.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.setting.activity.PrinterSettingActivity

class PrinterSettingAdapter(activity: PrinterSettingActivity) : BaseAdapter() {
    private val activity = activity

    /**
     * The size is read live, so the rows stay in step with the activity's list once the adapter is
     * told the data changed.
     */
    override fun getCount(): Int {
        return activity.getLinks().size
    }

    /**
     * Returns the position, not the link, so rows must be looked up in activity.getLinks().
     */
    override fun getItem(position: Int): Any {
        return position
    }

    /**
     * Ids are just positions, so they do not stay stable when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val item = activity.getLinks()[position]

        val cell:View
        // 分隔符处理
        if(item.icon != null && item.icon == -1) {
            cell = View(activity)
            cell.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(8f))
        } else {
            // 单元格模板
            cell = activity.layoutInflater.inflate(R.layout.cell_link, parent, false)

            val icon = cell.findViewById<ImageView>(R.id.cell_link_icon)
            // Zeroing the icon's size hides it while keeping the shared cell_link layout, so these
            // rows show only text.
            icon.layoutParams.height = 0
            icon.layoutParams.width = 0

            val title = cell.findViewById<TextView>(R.id.cell_link_title)
            title.text = item.title

            val detail = cell.findViewById<TextView>(R.id.cell_link_detail)
            detail.text = item.detail

            // A link with a null action makes the tap do nothing.
            cell.setOnClickListener {
                item.action?.invoke()
            }
        }

        return cell
    }
}
