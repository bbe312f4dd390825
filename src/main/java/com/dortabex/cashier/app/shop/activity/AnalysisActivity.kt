/*
 * Shows a report menu as a three-column grid, with a header of today's totals for the active shop,
 * section titles, and cells that each open a report screen. onCreate picks the boss or employee
 * entry list into currentMenus, and the adapter, span lookup and border decoration all index that
 * same list by adapter position. Tapping a cell starts the entry's activity with a scene
 * transition. The options menu carries a clean button that confirms, asks the server to clear the
 * shop's data, and then starts a sync.
 */
package com.dortabex.cashier.app.shop.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.BillChartActivity
import com.dortabex.cashier.app.analysis.activity.BillSellTypeChartActivity
import com.dortabex.cashier.app.analysis.activity.BillsActivity
import com.dortabex.cashier.app.analysis.activity.CardFlowActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeAppointedChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeCommissionActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeGenderChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeMCChartActivity
import com.dortabex.cashier.app.analysis.activity.FundFlowActivity
import com.dortabex.cashier.app.analysis.activity.GenderChartActivity
import com.dortabex.cashier.app.analysis.activity.MCChartActivity
import com.dortabex.cashier.app.analysis.activity.MemberSateActivity
import com.dortabex.cashier.app.analysis.activity.SellStateActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.service.sync.SyncService
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_recycler.*
import java.util.Calendar
import java.util.Locale

class AnalysisActivity : BaseActivity() {
    /**
     * The codes double as RecyclerView view types; onCreateViewHolder maps any code other than
     * HEADER or SECTION to the menu cell layout.
     */
    private enum class CellType(val code: Int) {
        HEADER(-2),
        SECTION(-1),
        CELL(0)
    }

    /**
     * One row of the menu. The icon/title/class constructor makes a clickable cell; the type/title
     * constructor makes a header or section; the empty constructor makes a blank CELL with no icon
     * and no target, which occupies a grid slot without being clickable.
     */
    private class MenuEntry {
        var type = CellType.CELL
        var icon: Int? = null
        var title = ""
        var cls: Class<out AppCompatActivity>? = null

        constructor(icon: Int, title: String, cls: Class<out AppCompatActivity>) {
            this.icon = icon
            this.title = title
            this.cls = cls
        }

        constructor(type: CellType, title: String) {
            this.type = type
            this.title = title
        }

        constructor()
    }

    class CellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Blank entries pad a section to a multiple of three cells so its bordered cells form full
     * rows: the first section has four reports plus two blanks, which makes two rows of three.
     */
    private val bossMenus = listOf(
        MenuEntry(CellType.HEADER, ""),

        MenuEntry(CellType.SECTION, "营业报表"),
        MenuEntry(R.mipmap.bills, "营业票据", BillsActivity::class.java),
        MenuEntry(R.mipmap.fundflow_icon, "收银交账", FundFlowActivity::class.java),
        MenuEntry(R.mipmap.card_flow_icon, "耗卡汇总", CardFlowActivity::class.java),
        MenuEntry(R.mipmap.balance, "未消耗", ShopBalanceActivity::class.java),
        MenuEntry(),
        MenuEntry(),

        MenuEntry(CellType.SECTION, "门店报表"),
        MenuEntry(R.mipmap.list, "销售数量", SellStateActivity::class.java),
        MenuEntry(R.mipmap.list, "会员消费", MemberSateActivity::class.java),
        MenuEntry(R.mipmap.chart_bar, "销售", BillSellTypeChartActivity::class.java),
        MenuEntry(R.mipmap.chart_bar, "收款", BillChartActivity::class.java),
        MenuEntry(R.mipmap.chart_bar, "储值卡消耗", MCChartActivity::class.java),
        MenuEntry(R.mipmap.gender_icon, "男女客", GenderChartActivity::class.java),

        MenuEntry(CellType.SECTION, "员工报表"),
        MenuEntry(R.mipmap.gender_icon, "男女客", EmployeeGenderChartActivity::class.java),
        MenuEntry(R.mipmap.chart_bar2, "指定客", EmployeeAppointedChartActivity::class.java),
        MenuEntry(R.mipmap.chart_bar2, "业绩", EmployeeChartActivity::class.java),
        MenuEntry(R.mipmap.chart_bar2, "提成", EmployeeCommissionActivity::class.java),
        MenuEntry(R.mipmap.chart_bar2, "划储值卡", EmployeeMCChartActivity::class.java),

        MenuEntry()
    )

