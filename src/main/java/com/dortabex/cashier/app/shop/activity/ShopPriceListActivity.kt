/*
 * Lists ShopMenu.menus as link rows built through ListBuilder and rebuilds them on every onResume.
 * The options-menu button opens CategorySettingActivity for a result; a RESULT_OK return saves the
 * category settings behind a progress HUD and, on success, rebuilds the rows.
 */
package com.dortabex.cashier.app.shop.activity

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.CategorySettingActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ListBuilder
import kotlinx.android.synthetic.main.activity_recycler.*

class ShopPriceListActivity : BaseActivity() {
    companion object {
        val cashBackAction: (ShopMenu.MenuItem)->Unit = CashBackItemClick
        val shopMenuInfoAction: (ShopMenu.MenuItem)->Unit = ShopMenuInfoItemClick

    }

    // Attached to the recycler in onCreate, which runs before the first onResume call to
    // loadLinks.
    private val recyclerHelper = ListBuilder(this)
    init {
        // The adapter is created here but never attached to a view
        LinkAdapter()
    }
    private fun openCategorySetting() {
        ShopMenu.initCategoryPanel()
        // Request code 200 is the one onActivityResult checks before saving.
        startActivityForResult(Intent(this, CategorySettingActivity::class.java), 200, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
    }

    private fun loadLinks() {
        // Clearing and re-adding the section first means each call replaces the rows rather than
        // appending to them.
        recyclerHelper.clear()
        recyclerHelper.addSection()

        for (it in ShopMenu.menus) {
            // A null icon becomes 0, and each row's tap goes through LinkItemAction to the menu's
            // callback.
            recyclerHelper.addLinkHigher(
                    Link<Any>(
                            it.icon ?: 0,
                            it.title,
                            it.detail,
                            LinkItemAction(it)
                    )
            )
        }

        recycler.run {
            // Only an adapter already set on the recycler is notified; with none set this does
            // nothing.
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val dialog = KProgressHUD(this)
            dialog.show()
            // Code 0 means success and reloads the rows; any other code shows the returned message
            // as a toast, and the HUD is dismissed either way.
            ShopMenu.saveCategorySettings { i, s ->
                dialog.dismiss()
                if (i == 0) {
                    loadLinks()
                } else {
                    DialogUtils.showGlobalToast(s)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "价目表"
        // Copies the title into the launching intent's extras under "title".
        intent.putExtra("title", title.toString())

        recycler.run {
            recyclerHelper.attachTo(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        addTextMenuButton(menu, "定制")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_text_btn -> {
                openCategorySetting()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        loadLinks()
    }

}
