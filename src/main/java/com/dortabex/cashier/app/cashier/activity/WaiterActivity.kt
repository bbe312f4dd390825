/*
 * Lets the cashier pick which employees to link to the current bill before the bill is submitted.
 * WaiterListAdapter loads the current shop's users from the database and turns each one into a
 * row. Tapping a row adds the user to or removes them from bill.employees; for some shop
 * categories with a member, a switch also puts the user into bill.appointed. The activity shows
 * the member card through MemberCardRenderer, hosts the list and submits the bill from its button.
 * Every handler reads the shared bill from UserManager.currentBill(), and the activity goes to the
 * boot screen whenever that bill is null.
 */
package com.dortabex.cashier.app.cashier.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import app.ui.ids.ViewIds
import app.bluetooth.printer.MemberCardRenderer
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.UserSync.User
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.ThemeManager

class WaiterActivity : BaseActivity() {
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; init only adds Item rows.
     */
    private enum class ItemType(val value: Int) {
        Section(1), Item(2)
    }

    /**
     * For Item rows, obj holds the user and onBindViewHolder dereferences it with !!.
     */
    private data class Item(val type: ItemType, val title: String, val obj: User?)

    class WaiterListAdapter : MessageRecyclerAdapter() {
        private val items = mutableListOf<Item>()

