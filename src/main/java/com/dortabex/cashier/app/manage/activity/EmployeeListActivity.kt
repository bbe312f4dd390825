/*
 * Shows the employee list through EmployeeRecordAdapter, and its text menu button opens
 * EmployeeAddActivity. Records are reloaded on every resume, including the first one after
 * onCreate.
 */
package com.dortabex.cashier.app.manage.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import app.cashier.employee.adapter.EmployeeRecordAdapter
import app.ui.ids.ViewIds
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity

class EmployeeListActivity : BaseActivity() {
    private val adapter = EmployeeRecordAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_list)
        title = "员工管理"
        val lv = findViewById<ListView>(ViewIds.employee_list_list)
        lv.adapter = adapter
        intent.putExtra("title", title.toString())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        addTextMenuButton(menu, "添加")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // This item is consumed by returning true; any other item is passed on to
            // BaseActivity.
            R.id.action_text_btn -> {
                startActivity(
                    Intent(this, EmployeeAddActivity::class.java),
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs again on return from the add or edit screens, so the list reloads after any
        // change made there.
        adapter.reloadRecords()
    }
}
