/*
 * Lists the shop's bills for one chosen day. The button opens a date picker limited to the last
 * three months. Picking a date updates currentDate, and refreshDateLabel then rewrites the button
 * label and asks the BillAdapter to load bills for that day. onCreate calls refreshDateLabel once,
 * so today's bills load when the screen opens.
 */
package com.dortabex.cashier.app.analysis.activity

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import app.analysis.adapter.BillAdapter
import app.ui.ids.ViewIds
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 门店票据
 */
class BillsActivity : BaseActivity() {
    /**
     * Holds the selected day; it starts as the current time, and later only its year, month and
     * day are changed.
     */
    private var currentDate: Calendar = Calendar.getInstance(Locale.CHINA)
    private val adapter = BillAdapter(this)

    private fun initViews() {
        setTitle("营业票据")
        findViewById<Button>(ViewIds.bills_pick_btn).setOnClickListener { showDatePicker() }
        findViewById<ListView>(ViewIds.bills_list).also { it.adapter = this.adapter }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bills)
        initViews()
        refreshDateLabel()
        intent.putExtra("title", title.toString())
    }
    
    private fun showDatePicker() {
        // DatePicker months are 0-based like Calendar.MONTH, so they are stored unchanged; MM
        // later prints month 2 as 03.
        val dpd = DatePickerDialog(this, {
            _, year, month, dayOfMonth ->
            currentDate.set(Calendar.YEAR, year)
            currentDate.set(Calendar.MONTH, month)
            currentDate.set(Calendar.DATE, dayOfMonth)

            refreshDateLabel()
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH))
        // The latest selectable day is now; the earliest is now minus three months, with
        // Calendar.add clamping the day when the earlier month is shorter.
        dpd.datePicker.maxDate = Calendar.getInstance(Locale.CHINA).time.time
        val cal = Calendar.getInstance(Locale.CHINA)
        cal.add(Calendar.MONTH, -3)
        dpd.datePicker.minDate = cal.time.time
        dpd.show()
    }

    @SuppressLint("SimpleDateFormat")
    private fun refreshDateLabel()
    {
        val btn = findViewById<Button>(ViewIds.bills_pick_btn)
        btn.text = SimpleDateFormat("yyyy年MM月dd日 >").format(currentDate.time)
        // The query date uses a separate plain format, because the label format carries Chinese
        // unit characters and a trailing arrow.
        val dateStr = SimpleDateFormat("yyyy-MM-dd").format(currentDate.time)
        adapter.loadBills(dateStr)
    }
}
