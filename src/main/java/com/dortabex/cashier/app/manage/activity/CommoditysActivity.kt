/*
 * Shows the commodities of the current shop category in an indexed, sectioned list and sends taps
 * to the add, edit, delete or category-disable flows. onCreate and onResume both leave for the
 * boot screen when no current category is set. Otherwise they fill CommodityAdapter from the local
 * commodity DAO, searching by the current shop's sid, the category's raw value and an empty key.
 * The list is rebuilt on each resume and after each successful server delete. A header row from
 * CategoryAdapter and menu item id 1 both open the stop dialog, which disables the whole category
 * through ShopMenu and leaves the screen on success.
 */
package com.dortabex.cashier.app.manage.activity

import android.app.ActivityOptions
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.CommoditySync.Commodity
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import app.adapter.MessageViewHolder
import app.shop.menu.state.PrepaidCard
import me.yokeyword.indexablerv.IndexableAdapter
import me.yokeyword.indexablerv.IndexableEntity
import me.yokeyword.indexablerv.IndexableLayout
import me.yokeyword.indexablerv.IndexableHeaderAdapter

class CommoditysActivity : BaseActivity() {
    /**
     * Asks for confirmation before deleting one commodity. Only the positive button calls
     * deleteCommodity, and the negative button does nothing beyond the dialog's default dismiss.
     */
    private fun showDeleteDialog(commodity: Commodity) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("警告")
        builder.setMessage("已售出的不会连带删除！确定删除么？")
        builder.setPositiveButton("确定") { dialog, which -> deleteCommodity(commodity) }
        builder.setNegativeButton("取消", NoopClickListener)
        // The button colours are set after show() because AlertDialog.getButton only returns the
        // buttons once the dialog has been created.
        val alertDialog = builder.show()
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    /**
     * Header adapter that is added to the IndexableLayout after the commodity adapter in onCreate.
     */
    private val categoryAdapter = CategoryAdapter()

    // Header holding the button that disables this category
    @Suppress("UNCHECKED_CAST")
    private inner class CategoryAdapter :
        IndexableHeaderAdapter<IndexableEntity>("-", null, listOf<IndexableEntity>(EntityItem(Commodity()))) {
        // The header is built with index "-", a null title and a single placeholder EntityItem
        // that wraps an empty Commodity, so it shows exactly one row holding the stop button.
        override fun getItemViewType(): Int = 1
        override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return MngVH(LayoutInflater.from(parent.context).inflate(R.layout.cell_category_enter, parent, false))
        }

