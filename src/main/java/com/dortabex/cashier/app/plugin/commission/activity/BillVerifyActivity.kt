/*
 * Shows results for one employee on one chosen day. The active shop's employees load when the
 * activity object is built, and the first is preselected. Each change of date or employee goes
 * through updateViews, which relabels both picker buttons and asks the adapter to verify bills for
 * that day and user id. The date picker and employee popup only change currentDate and
 * selectedEmployee and then call updateViews, so those two fields are the only state the views
 * depend on.
 */
package com.dortabex.cashier.app.plugin.commission.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.PopupMenu
import app.ui.ids.ViewIds
import app.cashier.employee.adapter.BillVerifyAdapter
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.formatDate
import com.dortabex.cashier.utils.DialogUtils
import java.util.Calendar
import java.util.Locale

class BillVerifyActivity : BaseActivity() {
    private var currentDate = Calendar.getInstance()
    /**
     * Queried at construction, before onCreate; with no active shop the query uses shop id 0.
     */
    private val employees = CApp.database.userDataSource().listUsersByRole(ShopRepository.getActiveShop()?.sid
            ?: 0)
    private var selectedEmployee: UserSync.User? = null
    private val adapter = BillVerifyAdapter(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_verify)

        val employees = employees
        // With no employees the activity leaves after the prompt and never wires its views, so
        // updateViews, which assumes selectedEmployee is non-null, only runs once an employee has
        // been picked below.
        if (employees.isEmpty()) {
            DialogUtils.showConfirm(this, "请先添加员工") { _, _ -> this.onBackPressed() }
            return
        }
        selectedEmployee = employees[0]
        initViews()
        // Runs after initViews has set the title, so the extra carries the title just assigned.
        intent.putExtra("title", title.toString())
        updateViews()
    }

    /**
     * 显示日期选择
     */
    private fun showDatePicker() {
        val picker = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            currentDate.set(Calendar.YEAR, year)
            currentDate.set(Calendar.MONTH, month)
            currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateViews()
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH))
        val today = Calendar.getInstance(Locale.CHINA)
        // The selectable range runs from three months before now up to now; Calendar clamps the
        // day when the earlier month is shorter, so a 31st moves to that month's last day.
        picker.datePicker.maxDate = today.time.time
        today.add(Calendar.MONTH, -3)
        picker.datePicker.minDate = today.time.time
        picker.show()
    }

    private fun showEmployeePicker() {
        val popMenu = PopupMenu(this, findViewById<Button>(ViewIds.bill_verify_pick_employee_btn))
        for ((i, e) in employees.withIndex()) {
            // The current employee is left out; menu item ids are indexes into employees, which
            // the click handler maps back.
            if (selectedEmployee != null && e.uid == selectedEmployee!!.uid) continue
            popMenu.menu.add(0, i, i, e.realName)
        }
        popMenu.setOnMenuItemClickListener {
            selectedEmployee = employees[it.itemId]
            updateViews()
            return@setOnMenuItemClickListener true
        }
        popMenu.show()
    }

    private fun updateViews() {
        val employeeButton = findViewById<Button>(ViewIds.bill_verify_pick_employee_btn)
        employeeButton.text = selectedEmployee!!.realName
        val dateButton = findViewById<Button>(ViewIds.bill_verify_pick_date_btn)
        dateButton.text = formatDate(currentDate.time, "yyyy年MM月dd日 >")
        adapter.verifyBills(formatDate(currentDate.time, "yyyy-MM-dd"), selectedEmployee?.uid ?: 0)
    }

    private fun initViews() {
        setTitle("员工业绩查询")
        findViewById<Button>(ViewIds.bill_verify_pick_date_btn).setOnClickListener { showDatePicker() }
        findViewById<Button>(ViewIds.bill_verify_pick_employee_btn).setOnClickListener { showEmployeePicker() }
        findViewById<ListView>(ViewIds.bill_verify_list).adapter = adapter

    }

}
