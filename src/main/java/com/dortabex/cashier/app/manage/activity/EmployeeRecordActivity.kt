/*
 * Shows one employee's record screen, built from a user object passed in the intent under "user",
 * and closes at once if that extra is missing or of another type. onCreate fills a list with a
 * header row that opens the edit screen and two rows that open the performance screen for this
 * month or last month. The options menu adds a red "删除" text button; tapping it opens a
 * confirmation dialog. Confirming calls the server delete, then removes the user from the local
 * database and leaves on success, or shows the server's message on failure.
 */
package com.dortabex.cashier.app.manage.activity

import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.UserSync
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ListBuilder
import java.util.Calendar
import java.util.Locale

class EmployeeRecordActivity : BaseActivity() {
    /**
     * Set once in onCreate; the other methods use it with !!, relying on onCreate having returned
     * early when it could not be read.
     */
    private var employee: UserSync.User? = null

    /**
     * Asks before deleting: the negative button has a null listener and only dismisses, so
     * deleteEmployee runs only from the positive button.
     */
    private fun showDeleteDialog() {
        val d = AlertDialog.Builder(this)
                .setTitle("警告")
                .setMessage("删除后，将无法查阅该员工的业绩及提成！确定已结清工资了么？")
                .setNegativeButton("以后再说", null)
                .setPositiveButton("确定并删除", { _, _ ->
                    deleteEmployee()
                })
                .show()
        // getButton is called after show() because an AlertDialog's buttons are not available
        // before the dialog is shown.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)

        title = "员工档案"

        // The safe cast gives null instead of throwing when the extra is absent or not a
        // UserSync.User.
        employee = intent.getSerializableExtra("user") as? UserSync.User

        if (employee == null) {
            // Returning here keeps everything below from running with a null employee.
            onBackPressed()
            return
        }

        intent.putExtra("title", title.toString())

        val lb = ListBuilder(this).apply {
            // Header row with avatar URL and real name; tapping it sends only the uid to
            // EmployeeEditActivity, not the whole user.
            addLinkHigher(Link<Any>(employee!!.headImgUrl, employee!!.realName, "订阅消息、修改资料", {
                startActivity(
                        Intent(this@EmployeeRecordActivity, EmployeeEditActivity::class.java)
                                .putExtra("uid", employee!!.uid),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this@EmployeeRecordActivity).toBundle()
                )
            }))

            addSection()

            // Passes the title, the period start as epoch milliseconds in "beginDate" and the
            // whole user; no end date is sent.
            addLink(Link<Any>(com.dortabex.cashier.R.mipmap.bills, "本月业绩与提成", {
                val begin = Calendar.getInstance(Locale.CHINA)
                // The 1st of the current month at 00:00:00.000, in the device's default time zone.
                // The Locale argument does not change the zone. This set() leaves the milliseconds,
                // so they are cleared next.
                begin.set(begin.get(Calendar.YEAR), begin.get(Calendar.MONTH), 1, 0, 0, 0)
                begin.set(Calendar.MILLISECOND, 0)
                startActivity(Intent(this@EmployeeRecordActivity, BillPerformanceBookActivity::class.java)
                        .putExtra("title", "本月业绩与提成")
                        .putExtra("beginDate", begin.time.time)
                        .putExtra("user", employee), ActivityOptions.makeSceneTransitionAnimation(this@EmployeeRecordActivity).toBundle())
            }))

            addLink(Link<Any>(com.dortabex.cashier.R.mipmap.bills, "上月业绩与提成", {
                val begin = Calendar.getInstance(Locale.CHINA)
                // Normalising to day 1 before stepping back means the month subtraction can never
                // land on a day the earlier month lacks.
                begin.set(begin.get(Calendar.YEAR), begin.get(Calendar.MONTH), 1, 0, 0, 0)
                begin.set(Calendar.MILLISECOND, 0)
                // Example: on 15 March this gives 1 February 00:00:00.000; in January,
                // Calendar.add also moves the year back, giving 1 December of the previous year.
                begin.add(Calendar.MONTH, -1)
                startActivity(Intent(this@EmployeeRecordActivity, BillPerformanceBookActivity::class.java)
                        .putExtra("title", "上月业绩与提成")
                        .putExtra("beginDate", begin.time.time)
                        .putExtra("user", employee), ActivityOptions.makeSceneTransitionAnimation(this@EmployeeRecordActivity).toBundle())
            }))

        }

        lb.attachTo(findViewById(R.id.recycler))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.addTextMenuButton(menu, "删除")

        // Each step is a safe call, so if the item, its action view or the button is missing, the
        // tint is skipped without error.
        menu?.findItem(R.id.action_text_btn)?.actionView?.findViewById<Button>(R.id.menu_text_btn)?.apply {
            backgroundTintList = com.dortabex.cashier.extension.getColorStateList(R.color.warnColor)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Returning true marks the tap as handled so it is not passed to the superclass.
            R.id.action_text_btn -> {
                showDeleteDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows a progress HUD, then asks the server to delete "user" with the uid as a string; the
     * HUD is dismissed before either outcome is handled.
     */
    private fun deleteEmployee() {
        val hud = KProgressHUD(this)
        hud.show()
        ApiClient.instance.delete("user", mapOf("uid" to employee!!.uid.toString())) { status, info, _ ->
            hud.dismiss()

            // Status 0 means the server accepted the delete; only then is the local copy removed.
            if (status == 0) {
                val userDao = CApp.database.userDao()
                // Drops the local row so the deleted employee no longer appears in locally stored
                // data, then leaves the screen after the success dialog.
                userDao.removeUser(employee!!)
                DialogUtils.showSuccessThen(this) {
                    this.onBackPressed()
                }
            } else {
                // On any non-zero status the local data is left unchanged and the server's info
                // text is shown.
                DialogUtils.showAlert(this, info)
            }
        }
    }
}
