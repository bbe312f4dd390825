/*
 * Shows a tabbed list of plugins for the active shop. Each plugin is a row holding a small
 * ListView of link cells, and shops whose role is 1 get an extra customize button row at the end.
 * The rows come from the adapter's own copy of PluginManager.instance.currentPlugins. Each refresh
 * (init, onResume, becoming visible, a tab change, a saved order) first has the manager apply the
 * shop or category, then clears and refills that copy and notifies the adapter. Tapping a cell
 * opens the plugin or its info screen, and the customize button opens category settings. Request
 * codes 200 and 201 come back to onActivityResult.
 */
package app.discover

import android.app.Activity
import android.app.ActivityOptions
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.data.FootprintTracker
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.CategorySettingActivity
import com.dortabex.cashier.app.plugin.main.PluginInfoActivity
import com.dortabex.cashier.app.plugin.main.PluginItem
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.activity.CloudStorageActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.ShopConfig
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager

class DiscoverFragment : Fragment() {
    /**
     * Footprint created when the fragment becomes visible to the user, then marked left and
     * dropped when it is hidden.
     */
    private var titleToken: FootprintTracker.Footprint? = null

    /**
     * Runs before the adapter property below is initialized, so the manager already reflects the
     * active shop when the adapter copies currentPlugins. It is skipped when no shop is active.
     */
    init {
        if (ShopRepository.activeShop != null)
            PluginManager.instance.applyShop(ShopRepository.activeShop!!)
    }

    /**
     * Adapter over the plugin rows. It keeps one LinkAdapter per plugin key, so a plugin's cells
     * survive row recycling.
     */
    private val adapter = object : RecyclerView.Adapter<PluginViewHolder>() {
        private var plugins: MutableList<PluginItem> = PluginManager.instance.currentPlugins.toMutableList()
        // Filled lazily in onBindViewHolder. A key's adapter is reused on every rebind, so its
        // cells and clickListener are those of the latest bind.
        private val cellAdapters = mutableMapOf<ShopConfig.ShopPluginType, LinkAdapter>()

        override fun getItemCount(): Int {
            // Role 1 gets one extra trailing row for the customize button. For example, 4 plugins
            // give 5 rows, and the last one is at position 4.
            if (ShopRepository.activeShop?.role == 1) {
                return plugins.size + 1
            } else {
                return plugins.size
            }

        }

        override fun getItemViewType(position: Int): Int {
            // Only the trailing extra row has a position equal to plugins.size, so type 1 appears
            // only when getItemCount added that row.
            return if (plugins.size == position) {
                // 定制
                1
            } else {
                0
            }
        }

        override fun onBindViewHolder(holder: PluginViewHolder, position: Int) {
            when (holder.getItemViewType()) {
                0 -> {
                    val plugin = plugins[position]

                    if (cellAdapters[plugin.key] == null) {
                        cellAdapters[plugin.key] = LinkAdapter()
                    }
                    val cellAdapter = cellAdapters[plugin.key]!!

                    val rv = holder.itemView.findViewById<ListView>(R.id.row_plugin_list)
                    // The height is chosen from the cells known at bind time, and again when the
                    // callback delivers new cells. With two cells, the
                    // 55dp header plus the 90dp cell give 145dp. One cell gets 65dp.
                    fun fitHeight() {
                        rv.layoutParams.height = if (cellAdapter.count>1) SizeUtils.dp2px(145f) else SizeUtils.dp2px(65f)
                        rv.requestLayout()
                    }
                    // loadLinks returns the cells to show now and later hands fresh cells to the
                    // callback, which replaces them and redraws. The identity check matters
                    // because by then the row may have been recycled for another plugin, and
                    // resizing it from this plugin's count would give that row the wrong height.
                    cellAdapter.setCells(plugin.loadLinks {
                        cellAdapter.setCells(it)
                        cellAdapter.notifyDataSetChanged()
                        if (rv.adapter === cellAdapter) fitHeight()
                    })

                    // Setting this adapter also makes the callback's identity check pass for this
                    // row until the row is rebound to another plugin.
                    rv.adapter = cellAdapter
                    fitHeight()
                    // Reassigned on every bind, so the listener captures the plugin most recently
                    // bound to this key.
                    cellAdapter.clickListener = View.OnClickListener {
                        // An open plugin starts its own activity, but only when a shop is active.
                        // A closed one opens the info screen with request code 201, and
                        // onActivityResult checks that result for a cloud storage requirement.
                        if (plugin.isOpen) {
                            if (ShopRepository.activeShop != null)
                                startActivity(Intent(activity, plugin.getActivityClass()), ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle())
                        } else {
                            startActivityForResult(Intent(activity, PluginInfoActivity::class.java).putExtra("url", "https://plugins.example/url/${plugin.key.code}").putExtra("key", plugin.key.code), 201, ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle())
                        }
                    }

                }
                1 -> {
                    val btn = holder.itemView.findViewById<Button>(R.id.cell_category_enter_btn)
                    // Rounded translucent background: a 35dp corner radius and the white_alpha
                    // color at alpha 0xcc (204 of 255).
                    val drawable = GradientDrawable()
                    drawable.cornerRadius = SizeUtils.dp2px(35f).toFloat()
                    drawable.setColor(R.color.white_alpha.getColorStateList().withAlpha(0xcc))
                    btn.background = drawable
                    btn.text = "定制"
                    btn.setOnClickListener {
                        // The manager is refreshed before category settings open. A RESULT_OK from
                        // that screen (request 200) triggers saveOrder in onActivityResult.
                        PluginManager.instance.refreshMarketing()
                        startActivityForResult(Intent(btn.context, CategorySettingActivity::class.java), 200, ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle())
                    }
                    btn.setTextColor(R.color.text.getColor2())
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PluginViewHolder {
            return when (viewType) {
                // Type 0 rows hold a link ListView, and any other type gets the customize button
                // layout.
                0 -> PluginViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_plugin_item, parent, false))
                else -> {
                    PluginViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_category_enter, parent, false))
                }
            }
        }

