/*
 * Shows per-operator card-flow statistics for one day or one month, chosen by an integer mode
 * passed in the arguments (0 means by day, any other value by month). The first load happens when
 * the page first becomes visible; later loads happen only when the user picks a new day or month.
 * The shared currentDate drives the button label, the query string sent to
 * CashierAnalysis.fetchCardFlows, and the date passed to CardFlowStockActivity. The list adapter
 * turns each FlowState into six rows: a header and five detail rows.
 */
package app.analysis.fundflow

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.ActivityOptionsCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import app.ui.ids.ViewIds
import com.dortabex.cashier.app.analysis.activity.CardFlowStockActivity
import app.cashier.analysis.CashierAnalysis
import app.adapter.BaseListAdapter
import com.fenbenor.extension.formatDate
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FundFlowFragment: Fragment() {

    companion object {
        /**
         * segIdKey is an instance property, so it is read from the new fragment itself.
         * getModeLabel indexes a two-element array, so only 0 and 1 are valid modes there.
         */
        fun newInstance(mode: Int): FundFlowFragment {
            val fragment = FundFlowFragment()
            val bundle = Bundle()
            bundle.putInt(fragment.segIdKey, mode)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Makes sure only the first visible hint starts a load. Later loads come only from the date
     * picker or the month menu.
     */
    private var dataRequested = false
    private val segIdKey = "segId"
    /**
     * Stays -1 until the arguments are read. Bundle.getInt returns 0 when the key is absent, so a
     * missing argument gives day mode.
     */
    private var mode = -1
    /**
     * Starts at the current moment. The date picker changes it in place, and the month menu
     * replaces it with a new instance.
     */
    private var currentDate: Calendar = Calendar.getInstance(Locale.CHINA)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            mode = getInt(segIdKey)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fund_flow, container, false)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The pager can mark the page visible before onCreate has read mode, so the arguments are
        // read here as well.
        arguments?.apply {
            mode = getInt(segIdKey)
        }
        LogUtils.d(mode, isVisibleToUser)
        // A load can start before onCreateView has run. In that case updateDateButton finds no
        // view and leaves the label for onStart to set.
        if (isVisibleToUser && !dataRequested) {
            dataRequested = true
            loadData()
        }
    }


    /**
     * The adapter is attached here rather than at load time. Items fetched before the view existed
     * are kept in the adapter and appear once it is attached.
     */
    override fun onStart() {
        super.onStart()
        view!!.findViewById<Button>(ViewIds.fund_flow_date_btn).backgroundTintList =
            getColorStateList(ThemeManager.primaryColor)
        view!!.findViewById<Button>(ViewIds.fund_flow_date_btn).setOnClickListener {
            if (mode == 0) {
                showDatePicker()
            } else {
                showMonthMenu(it)
            }
        }
        view!!.findViewById<ListView>(ViewIds.fund_flow_list).adapter = adapter

        updateDateButton()
    }


    private fun showDatePicker() {
        val activity = activity!!
        // DatePicker months are zero-based, like Calendar.MONTH, so the values are copied without
        // any conversion.
        val listener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            currentDate.set(Calendar.YEAR, year)
            currentDate.set(Calendar.MONTH, month)
            currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            loadData()
        }
        val year = currentDate.get(Calendar.YEAR)
        val month = currentDate.get(Calendar.MONTH)
        val day = currentDate.get(Calendar.DAY_OF_MONTH)
        val dialog =
            DatePickerDialog(activity, listener, year, month, day)

        // The selectable range ends at the current moment and starts exactly one year earlier.
        val calendar = Calendar.getInstance(Locale.CHINA)
        val datePicker = dialog.datePicker
        datePicker.maxDate = calendar.time.time
        calendar.add(Calendar.YEAR, -1)
        datePicker.minDate = calendar.time.time

        dialog.show()
    }

    @SuppressLint("SimpleDateFormat")
    private fun updateDateButton() {
        view?.findViewById<Button>(ViewIds.fund_flow_date_btn)?.apply {
            // Day mode shows year, month and day with Chinese unit characters; month mode leaves
            // out the day. Both labels end with an arrow.
            text = if (mode == 0) {
                SimpleDateFormat("yyyy年MM月dd日 >").format(currentDate.time)
            } else {
                SimpleDateFormat("yyyy年MM月 >").format(currentDate.time)
            }
        }
    }


    private fun loadData() {
        updateDateButton()
        // On success with a null list, the old items stay on screen. On any nonzero err, msg is
        // shown as a toast, but only while a context is still attached.
        CashierAnalysis.fetchCardFlows(getQueryDate()) { err, msg, flows ->
            LogUtils.d(err, msg, flows)
            if (err == 0) {
                if (flows == null) return@fetchCardFlows
                adapter.updateItems(flows)
                adapter.notifyDataSetChanged()
            } else {
                context?.let { DialogUtils.showToast(it, msg) }
            }
        }
    }


    @SuppressLint("SimpleDateFormat")
    fun getQueryDate(): String {
        return if (mode == 0) {
            SimpleDateFormat("yyyy-MM-dd").format(currentDate.time)
        } else {
            SimpleDateFormat("yyyy-MM").format(currentDate.time)
        }
    }

    fun getModeLabel(): String {
        arguments?.apply {
            mode = getInt(segIdKey)
        }
        // Reads the arguments again so the label is correct even before onCreate has run. Any mode
        // other than 0 or 1 throws an index exception.
        return arrayOf("按天", "按月")[mode]
    }

    private val adapter = object : BaseListAdapter() {
        @SuppressLint("SetTextI18n")
        private fun buildHeader(
            convertView: View?, parent: ViewGroup, index: CashierAnalysis.FlowIndex
        ): View {
            // The list has two row layouts but no view types. A recycled view is reused only if it
            // holds the header title; any other recycled view is replaced by a fresh inflation.
            val rootView =
                if (convertView != null && convertView.findViewById<TextView>(R.id.cell_fund_flow_header_title) != null) convertView
                else LayoutInflater.from(
                    parent.context
                ).inflate(R.layout.cell_fund_flow_header, parent, false)
            val state = items[index.section] as CashierAnalysis.FlowState
            val title = rootView.findViewById<TextView>(R.id.cell_fund_flow_header_title)
            title.text = state.operator
            val livingValueTotal: TextView =
                rootView.findViewById(R.id.cell_fund_flow_header_desc)
            // The total is turned into a string before building the BigDecimal. This keeps the
            // amount as printed instead of taking the double's exact binary value.
            livingValueTotal.text = "耗储值卡合计：${BigDecimal(state.total.toString()).toMoneyString()}"
            livingValueTotal.setTextColor(getColor2(ThemeManager.primaryColor))
            return rootView
        }

        fun updateItems(arr: List<CashierAnalysis.FlowState>) {
            // Replaces all items at once. The caller must call notifyDataSetChanged afterwards, as
            // loadData does.
            items = arr.toMutableList<Any>()
        }

        // each state takes one header row followed by five detail rows
        override fun getCount(): Int {
            return items.size * 6
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // For example, position 13 gives section 2, row 1: the first detail row of the third
            // state. Row 0 is always that state's header.
            val index = CashierAnalysis.FlowIndex(position / 6, position % 6)
            return if (index.row == 0) buildHeader(convertView, parent, index)
            else buildLink(convertView, parent, index)
        }

        private fun buildLink(
            convertView: View?, parent: ViewGroup, index: CashierAnalysis.FlowIndex
        ): View {
            val rootView =
                if (convertView != null && convertView.findViewById<TextView>(R.id.cell_link_detail) != null) convertView
                else LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
            val state = items[index.section] as CashierAnalysis.FlowState
            val icon = rootView.findViewById<ImageView>(R.id.cell_link_icon)
            // Setting the icon to zero size hides it while keeping the shared link-cell layout.
            icon.layoutParams.height = 0
            icon.layoutParams.width = 0
            val title = rootView.findViewById<TextView>(R.id.cell_link_title)
            // Detail rows 1 to 5 map to index 0 to 4 in both cardTypes and state.list.
            title.text = CashierAnalysis.cardTypes[index.row - 1]
            val detail = rootView.findViewById<TextView>(R.id.cell_link_detail)
            detail.setTextColor(getColor2(ThemeManager.primaryColor))
            // Rows 4 and 5 show a count: the value truncated to an integer followed by 次. Rows 1
            // to 3 show money amounts.
            detail.text = if (index.row > 3) {
                "${state.list[index.row - 1].toDouble().toInt()}次"
            } else {
                BigDecimal(state.list[index.row - 1].toDouble().toString()).toMoneyString()
            }
            // The row index is sent zero-based, matching cardTypes. The date is read when the row
            // is tapped, so it reflects the current selection.
            rootView.setOnClickListener {
                val extras = Bundle()
                extras.putString("operator", state.operator)
                extras.putDouble("total", state.list[index.row - 1].toDouble())
                extras.putInt("uid", state.creatorUid)
                extras.putInt("row", index.row - 1)
                extras.putString("date", getQueryDate())
                // Nothing starts if the fragment is no longer attached. When it is attached, the
                // detail screen opens with a scene transition.
                activity?.apply {
                    val intent =
                        Intent(activity, CardFlowStockActivity::class.java).putExtras(extras)
                    startActivity(
                        intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!).toBundle()
                    )
                }
            }
            return rootView
        }
    }

    private fun showMonthMenu(v: View) {
        val arr = ArrayList<String>()
        val now = Calendar.getInstance()
        val currentItem = PopupMenu(v.context, v)
        // The selected month is formatted the same way as the menu labels so that it can be
        // matched against them.
        val active = currentDate.time.formatDate("yyyy年 MM月")
        arr.add(now.time.formatDate("yyyy年 MM月"))
        // This builds 13 entries, the current month and the 12 before it. Entry i is i months back
        // from now.
        for (i in 0..11) {
            now.add(Calendar.MONTH, -1)
            arr.add(now.time.formatDate("yyyy年 MM月"))
        }

        arr.forEachIndexed { i, s ->
            currentItem.menu.add(0, i, i, s).also {
                // The entry for the already selected month is disabled and checked, so it cannot
                // be picked again.
                if (s == active) {
                    LogUtils.d(s)
                    it.isEnabled = false
                    it.isCheckable = false
                    it.isChecked = true
                }
            }
        }
        currentItem.setOnMenuItemClickListener {
            // itemId equals the number of months back. For example, item 3 sets currentDate to now
            // minus three months. Calendar.add keeps today's day of the month, clamped to the
            // length of the target month.
            currentDate = Calendar.getInstance()
            currentDate.add(Calendar.MONTH, -it.itemId)
            loadData()
            true
        }
        currentItem.show()
    }

}
