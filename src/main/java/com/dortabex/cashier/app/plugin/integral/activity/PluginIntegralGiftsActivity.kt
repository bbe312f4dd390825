/*
 * Lists the active shop's points-exchange gifts in a pull-to-refresh list and lets the user add
 * gifts or switch the plugin off. The adapter reads gifts for the active shop's sid from the local
 * database. A refresh fetches gifts through the repository on a background thread, then reloads
 * the adapter on the main looper. Because onResume triggers autoRefresh, the list is fetched on
 * first display and again after returning from the add or detail screens. Disabling goes through a
 * confirmation dialog before the plugin manager is called.
 */
package com.dortabex.cashier.app.plugin.integral.activity

import android.app.ActivityOptions
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.IntegralGiftRepo
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.loadImg
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import app.adapter.BaseListAdapter

class PluginIntegralGiftsActivity : BaseActivity() {

    /**
     * Its init calls reload, which looks up integral_gifts_btn, so it can only be built after
     * setContentView has inflated the layout, as onCreate does.
     */
    private class GiftsAdapter(private val activityPlugin: PluginIntegralGiftsActivity) : BaseListAdapter() {

        init {
            reload()
        }

        fun reload() {
            val db = CApp.database
            val dao = db.giftDao()
            // Throws if no shop is active.
            items = dao.listGifts(ShopData.activeShop!!.sid).toMutableList<Any>()
            // The add button acts as an empty-state prompt: it is shown only while there are no
            // gifts.
            activityPlugin.findViewById<View>(R.id.integral_gifts_btn).visibility = if (items.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
            notifyDataSetChanged()
        }

        //region 列表项
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new cell is inflated on every call and convertView is not reused; items that are
            // not GiftItem fall back to the base adapter's view.
            val o = items[position]
            if (o is IntegralGiftRepo.GiftItem) {
                val inflater = LayoutInflater.from(parent.context)
                val _v = inflater.inflate(R.layout.cell_gift, parent, false)

                val img = _v.findViewById<ImageView>(R.id.cell_gift_img)
                img.loadImg(activityPlugin, o.imageUrl, R.mipmap.cover)
                val title = _v.findViewById<TextView>(R.id.cell_gift_title)
                title.text = o.title
                val integral = _v.findViewById<TextView>(R.id.cell_gift_integral)
                integral.text = o.points.toString()

                _v.setOnClickListener {
                    // The detail screen receives the gift's id under the "ifid" extra.
                    activityPlugin.startActivity(Intent(activityPlugin, IntegralGiftActivity::class.java).putExtra("ifid", o.giftId), ActivityOptions.makeSceneTransitionAnimation(activityPlugin).toBundle())
                }

                return _v
            }
            return super.getView(position, convertView, parent)
        }
        //endregion
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_integral_gifts)
        title = "积分商城"
        // Copies the title into this activity's own intent extras under "title".
        intent.putExtra("title", title.toString())
        val adapter = GiftsAdapter(this)
        findViewById<ListView>(R.id.integral_gifts_list).adapter = adapter
        findViewById<Button>(R.id.integral_gifts_btn).apply {
            text = "添加礼品"
            this.setOnClickListener {
                startActivity(Intent(baseContext, AddIntegralGiftActivity::class.java), ActivityOptions.makeSceneTransitionAnimation(this@PluginIntegralGiftsActivity).toBundle())
            }
        }
        findViewById<SmartRefreshLayout>(R.id.integral_gifts_refresh).run {
            // A max drag rate of 0 stops the footer from being pulled, so the layout only
            // refreshes from the top.
            setFooterMaxDragRate(0f)
            setOnRefreshListener {
                // The fetch runs off the main thread. Its callback is posted back to the main
                // looper because it reloads the list and touches views.
                Thread {
                    IntegralGiftRepo.fetchGifts(ShopData.activeShop!!.sid) { code, msg, total ->
                        LogUtils.d(code, msg, total)
                        Handler(Looper.getMainLooper()).post {
                            adapter.reload()
                            // finishRefresh runs whatever code the fetch returns, so a failed
                            // fetch still stops the spinner and leaves the locally stored gifts on
                            // screen.
                            findViewById<SmartRefreshLayout>(R.id.integral_gifts_refresh).finishRefresh()
                        }
                    }
                }.start()
            }
        }
        val tipBox = findViewById<android.support.constraint.ConstraintLayout>(R.id.ext_integral_guide_tip_box)
        // Hides the guide tip box.
        tipBox.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val addIcon: Drawable = ContextCompat.getDrawable(this, R.drawable.ic_add_circle_black_24dp)!!
        DrawableCompat.setTintList(addIcon, getColorStateList(ThemeManager.primaryColor))
        // The ids 2 and 1 must match the cases in onOptionsItemSelected. Item 2 has an empty title
        // and relies on the tinted icon. Its order value of 2 places it after the disable item,
        // whose order is 1.
        menu?.add(0, 2, 2, "")?.setIcon(addIcon)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu?.add(0, 1, 1, "停用")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item?.itemId) {
            // 停用
            1 -> {
                showDisableDialog()
                true
            }
            // 添加礼品
            2 -> {
                startActivity(Intent(baseContext, AddIntegralGiftActivity::class.java), ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // autoRefresh fires the refresh listener set in onCreate, so the gifts are re-fetched
        // every time the screen becomes visible.
        findViewById<SmartRefreshLayout>(R.id.integral_gifts_refresh).autoRefresh()
    }

    private fun showDisableDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("停用后不影响已有积分的兑换，确定要停用【积分商城】功能么？")
        builder.setNegativeButton("取消", null)
        builder.setPositiveButton("停用") { _, _ ->
            disablePlugin()
        }
        val dlg = builder.show()
        // The buttons are recoloured only after show(), because the dialog's buttons are not
        // available before it is shown.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    private fun disablePlugin() {
        val loadingDlg = KProgressHUD.create(this).show()
        // This activity's class name is the key that identifies the plugin to disable. A code of 0
        // means success: a success dialog is shown and the screen is then closed via
        // onBackPressed. Any other code shows the returned message.
        PluginManager.instance.disablePlugin(this::class.java.name) { code, msg ->
            loadingDlg.dismiss()
            if (code == 0) {
                DialogUtils.showSuccessThen(this) { this.onBackPressed() }
            } else {
                DialogUtils.showAlert(this, msg)
            }

        }
    }
}