        /**
         * Runs when the activity's adapter field is initialised, which is before onCreate, so
         * employees already on the bill are cleared each time this screen opens; with no current
         * shop the query uses sid 0.
         */
        init {
            UserManager.currentBill()?.employees?.clear()
            items.clear()
            val users = CApp.database.userDao().listUsersByRole(UserManager.currentShop()?.sid ?: 0)
            users.forEach {
                items.add(Item(ItemType.Item, it.realName, it))
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type.value
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            // Any type other than the two enum values is handed to the base adapter.
            return when (viewType) {
                ItemType.Section.value -> {
                    val cell = LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false)
                    MessageViewHolder(cell)
                }
                ItemType.Item.value -> {
                    val cell = LayoutInflater.from(parent.context).inflate(R.layout.cell_empoyee, parent, false)
                    MessageViewHolder(cell)
                }
                else -> super.onCreateViewHolder(parent, viewType)
            }
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val vt = holder.itemViewType
            if (vt == ItemType.Section.value) {
                (holder.itemView.findViewById<View>(R.id.cell_section_title) as TextView).text = items[position].title
            } else if (vt == ItemType.Item.value) {
                val user = items[position].obj!!
                // The bill is captured once per bind, and the click and switch listeners below
                // change this same object.
                val bill = UserManager.currentBill()!!
                val nameText = holder.itemView.findViewById(R.id.cell_employee_name_text) as TextView
                val pick = holder.itemView.findViewById(R.id.cell_employee_pick_icon) as ImageView
                val appointText = holder.itemView.findViewById(R.id.cell_employee_appoint_sw_tip) as TextView
                val appointSW = holder.itemView.findViewById(R.id.cell_employee_appoint_sw) as Switch
                appointText.setTextColor(getColor2(ThemeManager.primaryColor))

                nameText.setTextColor(getColor2(ThemeManager.primaryColor))
                nameText.text = user.realName
                pick.imageTintList = getColorStateList(ThemeManager.primaryColor)
                // A row shows as picked only when its user is in bill.employees. The appointment
                // switch appears only for a picked user when shopCate is one of the three listed
                // categories and memberInfo.id > 0. For example, with shopCate Project, member id
                // 5 and the user picked, the switch shows and is checked exactly when the user is
                // in bill.appointed.
                if (UserManager.currentBill()!!.employees.contains(user)) {
                    pick.setImageResource(R.mipmap.check)
                    if (listOf(ShopCate.Project, ShopCate.UseCountingCard, ShopCate.UseTimeCard).contains(
                            bill.shopCate
                        ) && bill.memberInfo.id > 0
                    ) {
                        appointText.visibility = View.VISIBLE
                        appointSW.visibility = View.VISIBLE
                        appointText.setTextColor(getColor2(ThemeManager.primaryColor))
                        appointSW.isChecked = bill.appointed.contains(user)
                    } else {
                        appointText.visibility = View.GONE
                        appointSW.visibility = View.GONE
                    }
                } else {
                    pick.setImageResource(R.mipmap.check_alt)
                    appointText.visibility = View.GONE
                    appointSW.visibility = View.GONE
                    // Holders are recycled, so an unpicked row must reset the switch and hide it,
                    // or it would keep the previous row's state.
                    appointSW.isChecked = false
                }

                // Toggles the pick and updates the views in place instead of notifying the
                // adapter. Removing a user also drops them from appointed, so appointed never
                // holds anyone who is not in employees.
                holder.itemView.setOnClickListener {
                    if (bill.employees.contains(user)) {
                        bill.employees.remove(user)
                        bill.appointed.remove(user)
                        pick.setImageResource(R.mipmap.check_alt)
                        appointText.visibility = View.GONE
                        appointSW.visibility = View.GONE
                        appointSW.isChecked = false
                    } else {
                        bill.employees.add(user)
                        pick.setImageResource(R.mipmap.check)
                        if (listOf(ShopCate.Project, ShopCate.UseCountingCard, ShopCate.UseTimeCard).contains(
                                bill.shopCate
                            ) && bill.memberInfo.id > 0
                        ) {
                            appointText.visibility = View.VISIBLE
                            appointSW.visibility = View.VISIBLE
                        } else {
                            appointText.visibility = View.GONE
                            appointSW.visibility = View.GONE
                        }
                    }
                }

                // The isPressed guard keeps only touches by the user. Setting isChecked during a
                // later bind would otherwise fire this listener, which is bound to the previous
                // row's user, and change the wrong user's entry.
                appointSW.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (buttonView.isPressed) {
                        if (isChecked) {
                            bill.appointed.add(user)
                        } else {
                            bill.appointed.remove(user)
                        }
                    }
                }
            }
        }
    }

    /**
     * Built as a field, so its init touches the bill before onCreate's null check and uses safe
     * calls for that reason.
     */
    private val adapter = WaiterListAdapter()

    private fun setupContent() {
        val memberCard = findViewById<CardView>(ViewIds.waiter_member)
        // Needs both a current bill and its member; the !! calls throw if either is missing.
        MemberCardRenderer.bindMemberInfo(memberCard, UserManager.currentBill()!!.member!!)
        MemberCardRenderer.bindMemberCard(memberCard, UserManager.currentBill()!!)
        MemberCardRenderer.bindItemList(this@WaiterActivity, memberCard, UserManager.currentBill()!!)
        MemberCardRenderer.bindReceivable(memberCard, UserManager.currentBill()!!)
        MemberCardRenderer.bindIntegralText(memberCard, UserManager.currentBill()!!)

        // RecyclerView and Adapter
        val recyclerView = findViewById<RecyclerView>(ViewIds.waiter_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter


        // "Next" button
        val nextButton: Button = findViewById(ViewIds.waiter_next_btn)
        nextButton.text = "出票"
        nextButton.setOnClickListener {
            // With at least one employee picked, the bill is submitted at once. With none, a
            // confirmation dialog opens: its positive button submits anyway and its negative
            // button only closes the dialog.
            if (UserManager.currentBill()!!.employees.size > 0) {
                UserManager.currentBill()!!.submit(this)
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("确定不关联员工吗？")
                builder.setMessage("提示：如果贵店不需要收银助手的【员工业绩与提成】功能，请删除所有员工档案，下次开单将自动跳过此步骤！")
                builder.setPositiveButton("确定") { _, _ -> UserManager.currentBill()!!.submit(this) }
                builder.setNegativeButton("取消", null)

                // The dialog buttons exist only after show(), so they are tinted after it returns.
                val dialog = builder.show()
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(ThemeManager.primaryColor))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waiter)
        title = "关联员工"
        // Copies the screen title into this activity's own intent under the "title" extra.
        intent.putExtra("title", title.toString())
        // The return skips setupContent, whose !! calls would throw when there is no bill.
        if (UserManager.currentBill() == null) {
            navigateToBoot()
            return
        }
        setupContent()
    }

    override fun onResume() {
        super.onResume()
        // The bill is read again on every resume, and if it is gone by then the screen leaves for
        // boot.
        if (UserManager.currentBill() == null) {
            navigateToBoot()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_icon_btn, menu)
        // A menu item with a custom action view does not get the usual item click, so the card's
        // click listener calls onOptionsItemSelected by hand.
        val actionView = menu?.findItem(R.id.action_icon)?.actionView
        actionView?.findViewById<CardView>(R.id.menu_icon_card_view)
            ?.backgroundTintList = com.dortabex.cashier.extension.getColorStateList(ThemeManager.primaryColor)
        actionView?.findViewById<ImageView>(R.id.menu_icon_icon)
            ?.setImageResource(R.mipmap.help_icon)
        actionView?.findViewById<CardView>(R.id.menu_icon_card_view)
            ?.setOnClickListener {
                onOptionsItemSelected(menu?.findItem(R.id.action_icon))
            }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_icon -> {
                // Opens the help page in BrowserActivity, passing its address as the "url" extra,
                // with a scene-transition animation.
                startActivity(
                    Intent(this, BrowserActivity::class.java)
                        .putExtra("url", "https://help.example/url/bind_employee_tip"),
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling and discards the picks, so nothing chosen on this
        // screen stays on the bill.
        UserManager.currentBill()?.employees?.clear()
    }
}
