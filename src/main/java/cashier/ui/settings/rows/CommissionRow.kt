/*
 * Shows one staff entry from BillStore.performances, picked by position, with its performance and
 * commission amounts, and lets the user change them through two segmented controls when
 * BillStore.editable is true. bindView keeps the two amount TextViews so the change handlers can
 * refresh them after writing the new value back into the shared BillStore entry. Each handler then
 * sets BillStore.saving.
 */
package cashier.ui.settings.rows

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.shop.menu.state.BillStore
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.R
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import info.hoang8f.android.segmented.SegmentedGroup

/**
 * position must be a valid index into BillStore.performances whenever bindView or a handler runs,
 * because each one reads the entry by that index.
 */
class CommissionRow(private val activity: AppCompatActivity, private val position: Int) : FormBuilder.RowItem {
    override var view: View? = null
    override var tag: String = ""

    /**
     * Both views are filled in bindView and reused by the handlers to show amounts right after
     * they change.
     */
    private var performanceView: TextView? = null
    private var commissionView: TextView? = null

    override fun createView(group: ViewGroup?): View {
        return activity.layoutInflater.inflate(R.layout.row_set_commission, group, false)
    }


    override fun bindView(v: View) {
        val p = BillStore.performances[position]

        val realName = v.findViewById<TextView>(R.id.row_set_comm_real_name)
        // Appointed staff get a pointing-hand prefix before their name.
        realName.text = if (p.isAppoint) "👉 ${p.realName}" else p.realName

        performanceView = v.findViewById(R.id.row_set_performance)
        performanceView?.text = p.performance.toBigDecimal().toMoneyString()

        commissionView = v.findViewById(R.id.row_set_commission)
        commissionView?.text = p.commission.toBigDecimal().toMoneyString()

        val segmentedGroup1: SegmentedGroup = v.findViewById(R.id.row_set_per_seg)
        val segmentedGroup2: SegmentedGroup = v.findViewById(R.id.row_set_comm_seg)

        // Without edit rights both controls are hidden and get no listeners, so the amounts stay
        // read-only.
        if (BillStore.editable) {

            segmentedGroup1.setTintColor(ThemeManager.primaryColor.getColor2())
            segmentedGroup1.setOnCheckedChangeListener { _, checkedId ->
                onPerformanceTypeChanged(checkedId)
            }

            segmentedGroup2.setTintColor(ThemeManager.primaryColor.getColor2())
            segmentedGroup2.setOnCheckedChangeListener { _, checkedId ->
                onCommissionTypeChanged(checkedId)
            }
        } else {
            segmentedGroup1.visibility = View.GONE
            segmentedGroup2.visibility = View.GONE
        }
    }

    override fun setValue(tag: String, value: Any) {
    }

    private fun onCommissionTypeChanged(checkedId: Int) {
        when (checkedId) {
            R.id.row_set_comm_custom -> DialogUtils.showDecimalInputDialog(activity, "填写提成", "", "填写提成金额", "") {
                BillStore.performances[position].commission = it
                commissionView?.text = it.toBigDecimal().toMoneyString()
            }
            R.id.row_set_comm_self_percent -> {
                DialogUtils.showDecimalInputDialog(activity, "按本人业绩百分比算提成", "输入百分比数字\n如：输入30，即按30%计算", "填写百分比", "") {
                    val p = BillStore.performances[position]
                    // Uses the performance stored when the percentage is entered, so performance
                    // 60 with input 10 gives 6. Changing performance later does not recompute the
                    // commission.
                    val commission = p.performance * it / 100
                    BillStore.performances[position].commission = commission
                    commissionView?.text = commission.toBigDecimal().toMoneyString()
                }
            }
        }
        // Set after every checked change, whichever branch ran, including ids not matched above.
        BillStore.saving = true
    }



    private fun onPerformanceTypeChanged(checkedId: Int) {
        when (checkedId) {
            R.id.row_set_per_all -> {
                // The whole paid amount counts as this person's performance.
                BillStore.performances[position].performance = BillStore.payFees
                performanceView?.text = BillStore.payFees.toBigDecimal().toMoneyString()
            }
            R.id.row_set_per_custom -> DialogUtils.showDecimalInputDialog(activity, "填写业绩", "", "填写业绩金额", "") {
                BillStore.performances[position].performance = it
                performanceView?.text = it.toBigDecimal().toMoneyString()
            }
            R.id.row_set_per_percent -> {
                DialogUtils.showDecimalInputDialog(activity, "按百分比算业绩", "输入百分比数字\n如：输入30，即按30%计算", "填写百分比", "") {
                    // Percentage of the paid total: payFees 200 with input 30 gives 60.
                    val performance = BillStore.payFees * it / 100
                    BillStore.performances[position].performance = performance
                    performanceView?.text = performance.toBigDecimal().toMoneyString()
                }
            }
        }
        // Set here as well, whichever branch ran, including ids not matched above.
        BillStore.saving = true
    }
}