        // The entity argument is ignored. Every bind rebuilds the same button: a fixed label, a
        // rounded translucent background and a click that opens the stop dialog.
        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: IndexableEntity?) {
            var enterViewHolder = holder as MngVH
            enterViewHolder.button.text = "停用"
            var drawable = GradientDrawable()
            // 35 dp is converted to pixels for the current screen density before it becomes the
            // corner radius.
            drawable.cornerRadius = SizeUtils.dp2px(35f).toFloat()
            // An alpha of 204 out of 255 gives the white background about 80% opacity.
            drawable.setColor(com.dortabex.cashier.extension.getColorStateList(R.color.white_alpha).withAlpha(204))
            enterViewHolder.button!!.background = drawable
            enterViewHolder.button.setOnClickListener {
                showStopDialog()
            }
            enterViewHolder.button.setTextColor(getColor2(R.color.text))
        }
    }

    /**
     * Content adapter whose data comes only from loadEntities.
     */
    private val commodityAdapter = CommodityAdapter()

    @Suppress("UNCHECKED_CAST")
    private inner class CommodityAdapter : IndexableAdapter<EntityItem>() {
        // Each row shows the name plus a price line. Tap opens the matching edit screen, and
        // long-press opens the delete confirmation.
        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, entity: EntityItem) {
            val commodity = entity.entity
            var sectionViewHolder = holder as SubLinkViewHolder
            // A width of 1 px together with INVISIBLE hides the detail icon, while the view still
            // takes part in layout.
            sectionViewHolder.detailView.layoutParams.width = 1
            sectionViewHolder.detailView.visibility = View.INVISIBLE
            // Only type 1 commodities get their times count appended after the name, followed by a
            // suffix.
            sectionViewHolder.titleView.text = if (commodity.type != 1) commodity.name else "${commodity.name} ${commodity.times}次卡"
            // Type 3 commodities label the price with one prefix and all other types use a
            // different prefix; both format the price through toMoneyString.
            sectionViewHolder.iconView.text =
                (if (commodity.type == 3) "面额：" + (commodity.price?.toMoneyString()) else "原价：" + (commodity.price?.toMoneyString()))
            sectionViewHolder.itemView.setOnClickListener {
                showUnsavedDialog(commodity)
            }
            // Returning true consumes the long press, so the tap handler does not also fire.
            sectionViewHolder.itemView.setOnLongClickListener {
                showDeleteDialog(commodity)
                true
            }
        }

        // Section headers display the index title that the library derives from each item's
        // getFieldIndexBy value.
        override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, indexTitle: String?) {
            holder.itemView.findViewById<TextView>(R.id.cell_section_title).text = indexTitle
        }

        override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return SubLinkViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_sub_title_link, parent, false))
        }

        override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false))
        }

        // Holds the most recent search result, which replaces the adapter data on every load.
        private var entities = listOf<EntityItem>()

        // Runs the DAO search synchronously on the caller's thread. It throws through !! if there
        // is no current shop.
        fun loadEntities(cate: ShopCate, key: String) {
            val databaseInstance =
                CApp.database
            val databaseAccess = databaseInstance.commodityDao()
            this.entities = databaseAccess.search(
                ShopRepository.UserManager.currentShop()!!.sid,
                cate.raw,
                key
            ).map {
                EntityItem(
                    it
                )
            }
            // setDatas hands the wrapped list to IndexableAdapter, which groups the rows into
            // sections by their index field.
            setDatas(entities)
        }
    }

    private class MngVH constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: Button = itemView.findViewById(R.id.cell_category_enter_btn)
    }

    private class SubLinkViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val detailView: ImageView = itemView.findViewById(R.id.cell_sub_link_icon)
        val titleView: TextView = itemView.findViewById(R.id.cell_sub_link_title)
        /**
         * Despite its name, this is the detail TextView, and it receives the price label.
         */
        val iconView: TextView = itemView.findViewById(R.id.cell_sub_link_detail)
        val swipeView: ImageView = itemView.findViewById(R.id.cell_sub_link_swipe)

    }

    /**
     * Equality and hash delegate to the wrapped Commodity, so items wrapping equal commodities
     * compare equal. The one-argument overrides discard their input, and getFieldIndexBy() always returns the
     * commodity's indexField.
     */
    private class EntityItem(val entity: Commodity) : IndexableEntity {
        override fun setFieldIndexBy(indexField: String?) {
        }

        override fun setFieldPinyinIndexBy(indexTarget: String?) {
        }

        /**
         * The commodity's commodity field serves as the key that the indexable list sorts and
         * groups by.
         */
        override fun getFieldIndexBy(): String {
            return entity.commodity
        }

        override fun toString(): String {
            return "Item(obj=$entity)"
        }

        override fun hashCode(): Int {
            return entity.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is EntityItem) {
                return entity == other.entity
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index_list)
        // This check must come first because every later line dereferences currentCate() with !!.
        if (ShopRepository.UserManager.currentCate() == null) {
            navigateToBoot()
            return
        }
        this.title = ShopRepository.UserManager.currentCate()!!.cate.displayName
        // The category's display name is also stored in the launching intent's extras under
        // "title".
        intent.putExtra("title", title.toString())
        // Data is loaded into the adapter before the adapter is attached to the layout.
        commodityAdapter.loadEntities(ShopRepository.UserManager.currentCate()!!.cate, "")
        findViewById<IndexableLayout>(R.id.index_list).setLayoutManager(LinearLayoutManager(this))
        findViewById<IndexableLayout>(R.id.index_list).setAdapter(commodityAdapter)
        findViewById<IndexableLayout>(R.id.index_list).setOverlayStyle_MaterialDesign(
            getColor2(
                ThemeManager.primaryColor
            )
        )
        findViewById<IndexableLayout>(R.id.index_list).addHeaderAdapter(categoryAdapter)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        addTextMenuButton(menu, "添加")
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The text menu button opens the add flow and item id 1 opens the stop dialog; both return
     * true as handled. A null item or any other id falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_text_btn -> {
                openAddCommodity()
            }
            1 -> {
                showStopDialog()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Reloading on every resume makes the list reflect the database after returning from the add,
     * edit or card screens.
     */
    override fun onResume() {
        super.onResume()
        if (ShopRepository.UserManager.currentCate() == null) {
            navigateToBoot()
            return
        }
        commodityAdapter.loadEntities(ShopRepository.UserManager.currentCate()!!.cate, "")
    }

    /**
     * The discount, special-price and prerogative card categories store PrepaidCard settings built
     * from the category and open DebitCardActivity. Every other category opens
     * AddCommodityActivity.
     */
    private fun openAddCommodity() {
        // Logs the current category at debug level; this also throws through !! when no category
        // is set.
        LogUtils.d(ShopRepository.UserManager.currentCate()!!.cate)
        val cates = arrayOf(ShopCate.DiscountCard, ShopCate.SpecialPriceCard, ShopCate.PrerogativeCard)
        var targetActivity: Class<*> = if (cates.contains(ShopRepository.UserManager.currentCate()!!.cate)) {
            ShopMenu.saveCategorySettings(PrepaidCard(ShopRepository.UserManager.currentCate()!!.cate))
            DebitCardActivity::class.java
        } else
            AddCommodityActivity::class.java
        startActivity(
            Intent(this, targetActivity),
            ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    /**
     * Despite the name, no dialog is shown. The method stores the commodity as current and then
     * opens the screen that matches its type.
     */
    fun showUnsavedDialog(commodity_: Commodity) {
        // The commodity is stored before the branch, so it stays current even when the catch below
        // skips navigation.
        ShopRepository.UserManager.setCurrentCommodity(commodity_)
        var targetActivity: Class<*> = when (commodity_.type) {
            // Types 3, 12 and 15 go to DebitCardActivity after their PrepaidCard settings are
            // saved; all other types go to EditCommodityActivity.
            3, 12, 15 -> {
                //充值类
                try {
                    // If the settings cannot be built, the message goes to ToastUtils.showShort and navigation is
                    // skipped.
                    ShopMenu.saveCategorySettings(PrepaidCard(commodity_))
                } catch (e: Exception) {
                    ToastUtils.showShort(e.message)
                    return
                }
                DebitCardActivity::class.java
            }
            else -> {
                EditCommodityActivity::class.java
            }
        }
        startActivity(Intent(this, targetActivity),
            ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
    }

    /**
     * The confirmation message interpolates ShopMenu.currentMenu!!.name, so building the dialog
     * throws if no current menu is set.
     */
    private fun showStopDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage(
            "停用【${ShopMenu.currentMenu!!.name}】时，会清除此类型下所有的内容！确定停用么？")
        // A null listener leaves the negative button with only AlertDialog's default dismiss.
        builder.setNegativeButton("取消", null)
        builder.setPositiveButton("停用") { _, _ ->
            val hud = KProgressHUD(this)
            hud.show()
            // The progress HUD stays visible until disableMenuCate calls back. It is then
            // dismissed before the result is examined.
            ShopMenu.disableMenuCate { error, cb ->
                hud.dismiss()
                // Only error code 0 shows success and leaves the screen. Any other code
                // dismisses the progress indicator and shows a failure message.
                when (error) {
                    0 -> {
                        // onBackPressed runs only after the success dialog's continuation fires,
                        // so the user sees the confirmation before the screen closes.
                        DialogUtils.showSuccessThen(this) {
                            onBackPressed()
                        }
                    }
                    else -> {
                        ToastUtils.showShort("停用失败")
                    }
                }
            }
        }
        val alertDialog = builder.show()
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))

    }

    /**
     * A single shared listener object for dialog buttons that need no action; AlertDialog still
     * dismisses the dialog when the button is clicked.
     */
    private object NoopClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    /**
     * Sends a delete request for resource "commodity", with the commodity's snid converted to a
     * string under the key "snid".
     */
    private fun deleteCommodity(commodity: Commodity) {
        val hud = KProgressHUD.create(this)
        hud.show()
        ApiClient.delete("commodity", mapOf("snid" to commodity.snid.toString())
        ) { code, m, _ ->
            // The local row is removed and the list is reloaded only once the server has deleted
            // it; otherwise its message shows.
            hud.dismiss()
            if (code == 0) {
                CApp.database.commodityDao().delete(commodity)
                // The list is reloaded for the current category with an empty search key, the same
                // query used by onCreate and onResume.
                commodityAdapter.loadEntities(ShopRepository.UserManager.currentCate()!!.cate, "")
            } else DialogUtils.showAlert(this, m)
        }
    }
}