        // Returns the live list, not a copy. Callers clear and refill it, then call
        // notifyDataSetChanged themselves.
        fun getPlugins(): MutableList<PluginItem> {
            return plugins
        }
    }

    class PluginViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both themed layouts from onCreateView must contain these ids, because the lookups here
        // do not depend on the theme.
        val rv = view!!.findViewById<RecyclerView>(ViewIds.discover_list)

        val llm = LinearLayoutManager(activity)
        rv.layoutManager = llm

        val taber = view!!.findViewById<TabLayout>(ViewIds.discover_taber)
        // One tab per category name, in the manager's order, so a tab's position is the index
        // passed to setCategoryIndex.
        for (cat in PluginManager.instance.categoryNames) {
            val tab = taber.newTab()
            tab.text = cat
            taber.addTab(tab)
        }

        taber.setSelectedTabIndicatorColor(ThemeManager.primaryColor.getColor2())
        taber.setTabTextColors(R.color.text.getColor2(), ThemeManager.primaryColor.getColor2())
        taber.setTabRippleColor(ThemeManager.rippleColor.getColorStateList())

        taber.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Switching category swaps in the manager's currentPlugins for the new index.
            // applyShop is not called here.
            override fun onTabSelected(tab: TabLayout.Tab) {
                PluginManager.instance.setCategoryIndex(tab.position)
                adapter.getPlugins().clear()
                adapter.getPlugins().addAll(PluginManager.instance.currentPlugins)
                adapter.notifyDataSetChanged()
            }
        })
        // A single category needs no tab bar, so it is hidden. The tabs still exist, and the list
        // shows the manager's current category.
        if (taber.tabCount < 2) {
            taber.visibility = View.GONE
        }
        rv.adapter = adapter

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 200 comes from category settings. The order is saved under a progress HUD that
        // the callback dismisses. A code of 0 reapplies the shop and reloads the list, and any
        // other code shows msg as a toast.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {

            LogUtils.d(">>>>>>>>>>>>>>>")
            val hud = KProgressHUD(activity).apply {
                this.show()
            }
            PluginManager.instance.saveOrder { code, msg ->
                hud.dismiss()
                if (code == 0) {
                    PluginManager.instance.applyShop(ShopRepository.activeShop!!)
                    adapter.getPlugins().clear()
                    adapter.getPlugins().addAll(PluginManager.instance.currentPlugins)
                    adapter.notifyDataSetChanged()
                } else {
                    DialogUtils.showGlobalToast(msg)
                }
            }

        } else if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
            // Request 201 comes from the plugin info screen. Only an info extra containing 云存储
            // raises the dialog. The positive button opens CloudStorageActivity, and the negative
            // one just closes the dialog.
            if (data != null) {
                val info = data.getStringExtra("info")
                if (info != null && info.contains("云存储")) {

                    val builder = AlertDialog.Builder(activity!!).apply {
                        setTitle("提示")
                        setMessage("此功能需【云存储】支持，是否前往开通？")
                        setNegativeButton("以后再说", null)
                        setPositiveButton("前往", { _, _ ->
                            startCloudStorage()
                        })
                    }

                    val dialog = builder.create()
                    dialog.show()

                    // The buttons are colored after show(), because AlertDialog creates its
                    // buttons only once the dialog is shown.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(R.color.warnColor.getColor2())
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(R.color.muted.getColor2())

                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {


        // GirlTheme gets the pink layout, and every other theme gets the blue one.
        if (ThemeManager.themeStyle == R.style.GirlTheme)
            return inflater.inflate(R.layout.fragment_discover_pink, container, false)
        return inflater.inflate(R.layout.fragment_discover_blue, container, false)


    }

    /**
     * Each resume reapplies the active shop and reloads the plugin copy, so changes made in
     * launched screens appear on return.
     */
    override fun onResume() {
        super.onResume()
        PluginManager.instance.applyShop(ShopRepository.activeShop!!)
        adapter.getPlugins().clear()
        adapter.getPlugins().addAll(PluginManager.instance.currentPlugins)
        adapter.notifyDataSetChanged()

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Becoming visible reloads the plugins, sets the activity title and opens a footprint.
        // Losing visibility closes the footprint and clears the field.
        if (isVisibleToUser) {
            PluginManager.instance.applyShop(ShopRepository.activeShop!!)
            adapter.getPlugins().clear()
            adapter.getPlugins().addAll(PluginManager.instance.currentPlugins)
            adapter.notifyDataSetChanged()
            activity?.title = "营销"
            titleToken = FootprintTracker.instance.createFootprint("营销")
        } else {
            titleToken?.markLeft()
            titleToken = null
        }
    }

    private fun startCloudStorage() {
        startActivity(Intent(activity, CloudStorageActivity::class.java), ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle())
    }

    /**
     * Renders one plugin's links. A link with an icon is drawn as a colored header, and one
     * without is a plain cell.
     */
    private class LinkAdapter : BaseListAdapter() {

        /**
         * Two view types, so ListView recycles header cells (with an icon, type 0) only into
         * header cells and plain cells only into plain cells.
         */
        override fun getViewTypeCount(): Int = 2

        override fun getItemViewType(position: Int): Int {
            return if ((items[position] as Link<*>).icon != null) 0 else 1
        }

        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
            val link = items[position] as Link<*>
            val c = cv ?: LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_link, parent, false)

            val linkImage = c.findViewById<ImageView>(R.id.cell_link_icon)
            val titleLabel = c.findViewById<TextView>(R.id.cell_link_title)
            val detailLabel = c.findViewById<TextView>(R.id.cell_link_detail)
            val linkImageView = c.findViewById<ImageView>(R.id.cell_link_link_icon)
            val divider = c.findViewById<View>(R.id.cell_link_divider)


            val shadow = 0.5f
            val gap = 1f
            val cornerRadius = SizeUtils.dp2px(6f).toFloat()

            titleLabel.text = link.title
            detailLabel.text = link.detail

            if (link.icon != null) {
                linkImage.setImageResource(link.icon!!)
                linkImage.imageTintList = R.color.white.getColorStateList()
                linkImage.layoutParams.width = SizeUtils.dp2px(40f)
                linkImage.layoutParams.height = SizeUtils.dp2px(40f)
                titleLabel.textSize = 18f
                titleLabel.setTextColor(R.color.white.getColor2())
                detailLabel.setTextColor(R.color.white.getColor2())
                linkImageView.imageTintList = R.color.white.getColorStateList()
                c.layoutParams.height = SizeUtils.dp2px(55f)
                divider.visibility = View.GONE

                val drawable = GradientDrawable()
                // Radii come in four corner pairs: top-left, top-right, bottom-right, bottom-left.
                // With more than one item only the top corners are rounded, so the header joins
                // the cells below. A header that stands alone rounds all four corners.
                drawable.setCornerRadii(if (items.size > 1) floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f, 0f, 0f) else floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius))
                drawable.setColor(ThemeManager.primaryColor.getColorStateList())
                c.background = drawable

            } else {
                linkImage.visibility = View.GONE
                linkImageView.layoutParams.width = 0
                linkImageView.layoutParams.height = 0
                // A count of 2 means a header plus one cell. That cell becomes 90dp with a
                // centered bold title, which matches the 145dp row height (55 + 90) that fitHeight
                // chooses.
                if (this.count == 2) {
                    c.layoutParams.height = SizeUtils.dp2px(90f)
                    // 居中
                    titleLabel.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // Shadow radius 0.5, offset 1 pixel right and 1 pixel down.
                    titleLabel.setShadowLayer(shadow, gap, gap, ThemeManager.darkColor.getColor2())
                    titleLabel.typeface = Typeface.create(titleLabel.typeface, Typeface.BOLD)
                    titleLabel.textSize = 18f
                    titleLabel.setTextColor(ThemeManager.darkColor.getColor2())
                    titleLabel.setLineSpacing(0f, 0.85f)
                }
                // The last cell closes the card: its bottom corners are rounded on a white
                // background and its divider is hidden.
                if (position == this.items.size - 1) {
                    val drawable = GradientDrawable()
                    drawable.setCornerRadii(floatArrayOf(0f, 0f, 0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius))
                    drawable.setColor(R.color.white.getColorStateList())
                    c.background = drawable
                    divider.visibility = View.GONE
                }
            }

            // Every cell forwards to the shared clickListener, so all cells of one plugin act the
            // same.
            c.setOnClickListener {
                clickListener?.onClick(c)
            }

            return c
        }

        var clickListener: View.OnClickListener? = null

        /**
         * Replaces the items with a new list. Callers still call notifyDataSetChanged to redraw.
         */
        fun setCells(cells: List<Link<*>>) {
            items = cells.toMutableList()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * create and createFragment do the same thing: each returns a new fragment with an empty
     * arguments bundle.
     */
    companion object {
        fun create() = createFragment()
        fun createFragment(): DiscoverFragment {
            val fragment = DiscoverFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
