/*
 * Binds each entry of ShopMenu.menus to an inflated cell_link_higher row showing icon, title and
 * detail, with the icon tinted in the theme's primary colour. Tapping a row passes the entry's
 * data to its callback through LinkItemClickListener, and nothing happens when either is null.
 */
package com.dortabex.cashier.app.shop.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import app.shop.menu.MenuCell
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.utils.ThemeManager

class LinkAdapter : MessageRecyclerAdapter() {
    /**
     * Keeps the list reference taken at construction, so if ShopMenu.menus is later reassigned the
     * count and rows still come from the old list.
     */
    private val items = ShopMenu.menus

    override fun onBindViewHolder(vh: MessageViewHolder, i: Int) {
        val item = items[i]

        vh.itemView.findViewById<ImageView>(R.id.cell_link_higher_icon).run {
            // A null icon throws here through the !!.
            setImageResource(item.icon!!)
            imageTintList = ThemeManager.primaryColor.getColorStateList()
        }
        vh.itemView.findViewById<TextView>(R.id.cell_link_higher_title).text = item.title
        vh.itemView.findViewById<TextView>(R.id.cell_link_higher_detail).text = item.detail

        vh.itemView.setOnClickListener (LinkItemClickListener(item))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.cell_link_higher, parent, false)
        return MessageViewHolder(v)
    }

    class LinkItemClickListener(val i: MenuCell) : View.OnClickListener {
        override fun onClick(view: View) {
            val item = i
            val callback = item.callback
            if (callback == null || item.data == null) return
            callback(item.data!!)
        }
    }
}
