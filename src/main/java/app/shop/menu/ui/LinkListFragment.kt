/*
 * Shows the active shop's commodities for one sell-type id (tid) as a checklist against
 * ShopMenu.currentDebitCard. newInstance stores tid in the arguments. onCreate reads tid and loads
 * the rows, and onStart reloads them and attaches the adapter. Tapping a row adds the commodity to
 * the card or removes it. refresh only redraws the rows already loaded.
 */
package app.shop.menu.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.ShopRepository as ShopData
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.CApp
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ThemeManager

/**
 * A simple [Fragment] subclass.
 * Use the [LinkListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LinkListFragment : Fragment() {
    /**
     * An instance property, so newInstance reads it from the fragment it has just created.
     */
    private val tidKey = "tid"
    /**
     * Stays -1 only when there are no arguments; Bundle.getInt gives 0 if arguments exist but lack
     * the key.
     */
    private var tid = -1
    /**
     * Only this class replaces the list; the adapter reads it on each bind.
     */
    var items = listOf<CommoditySync.Commodity>()
        private set

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param tid tid
         * @return A new instance of fragment LinkListFragment.
         */
        fun create(tid: Int) = newInstance(tid)
        fun newInstance(tid: Int): LinkListFragment {
            val fragment = LinkListFragment()
            val args = Bundle()
            args.putInt(fragment.tidKey, tid)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            tid = it.getInt(tidKey)
        }
        // Passes an empty name. activeShop must be set, or the !! throws.
        items = CApp.database.commodityDao().findBySidSellTypeAndName(ShopData.activeShop!!.sid, tid, "")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    /**
     * Reloads every time the fragment starts, so database changes show up on return. view!! relies
     * on onCreateView having returned a view.
     */
    override fun onStart() {
        super.onStart()
        adapter.loadItems()
        with(view!!.findViewById<RecyclerView>(ViewIds.fragment_list)) {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@LinkListFragment.adapter
        }
    }

    /**
     * Held as a field of its anonymous type, so loadItems stays callable from this class.
     */
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        fun loadItems() {
            // Replaces the fragment's items, the list that getItemCount and onBindViewHolder read.
            items =
                CApp.database.commodityDao()
                    .findBySidSellTypeAndName(ShopData.activeShop!!.sid, tid, "").toMutableList()
            LogUtils.d(items, ShopData.activeShop!!.sid, tid)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder {
            val frame = LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
            return LinkViewHolder(frame)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view: View = holder.itemView
            val item = items[position]
            view.findViewById<TextView>(R.id.cell_link_title).text = item.commodity
            view.findViewById<TextView>(R.id.cell_link_detail).text = item.price.toMoneyString()
            val linkIcon = view.findViewById<ImageView>(R.id.cell_link_link_icon)
            // Collapses the link icon to zero size, so these cells show no link icon.
            linkIcon.layoutParams.width = 0
            linkIcon.layoutParams.height = 0
            val icon = view.findViewById<ImageView>(R.id.cell_link_icon)
            // the card read here is the one the click handler below works on
            val card = ShopMenu.currentDebitCard!!
            // Shows check when the card already holds the commodity and check_alt otherwise,
            // tinted with the theme's primary color.
            icon.apply {
                if (card.containsCommodity(item)) {
                    this.setImageResource(R.mipmap.check)
                } else {
                    this.setImageResource(R.mipmap.check_alt)
                }
                this.imageTintList = getColorStateList(ThemeManager.primaryColor)

            }
            // Toggles membership and updates the icon directly, without a rebind. Only removal
            // also sets the listener's value, keyed by the commodity's sid, to 0.0; for sid 12 the
            // key is "v|12".
            view.setOnClickListener {
                if (card.containsCommodity(item)) {
                    card.removeCommodity(item)
                    card.listener?.setValue("v|${item.sid}", 0.0)
                    icon.setImageResource(R.mipmap.check_alt)
                } else {
                    card.addCommodity(item)
                    icon.setImageResource(R.mipmap.check)
                }
            }
        }

        // Follows items, so the count always matches the list last loaded.
        override fun getItemCount(): Int {
            return items.size
        }

    }

    private class LinkViewHolder(view: View) : RecyclerView.ViewHolder(view)
    /**
     * Does not query the database; it re-binds rows so that check marks follow card changes made
     * elsewhere.
     */
    fun refresh() {
        adapter.notifyDataSetChanged()
    }

}