    /**
     * Shown to users who are not treated as boss in onCreate. The first section has two cells and
     * no padding, so its row keeps an empty third slot without a border.
     */
    private val employeeMenus = listOf(
        MenuEntry(CellType.HEADER, ""),

        MenuEntry(CellType.SECTION, "营业报表"),
        MenuEntry(R.mipmap.fundflow_icon, "收银员交账", FundFlowActivity::class.java),
        MenuEntry(R.mipmap.card_flow_icon, "耗卡汇总", CardFlowActivity::class.java),

        MenuEntry(CellType.SECTION, "员工报表"),
        MenuEntry(R.mipmap.gender_icon, "男女客", EmployeeGenderChartActivity::class.java),
        MenuEntry(R.mipmap.chart_bar2, "指定客", EmployeeAppointedChartActivity::class.java),
        MenuEntry(R.mipmap.chart_bar2, "业绩", EmployeeChartActivity::class.java),
        MenuEntry(R.mipmap.chart_bar2, "提成", EmployeeCommissionActivity::class.java),
        MenuEntry(R.mipmap.chart_bar2, "划储值卡", EmployeeMCChartActivity::class.java),
        MenuEntry()
    )

    /**
     * Empty until onCreate assigns it; every position lookup in the adapter, span lookup and
     * decoration reads this list, so it must be set before the adapter is attached.
     */
    private var currentMenus = listOf<MenuEntry>()

