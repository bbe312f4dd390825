/*
 * Shows a form for setting up a new red pack group campaign: end date, price, reward amount and a
 * list of package items. The form also offers to disable the whole plugin. A single RPG object in
 * `redPackGroup` holds the edits. Items returned by RPGroupItemAddActivity under request code 200
 * are appended to it, each row's close button removes one, and the create button copies the form
 * values into it before `saveRpg`. `refreshForm` clears and rebuilds every row from that object,
 * and it runs on each `onResume`, after an item is added and after one is removed.
 */
package com.dortabex.cashier.app.plugin.redPackGroup.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import app.ui.ids.ViewIds
import com.dortabex.cashier.app.plugin.main.PluginManager
import app.plugin.redpackgroup.RedPackGroupManager
import com.dortabex.cashier.app.shop.activity.ShopEditActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal
import java.util.Date

class RPGroupAddActivity : BaseActivity() {
    /**
     * Built in `init` with this activity. It holds the rows and the current input values, which
     * the create button reads by key.
     */
    private val form: FormBuilder;
    /**
     * Starts with a new Date, two zero numbers, an empty item list and a CopyWriting of three
     * empty strings. `refreshForm` reads `expire`, `amount` and `commission` from it as the
     * initial field values.
     */
    val redPackGroup: RedPackGroupManager.RPG = RedPackGroupManager.RPG(
        Date(),
        0.0,
        0.0,
        arrayListOf(),
        RedPackGroupManager.CopyWriting("", "", "")
    )

    init {
        form = FormBuilder(this)


    }

