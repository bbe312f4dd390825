/*
 * Builds the commission plugin's hub screen: a list of headers, spacers and links to employee
 * chart screens, plus an options-menu entry that turns the plugin off. The list content is fixed
 * at construction from the active shop's role. getView picks a row kind from each Link's icon
 * value, so the icon doubles as a row-type tag. Turning the plugin off passes through a
 * confirmation dialog, a progress HUD and an asynchronous PluginManager call whose result code
 * chooses between a success prompt followed by leaving the screen and an error alert.
 */
package com.dortabex.cashier.app.plugin.commission.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.ui.ids.ViewIds
import app.adapter.BaseListAdapter
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.EmployeeAppointedChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeCommissionActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeGenderChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeMCChartActivity
import com.dortabex.cashier.app.manage.activity.BillPerformanceBookActivity
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager

class PluginCommissionActivity : BaseActivity() {
    private val linkAdapter = object : BaseListAdapter() {
        init {

            // Runs when the activity object is created and needs an active shop then, or the !!
            // throws. Role 1 gets an extra link to BillPerformanceBookActivity plus one more
            // spacer; other roles see only the header and the chart links.
            if (ShopRepository.getActiveShop()!!.role == 1) {
                setItems(listOf(
                        Link<Any>(R.mipmap.account_book_icon, "员工提成账本", "比手工小本本更简单的账本", null),
                        Link<Any>(0, "", null),

                        Link(R.mipmap.edit_member, "业绩与提成账本", "", BillPerformanceBookActivity::class.java),
                        Link<Any>(0, "", null),
                        Link(R.mipmap.chart_bar2, "员工业绩", EmployeeChartActivity::class.java),
                        Link(R.mipmap.chart_bar2, "员工提成", EmployeeCommissionActivity::class.java),
                        Link(R.mipmap.chart_bar2, "划卡业绩", EmployeeMCChartActivity::class.java),
                        Link(R.mipmap.chart_bar2, "员工被指定", EmployeeAppointedChartActivity::class.java),
                        Link(R.mipmap.chart_bar2, "员工男女客", EmployeeGenderChartActivity::class.java)
                ))
            } else {
                setItems(listOf(
                        Link<Any>(R.mipmap.account_book_icon, "员工提成账本", "比手工小本本更简单的账本", null),
                        Link<Any>(0, "", null),

                        Link(R.mipmap.chart_bar2, "员工业绩", EmployeeChartActivity::class.java),
                        Link(R.mipmap.chart_bar2, "员工提成", EmployeeCommissionActivity::class.java),
                        Link(R.mipmap.chart_bar2, "划卡业绩", EmployeeMCChartActivity::class.java),
                        Link(R.mipmap.chart_bar2, "员工被指定", EmployeeAppointedChartActivity::class.java),
                        Link(R.mipmap.chart_bar2, "员工男女客", EmployeeGenderChartActivity::class.java)
                ))
            }


        }

        // Always inflates a new cell_header row, ignoring convertView, tints its icon with the
        // text colour and marks it non-clickable; the link's icon must be non-null.
        private fun createHeaderView(link: Link<*>, convertView: View?, parent: ViewGroup): View {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_header, parent, false)
            val iconImageView = view.findViewById<ImageView>(R.id.cell_header_icon)
            iconImageView.setImageResource(link.icon!!)
            iconImageView.imageTintList = com.dortabex.cashier.extension.getColorStateList(com.dortabex.cashier.R.color.text)
            view.findViewById<TextView>(R.id.cell_header_title).text = link.title
            view.findViewById<TextView>(R.id.cell_header_desc).text = link.detail
            view.isClickable = false
            return view
        }

        // An 8 dp blank row built in code, standing for every Link whose icon is 0.
        private fun createSpacerView(): View {
            val view = View(this@PluginCommissionActivity)
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(8F))
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = items[position] as Link<*>
            // Row kind is chosen by icon alone: account_book_icon gives the header, 0 a spacer,
            // and any other value a tappable link. A link given either of those icons would be
            // drawn as a header or spacer instead.
            return if (item.icon == R.mipmap.account_book_icon) {
                createHeaderView(item, convertView, parent)
            } else if (item.icon == 0) {
                createSpacerView()
            } else {
                createLinkView(item, convertView, parent)
            }
        }

        private fun createLinkView(link: Link<*>, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView only when it is a ConstraintLayout; anything else, such as a
            // plain spacer View, gets a fresh cell_link inflation.
            val view: View = convertView as? ConstraintLayout
                    ?: LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
            val iconImageView = view.findViewById<ImageView>(R.id.cell_link_icon)
            iconImageView.setImageResource(link.icon!!)
            iconImageView.imageTintList = com.dortabex.cashier.extension.getColorStateList(ThemeManager.primaryColor)
            view.findViewById<TextView>(R.id.cell_link_title).text = link.title
            view.findViewById<TextView>(R.id.cell_link_detail).text = link.detail
            // The listener is replaced on each bind, so it always refers to the link at this
            // position. The link's action runs first. Then, if the link names an activity, that
            // activity opens with a scene transition. A link may do both or neither.
            view.setOnClickListener {
                link.action?.invoke()

                if (link.activity != null) {
                    val intent = Intent(this@PluginCommissionActivity, link.activity)

                    startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this@PluginCommissionActivity).toBundle())
                }

            }
            return view
        }
    }

    /**
     * 显示禁用确认提示
     */
    private fun showDisableConfirm() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("确定停用员工业绩账本功能么？")
        builder.setNegativeButton("取消", null)
        builder.setPositiveButton("停用") { _, _ ->
            disablePlugin()
        }
        val dlg = builder.show()
        // Button colours are set on the dialog returned by builder.show(). Positive gets the warning
        // colour and negative the muted colour.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    private fun disablePlugin() {
        // The HUD stays up until PluginManager's callback arrives and is dismissed before either
        // outcome is shown.
        val hud = KProgressHUD.create(this).show()
        // The plugin is identified by this activity's fully qualified class name.
        val id = this.javaClass.name
        PluginManager.disablePlugin(id) { code, message ->
            hud.dismiss()
            // Code 0 means success: after the success prompt the screen is left; any other code
            // shows the message text as an alert.
            if (code == 0) {

                DialogUtils.showSuccessThen(this) {
                    this.onBackPressed()
                }
            } else {
                DialogUtils.showAlert(this, message)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ext_commission)
        findViewById<ListView>(ViewIds.ext_commission_list).adapter = linkAdapter
        title = "员工提成账本"
        // Copies the title set just above into the intent extras, so the extra carries the new
        // title.
        intent.putExtra("title", title.toString())
        // The guide box from the layout is always hidden on this screen.
        findViewById<ConstraintLayout>(ViewIds.ext_commission_guide_box).visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Item id 1 ties this entry to the branch in onOptionsItemSelected.
        menu?.add(0, 1, 1, "停用")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            1 -> {
                // Returning true consumes the tap; other ids fall through to the superclass.
                showDisableConfirm()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
