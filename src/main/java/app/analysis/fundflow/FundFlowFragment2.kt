/*
 * Shows a list of cashier fund-flow totals for one day or one month, chosen by the segment id
 * passed to newInstance (0 means daily, any other value means monthly). The first time the page
 * becomes visible, loadFundFlow runs: it refreshes the date button, fetches states for
 * formatDate(), and hands the result to the adapter. After that, only the date picker or the month
 * popup changes currentDate and reloads. The adapter draws header rows and clickable amount rows,
 * and a tap on an amount row opens a detail activity carrying that row's ids and the current date
 * string.
 */
package app.analysis.fundflow

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.cashier.analysis.CashierAnalysis
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.FundFlowStockActivity
import com.fenbenor.extension.format
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FundFlowFragment2 : Fragment() {


    companion object {
        /**
         * segIdKey is an instance field, so the key is read from the new fragment before the
         * arguments are attached; onCreate, setUserVisibleHint and getTitle read the same key
         * back.
         */
        fun newInstance(segId: Int): FundFlowFragment2 {
            val fragment = FundFlowFragment2()
            val args = Bundle()
            args.putInt(fragment.segIdKey, segId)
            fragment.arguments = args
            return fragment
        }
    }

    private val segIdKey = "segId"
    /**
     * Stays -1 until the arguments are read; 0 selects daily mode and any other value selects
     * monthly mode.
     */
    private var dateType = -1


    /**
     * Starts at the current moment and is the single source for the button text, the request date
     * and the date sent with a row tap.
     */
    private var currentDate: Calendar = Calendar.getInstance(Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dateType = it.getInt(segIdKey)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fund_flow, container, false)
    }

    override fun onStart() {
        super.onStart()

        // These bindings run on every onStart, so the tint, click listener and adapter are
        // reapplied whenever the fragment restarts.
        view!!.findViewById<Button>(ViewIds.fund_flow_date_btn).apply {
            backgroundTintList = getColorStateList(ThemeManager.getPrimaryColor())
        }

        view!!.findViewById<Button>(ViewIds.fund_flow_date_btn).setOnClickListener {
            if (dateType == 0)
                showDatePicker()
            else
                showMonthMenu(it)
        }

        view!!.findViewById<ListView>(ViewIds.fund_flow_list).apply {
            adapter = this@FundFlowFragment2.adapter
        }
        updateDateButton()
    }

    private fun showDatePicker() {
        DatePickerDialog(
            requireActivity(),
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                currentDate.apply {
                    set(Calendar.YEAR, year)
                    set(Calendar.MONTH, month)
                    set(Calendar.DAY_OF_MONTH, dayOfMonth)
                }
                // DatePicker months are zero-based like Calendar.MONTH, so the picked values go
                // into currentDate without any conversion.
                loadFundFlow()
            },
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)
        ).apply {
            val calendar = Calendar.getInstance(Locale.CHINA)
            // The allowed range runs from now back exactly one year; maxDate is taken before the
            // same calendar is shifted back to give minDate.
            datePicker.maxDate = calendar.time.time

            calendar.add(Calendar.YEAR, -1)
            datePicker.minDate = calendar.time.time
            show()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun updateDateButton() {
        // The view may not exist yet when loading is triggered by visibility changes
        view?.findViewById<Button>(ViewIds.fund_flow_date_btn)?.let {
            // The button text ends with " >", and its pattern tracks formatDate: a full date in
            // daily mode and year plus month otherwise.
            it.text = if (dateType == 0) {
                SimpleDateFormat("yyyy年MM月dd日 >").format(currentDate.time)
            } else {
                SimpleDateFormat("yyyy年MM月 >").format(currentDate.time)
            }
        }
    }

    private fun loadFundFlow() {
        // The button is refreshed before the request, so the new date appears even if the fetch
        // fails.
        updateDateButton()
        CashierAnalysis.fetchCashierStates(formatDate()) { code, err, data ->
            LogUtils.d(code, err, data)
            if (code == 0) {
                // A zero code is treated as success and the whole item list is replaced; any other
                // code leaves the old rows and shows err as a toast, but only while a context is
                // attached.
                adapter.updateItems(data!!)
                adapter.notifyDataSetChanged()
            } else {
                context?.let { DialogUtils.showToast(it, err) }
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun formatDate(): String {
        // Produces the request string: "yyyy-MM-dd" in daily mode and "yyyy-MM" otherwise, so in
        // monthly mode the day in currentDate does not affect the request.
        if (dateType == 0)
            return SimpleDateFormat("yyyy-MM-dd").format(currentDate.time)
        return SimpleDateFormat("yyyy-MM").format(currentDate.time)
    }


    /**
     * Set before the first load starts, so later visibility hints never fetch again, even if that
     * first request failed.
     */
    private var loaded: Boolean = false

    /**
     * Data is fetched only on the first time the page becomes visible. Later reloads come from the
     * date picker or the month menu. This hint can arrive before onCreate has read dateType, so the
     * arguments are read here as well.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        arguments?.let {
            dateType = it.getInt(segIdKey)
        }
        LogUtils.d(dateType, isVisibleToUser)
        if (isVisibleToUser) {
            if (!loaded) {
                loaded = true
                loadFundFlow()
            }
        }
    }

    fun getTitle(): String {
        arguments?.let {
            dateType = it.getInt(segIdKey)
        }
        // Index 0 gives the "by day" title and 1 gives the "by month" title, matching the dateType
        // meanings used elsewhere.
        return arrayOf("按天", "按月")[dateType]
    }

    private val adapter = object : BaseListAdapter() {
        // toList copies the incoming list, so later changes to the caller's list do not reach the
        // adapter's items.
        fun updateItems(arr: List<CashierAnalysis.CashierState>) {
            setItems(arr.toList())
        }

        override fun getCount(): Int {
            return items.count()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = items[position] as CashierAnalysis.CashierState
            // A tid of -1 marks an operator header row carrying a total; every other tid is drawn
            // as a tappable amount row.
            if (item.tid == -1)
                return buildHeaderView(convertView, parent, item)
            return buildLinkView(convertView, parent, item)
        }

        @SuppressLint("SetTextI18n")
        private fun buildHeaderView(
            convertView: View?,
            parent: ViewGroup,
            item: CashierAnalysis.CashierState
        ): View {
            // Both row layouts share one view type, so a recycled view is reused only if it
            // contains a view id found only in the header layout; otherwise a fresh header is
            // inflated.
            val ret = if (convertView != null
                && convertView.findViewById<TextView>(R.id.cell_fund_flow_header_title) != null
            ) convertView else
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_fund_flow_header,
                    parent, false
                )
            ret.findViewById<TextView>(R.id.cell_fund_flow_header_title).text = item.operator
            ret.findViewById<TextView>(R.id.cell_fund_flow_header_desc).text = "合计：" + item.amount.formatCurrency()
            ret.findViewById<TextView>(R.id.cell_fund_flow_header_desc).setTextColor(
                getColor2(ThemeManager.getPrimaryColor())
            )
            return ret
        }

        private fun buildLinkView(
            convertView: View?,
            parent: ViewGroup,
            item: CashierAnalysis.CashierState
        ): View {
            // Same reuse check as the header, here keyed on the detail text that only the link
            // layout has.
            val ret = if (convertView != null
                && convertView.findViewById<TextView>(R.id.cell_link_detail) != null
            ) convertView else
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_link,
                    parent, false
                )
            // Setting the icon's layout size to zero hides it in this list without changing the
            // shared cell layout.
            ret.findViewById<ImageView>(R.id.cell_link_icon).layoutParams.apply {
                height = 0
                width = 0
            }
            ret.findViewById<TextView>(R.id.cell_link_title).text = item.typeName

            ret.findViewById<TextView>(R.id.cell_link_detail).setTextColor(
                getColor2(ThemeManager.getPrimaryColor())
            )
            ret.findViewById<TextView>(R.id.cell_link_detail).text = item.amount.formatCurrency()

            ret.setOnClickListener {


                activity?.let { activity ->
                    activity.startActivity(
                        Intent(requireActivity(), FundFlowStockActivity::class.java)
                            .putExtras(Bundle().apply {
                                putString("operator", item.operator)
                                putDouble("total", item.amount)
                                putInt("uid", item.uid)
                                // The detail screen receives tid under the key "row", and the date
                                // is read from formatDate at tap time, so it matches the date of
                                // the most recent load.
                                putInt("row", item.tid)
                                putString("date", formatDate())

                            }),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            requireActivity()
                        ).toBundle()
                    )
                }

            }

            return ret
        }
    }

    private fun showMonthMenu(btn: View) {
        // Builds 13 entries, the current month and the 12 before it, so each menu item id equals
        // the number of months back from now.
        val items = ArrayList<String>()
        val calendar = Calendar.getInstance()
        val popup = PopupMenu(btn.context, btn)
        val current = currentDate.time.format("yyyy年 MM月")
        items.add(calendar.time.format("yyyy年 MM月"))
        repeat(12) {
            calendar.add(Calendar.MONTH, -1)
            items.add(calendar.time.format("yyyy年 MM月"))
        }
        items.forEachIndexed { index, title ->
            popup.menu.add(0, index, index, title).also {
                // The entry matching currentDate is shown checked and disabled, so it cannot be
                // picked again.
                if (title == current) {
                    LogUtils.d(title)
                    it.isEnabled = false
                    it.isCheckable = false
                    it.isChecked = true
                }
            }
        }
        popup.setOnMenuItemClickListener {
            // currentDate is rebuilt from now minus itemId months; the day and time come from
            // today, but monthly mode ignores the day. For example, id 3 selects the month three
            // before the current one.
            currentDate = Calendar.getInstance().also { calendar ->
                calendar.add(Calendar.MONTH, -it.itemId)
            }
            loadFundFlow()
            true
        }
        popup.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