    /**
     * Confirmation before disabling. Only the positive button calls `disablePlugin`. The colours
     * are set after `show()` because `AlertDialog.getButton` returns the buttons only once the
     * dialog is shown.
     */
    private fun showDisableDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder
            .setMessage("确定停用红包拼团拓客功能么？")
            .setNegativeButton("取消", null)
            .setPositiveButton("停用") { _, _ -> disablePlugin() }
            .show().apply {
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
            }

    }


    /**
     * Does nothing unless `validate()` passes. The progress HUD is dismissed on every callback.
     * Only code 0 shows the success dialog and then leaves the screen; any other code just hides
     * the HUD.
     */
    private fun saveRedPackGroup() {
        if (redPackGroup.validate()) {
            val hud = KProgressHUD(this)
            hud.show()
            RedPackGroupManager.saveRpg(redPackGroup) { code: Int ->
                hud.dismiss()
                if (code == 0) {
                    DialogUtils.showSuccessThen(this) { onBackPressed() }
                }
            }
        }
    }

    /**
     * Identifies the plugin by the fully qualified name of PluginRedPackGroupActivity. On failure
     * the message from the callback is shown in an alert.
     */
    private fun disablePlugin() {
        val hud = KProgressHUD.create(this).show()
        PluginManager.instance.disablePlugin(PluginRedPackGroupActivity::class.java.name) { code: Int, msg: String ->
            hud.dismiss()
            if (code == 0) {
                DialogUtils.showSuccessThen(this) {
                    onBackPressed()
                }
            } else {
                DialogUtils.showAlert(this, msg)
            }
        }
    }

    /**
     * Accepts only a successful result for request code 200 that carries an `rpg_item` extra. That
     * item is appended and the whole form is rebuilt.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.d(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 200 && data != null && data.hasExtra("rpg_item")) {
            val item = data.getSerializableExtra("rpg_item") as RedPackGroupManager.RPGItem
            redPackGroup.items.add(item)
            form.dirty = true
            refreshForm()
        }
    }

    /**
     * Builds no rows here. The `onResume` that follows calls `refreshForm` to fill the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "创建红包拼团活动"
        intent.putExtra("title", title.toString())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        addWarnTextMenuButton(menu, "停用")
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Taps on the `action_text_btn` item open the disable confirmation; every item is still passed
     * on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.action_text_btn) {
            showDisableDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebuilding on every resume means returning from ShopEditActivity re-checks the shop and
     * updates the incomplete-info rows.
     */
    override fun onResume() {
        super.onResume()
        refreshForm()
    }

    /**
     * Display-only row for one package item, so `setValue` ignores input. `position` is the item's
     * index at the last rebuild and serves both as the row tag and as the removal index.
     */
    private class RPGItemRow(
        private val activity: RPGroupAddActivity,
        private val position: Int,
        private val item: RedPackGroupManager.RPGItem
    ) :
        FormBuilder.RowItem {
        override val tag: String get() = position.toString()
        override var view: View? = null
        override fun setValue(tag: String, value: Any) {

        }

        override fun createView(group: ViewGroup?): View {
            return LayoutInflater.from(group!!.context).inflate(R.layout.row_item_close, group, false)
        }

        @SuppressLint("SetTextI18n")
        override fun bindView(v: View) {
            val btnClose = v.findViewById<ImageView>(R.id.row_item_close_icon)
            val label = v.findViewById<TextView>(R.id.row_item_title)
            val desc = v.findViewById<TextView>(R.id.row_item_desc)
            btnClose.setOnClickListener {
                // Correct only while the list still matches the indices from the last rebuild,
                // which is why the form is rebuilt right away. Example: with items [A, B, C],
                // closing B removes index 1, and the rebuild gives C index 1.
                activity.redPackGroup.items.removeAt(position)
                activity.refreshForm()
            }
            // The commodity is followed directly by the frequency and a count suffix, e.g. a
            // commodity X with frequency 3 shows as "X3次".
            label.text = "${item.commodity}${item.frequency}次"
            desc.text = item.value.formatCurrency()
            desc.setTextColor(getColor2(ThemeManager.primaryColor))
        }
    }


    /**
     * Clears every row and adds them again in a fixed order from the current `redPackGroup`. Edits
     * typed into the fields but not yet copied into `redPackGroup` are replaced by its values.
     */
    fun refreshForm() {
        form.clear()
        form.addActionLinkRow("运营及结算规则", "点击查看") {

            startActivity(
                Intent(this, BrowserActivity::class.java).putExtra(
                    "url",
                    "https://shop.example/url/red_pack_group_rule"
                ),
                ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
            )
        }
        // Requires an active shop; the `!!` throws when there is none.
        val shop = ShopRepository.activeShop!!
        // The incomplete-info tip appears when the album lacks any tip image, the coordinate
        // string is shorter than 10 characters, or the phone is empty.
        if (!shop.toAlbum().hasAllTipImages() || shop.coordinate.length < 10 || shop.tel == "") {
            form.addTipRow("门店信息与画册信息残缺")
            form.addActionLinkRow("门店信息与画册", "点击完善") {
                startActivity(
                    Intent(this, ShopEditActivity::class.java).putExtra(
                        "shop",
                        shop
                    ),
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                )
            }
        }
        form.addTipRow("活动设置")
        form.addDateRow("expire", "活动结束日期", redPackGroup.expire)
        // Going through `toString()` gives the decimal the double's shortest printed form.
        // Example: 29.9 stays 29.9 instead of its exact binary expansion.
        form.addDecimalRow(
            "price",
            "套餐售价",
            "填写售价，推荐：29.9",
            BigDecimal(redPackGroup.amount.toString()),
            true,
            "元"
        )
        form.addDecimalRow(
            "commission",
            "奖励红包",
            "6～30元之间，推荐19.9",
            BigDecimal(redPackGroup.commission.toString()),
            true,
            "元"
        )
        form.addTipRow("套餐内容")
        redPackGroup.items.forEachIndexed { index, rpgItem ->
            form.addRow(RPGItemRow(this, index, rpgItem))
        }
        form.addButtonRow("添加项目", R.color.okColor) {
            // Request code 200 must match the check in `onActivityResult`, or the returned item is
            // ignored.
            startActivityForResult(Intent(this, RPGroupItemAddActivity::class.java), 200)
        }

        form.rebuild();

        // Reads values by the row keys "expire", "commission" and "price"; "price" is stored as
        // `amount`. The casts assume the date row yields a Date and the decimal rows yield
        // Doubles.
        form.addButtonRow("创建", ThemeManager.primaryColor) {

            LogUtils.d(form.values, redPackGroup.expire)
            KeyboardUtils.hideSoftInput(this)
            redPackGroup.expire = form.values["expire"] as Date
            redPackGroup.commission = form.values["commission"] as Double
            redPackGroup.amount = form.values["price"] as Double

            saveRedPackGroup()
        }

        form.addTipRow("裂变启动步骤")
        form.addLinkRow("第一步：", "在此设计并创建活动")
        form.addLinkRow("第二步：", "分享到微信中，老板先购买")
        form.addLinkRow("第三步：", "分享给员工购买")
        form.addLinkRow("第四步：", "一起分享给顾客购买")
        val mRecyclerView = findViewById<RecyclerView>(ViewIds.recycler)

        // Binding comes last so the recycler receives every row added above.
        form.bindRecyclerView(mRecyclerView)

    }

}
