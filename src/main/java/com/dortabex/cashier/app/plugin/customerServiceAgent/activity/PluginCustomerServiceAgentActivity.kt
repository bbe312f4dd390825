/*
 * Shows the active shop's customer-service QR image in a form list, with a link to the shop editor
 * and a menu action that disables this plugin. onCreate builds a FormBuilder from the custom QR
 * row and an action link row, then binds it to the recycler view. The menu button opens a
 * confirmation dialog. Confirming shows a progress HUD and asks PluginManager to disable the
 * plugin, keyed by this class name. The screen closes on success, or shows the returned message.
 */
package com.dortabex.cashier.app.plugin.customerServiceAgent.activity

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
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.loadImgWithRadius
import com.fenbenor.extension.toHeadImg
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.activity.ShopEditActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import app.ui.ids.ViewIds

class PluginCustomerServiceAgentActivity : BaseActivity() {

    /**
     * Row item that shows the shop's QR image. It inflates its view once in createView, so tag
     * is an empty tag and setValue and bindView do nothing.
     */
    private val qrRowAdapter = object : FormBuilder.RowItem {

        // Backing storage for the view property; it stays null until createView runs.
        private var rowView: View? = null
        // Backs the tag getter and is never reassigned.
        private var rowTag = ""


        override val tag: String
            get() = rowTag

        override fun setValue(tag: String, value: Any) {

        }

        override fun bindView(v: View) {

        }

        override fun createView(group: ViewGroup?): View {
            // Must run first: the view reads below use the view stored here, and the final
            // !! relies on it.
            view = (
                LayoutInflater
                    .from(group!!.context).inflate(R.layout.row_plugin_qr, group, false)
            )


            // 设置二维码
            val shop = ShopData.activeShop
            // The image comes from the wx_qr album row of the active shop, with corner radius 8.
            // With no active shop, no rows or no image, the inflated view stays as it is.
            shop?.toAlbum()?.buildRows()?.firstOrNull { it.key == "wx_qr" }?.img?.let { view?.findViewById<ImageView>(R.id.row_plugin_qr_img)?.loadImgWithRadius(this@PluginCustomerServiceAgentActivity, it.toHeadImg(), 8) }
            return view!!

        }

        // Reads and writes rowView, so the assignment at the top of createView is what makes the
        // later reads and the !! work.
        override var view: View?
            get() = rowView
            set(v) {
                rowView = v
            }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "客服微信二维码"
        intent.putExtra("title", title.toString())
        val builder = FormBuilder(this)
        // Rows appear in the order added, so the QR image comes before the album link.
        builder.addRow(qrRowAdapter)
        // The click reads ShopData.activeShop again and throws through !! if no shop is active
        // then, unlike the QR row, which tolerates a missing shop.
        builder.addActionLinkRow("设置门店画册", "点击前往") {
            startActivity(
                Intent(
                    this,
                    ShopEditActivity::class.java
                ).putExtra("shop", ShopData.activeShop!!),
                ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
            )
        }
        val recyclerView = findViewById<RecyclerView>(ViewIds.recycler)
        // Bind only after every row has been added, so the list sees all of them.
        builder.bindRecyclerView(recyclerView)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // onOptionsItemSelected handles this button's selection under R.id.action_text_btn.
        addTextMenuButton(menu, "停用")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item gives a null itemId, which falls through to super.
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                showDisableDialog()
                // This return exits the method directly; the when's value is not used for this
                // branch.
                return true
            }
            else -> super.onOptionsItemSelected(item)

        }

    }

    private fun showDisableDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("确定停用客服微信二维码功能么？")
        // A null listener means the cancel button only dismisses the dialog.
        builder.setNegativeButton("取消", null)
        builder.setPositiveButton("停用") { _, _ -> registerDisableCallback() }
        val dialog = builder.show()

        // The colours are set after show(), because AlertDialog has no buttons to return before it
        // is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    private fun registerDisableCallback() {
        // The HUD is dismissed in the callback whichever result comes back.
        val pd = KProgressHUD.create(this).show()
        // A code of 0 counts as success: a success dialog runs first, then onBackPressed leaves
        // the screen. Any other code shows msg in an alert and keeps the screen open.
        PluginManager.disablePlugin(javaClass.name) { code: Int, msg: String ->
            pd.dismiss()
            if (code == 0) {
                DialogUtils.showSuccessThen(this) { onBackPressed() }
            } else DialogUtils.showAlert(
                this,
                msg
            )
        }
    }
}