    /**
     * Draws a four-sided border around each visible CELL view, so blank padding cells are framed
     * too, while header and section rows get no lines.
     */
    private val rv_divider_decoration = object : RecyclerView.ItemDecoration() {
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val p = Paint()
            p.color = getColor2(R.color.divider)
            p.strokeWidth = 2f
            val count = parent.childCount
            for (i in 0 until count) {
                val child = parent.getChildAt(i)
                val pos = parent.getChildAdapterPosition(child)
                // NO_POSITION children are views the RecyclerView no longer maps to an adapter
                // position, and indexing currentMenus with it would fail.
                if (pos == RecyclerView.NO_POSITION || currentMenus[pos].type != CellType.CELL) continue
                val x = child.x
                val y = child.y
                val w = child.width
                val h = child.height
                canvas.drawLine(x, y, x + w, y, p)
                canvas.drawLine(x, y, x, y + h, p)
                canvas.drawLine(x + w, y, x + w, y + h, p)
                canvas.drawLine(x, y + h, x + w, y + h, p)
            }
            super.onDrawOver(canvas, parent, state)
        }
    }

    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // With three spans per row, a CELL takes one column and a header or section takes the
            // full width, which pushes it onto its own row.
            return if (currentMenus[position].type == CellType.CELL) 1 else 3
        }
    }

    private val menuAdapter = object : RecyclerView.Adapter<CellViewHolder>() {
        override fun getItemCount() = currentMenus.size

        override fun getItemViewType(position: Int) = currentMenus[position].type.code

        //获取相应的View
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder {
            return when (viewType) {
                CellType.HEADER.code -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_grid_header, parent, false)
                    CellViewHolder(view)
                }
                CellType.SECTION.code -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_grid_section, parent, false)
                    CellViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_grid_menu, parent, false)
                    CellViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(v: CellViewHolder, position: Int) {
            val it = currentMenus[position]
            // Dispatches on the holder's view type, which was derived from the same entry's type,
            // so the branch always matches the inflated layout.
            when (v.itemViewType) {
                CellType.HEADER.code -> {
                    setHv(v.itemView)
                    // Start of today in the default time zone. Hour, minute and second are zeroed
                    // by set(), and the milliseconds are zeroed separately because set() does not
                    // touch them.
                    val cal = Calendar.getInstance(Locale.CHINA)
                    cal.set(
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH),
                        0, 0, 0
                    )
                    cal.set(Calendar.MILLISECOND, 0)

                    // All three figures use the same shop id and the start-of-day time, so they
                    // cover the same period. This throws if no shop is active.
                    CApp.database.billDao().apply {
                        val sid = ShopRepository.activeShop!!.sid
                        val time = cal.time

                        v.itemView.findViewById<TextView>(R.id.cell_grid_header_performance).text = sumNonMemberFeesSince(sid, time).toMoneyString()
                        v.itemView.findViewById<TextView>(R.id.cell_grid_header_bills).text = countSince(sid, time).toString()
                        v.itemView.findViewById<TextView>(R.id.cell_grid_header_dc_cost).text = sumMemberFeesSince(sid, time).toMoneyString()
                    }
                }
                CellType.SECTION.code -> {
                    v.itemView.findViewById<TextView>(R.id.cell_grid_section_text)?.text = it.title
                }
                else -> {
                    // apply runs only when the entry has an icon, and it returns that non-null
                    // icon, so the elvis branch runs only for blank entries.
                    it.icon?.apply {
                        v.itemView.findViewById<ImageView>(
                            R.id.cell_grid_menu_icon
                        ).visibility = View.VISIBLE
                        v.itemView.findViewById<TextView>(
                            R.id.cell_grid_menu_title
                        ).visibility = View.VISIBLE
                        v.itemView.findViewById<ImageView>(R.id.cell_grid_menu_icon).also { icon ->
                            icon.setImageResource(this)
                            icon.imageTintList = com.fenbenor.extension.getColorStateList(ThemeManager.primaryColor)
                        }
                        v.itemView.findViewById<TextView>(
                            R.id.cell_grid_menu_title
                        ).text = it.title

                        // Recycled holders may have been bound to a blank entry, so visibility,
                        // clickability and the listener are reset on each bind in both branches.
                        v.itemView.isClickable = true
                        v.itemView.setOnClickListener { _ -> showUnsavedDialog(it) }
                    } ?: {
                        v.itemView.findViewById<View>(R.id.cell_grid_menu_icon)?.visibility =
                            View.GONE
                        v.itemView.findViewById<View>(R.id.cell_grid_menu_title)?.visibility =
                            View.GONE
                        v.itemView.isClickable = false
                        // Replacing the listener drops one left from an earlier binding, so a
                        // blank cell never opens a report.
                        v.itemView.setOnClickListener {}
                    }()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)

        title = "报表"
        intent.putExtra("title", title.toString())

        // Boss menus are used when the user found for the active shop's id and role has
        // privilegeData 1, or when the shop role is 1. Without an active shop the lookup uses id 0
        // and role 4.
        currentMenus = if (CApp.database.userDao()
                .findUser(
                    ShopRepository.activeShop?.sid ?: 0, ShopRepository.activeShop?.role ?: 4
                )?.privilegeData == 1 || ShopRepository.activeShop?.role == 1
        ) {
            LogUtils.d("bossMenus")
            bossMenus
        } else {
            LogUtils.d("employeeMenus")
            employeeMenus
        }

        // The span count 3 must agree with the full-width span of 3 returned by spanSizeLookup.
        val grid = GridLayoutManager(this, 3)
        grid.setSpanSizeLookup(spanSizeLookup)
        recycler.apply {
            background = ColorDrawable(getColor2(R.color.white))
            layoutManager = grid
            addItemDecoration(rv_divider_decoration)
            adapter = menuAdapter
        }
    }

    fun setHv(v: View?) {
    }

    /**
     * Opens the entry's report activity. Only entries with an icon get this listener, and every
     * such entry in both lists has a class.
     */
    private fun showUnsavedDialog(cls: MenuEntry) {
        startActivity(
            Intent(this, cls.cls),
            ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    /**
     * Hides the theme, message and account items, leaving the clean item visible with a custom
     * button as its action view.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_shop, menu)

        //隐藏主题更换按钮
        menu?.findItem(R.id.action_theme)?.isVisible = false
        menu?.findItem(R.id.action_msg)?.isVisible = false
        menu?.findItem(R.id.action_account)?.isVisible = false
        val cleanItem = menu?.findItem(R.id.action_clean)
        cleanItem?.actionView?.findViewById<Button>(R.id.menu_text_btn).run {
            LogUtils.d(this)
            this?.text = getString(R.string.clean)
            this?.backgroundTintList = com.fenbenor.extension.getColorStateList(R.color.warnColor)
            // Clicks on a custom action view do not reach onOptionsItemSelected on their own, so
            // the button forwards its menu item there to reuse the same handling.
            this?.setOnClickListener {
                onOptionsItemSelected(cleanItem)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_clean -> {
                showCleanDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A confirmation step in front of requestClean, so the server request only goes out after the
     * user presses the positive button.
     */
    private fun showCleanDialog() {
        AlertDialog.Builder(this)
            .setTitle("警告")
            .setMessage("确定清空本店所有营业票据与会员结余么？")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ -> requestClean() }
            .show().also {
                // getButton returns the buttons only once the dialog is shown, which is why they
                // are colored inside also after show().
                it.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
                it.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
            }
    }

    /**
     * Shows a progress HUD, sends a delete for the active shop's id, and dismisses the HUD in the
     * callback whatever the result.
     */
    private fun requestClean() {
        val hud = KProgressHUD(this)
        hud.show()
        ApiClient.delete(
            "shop/clean",
            mapOf("sid" to ShopRepository.activeShop!!.sid.toString())
        ) { code, msg, _ ->
            hud.dismiss()
            // Code 0 is handled as success: the isNeedSync flag is stored and a sync is started
            // for the active shop. Any other code shows the server's message as a toast.
            if (code == 0) {
                CApp.preferences.edit().putBoolean("isNeedSync", true).apply()

                SyncService.start(CApp.shared, ShopRepository.activeShop!!)
                DialogUtils.showSuccessHud(this)
            } else {
                ToastUtils.showShort(msg)
            }
        }
    }
}
