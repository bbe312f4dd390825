/*
 * Shows a list of Link entries as 60dp rows, each with a title and detail text, and runs the
 * link's action when a row is tapped. setLinks replaces the list but does not notify the list
 * view, so the caller must trigger a refresh for new links to appear. A recycled view is reused
 * when one is given.
 */
package app.adapter

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link

class LinkAdapter(private val activity: AppCompatActivity) : BaseAdapter() {

    private var links = listOf<Link<Any>>()

    fun setLinks(newLinks: List<Link<Any>>) {
        links = newLinks
    }

    override fun getCount(): Int {
        return links.size
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class LinkClickListener(private val link: Link<Any>) : View.OnClickListener {
        override fun onClick(p0: View?) {
            // A link whose action is null makes the tap do nothing.
            if (link.action != null) link.action!!.invoke()
        }

    }

    override fun getView(position: Int, convertView: View?, p2: ViewGroup?): View {
        val link = links[position]
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.cell_link, p2, false)
        val icon = view.findViewById<ImageView>(R.id.cell_link_icon)
        // The icon's width and height are set to 0 on every bind, so the icon takes no space in
        // the row.
        icon.layoutParams.height = 0
        icon.layoutParams.width = 0
        view.findViewById<TextView>(R.id.cell_link_title).text = link.title
        view.findViewById<TextView>(R.id.cell_link_detail).text = link.detail

        // bind onClick
        view.setOnClickListener(LinkClickListener(link))
        // The height is set on every bind, recycled views included, so each row is 60dp converted
        // to pixels for the device density.
        view.layoutParams.height = SizeUtils.dp2px(60f)
        view.minimumHeight = SizeUtils.dp2px(60f)
        return view
    }
}
