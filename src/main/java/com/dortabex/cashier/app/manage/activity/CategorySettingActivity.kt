/*
 * Shows an editable list of menu categories, built by MenuItemList.buildList() into header,
 * section, bucket and item rows, and lets the user reorder entries and move them between
 * MenuItemList.buckets and MenuItemList.items. The adapter renders each row by its type code, and
 * bucket rows get a drag handle that starts drags through the ItemTouchHelper. That helper's
 * callback mirrors every move into MenuItemList.buckets. The add and remove buttons change an
 * entry's type, move it between the two lists on MenuItemList, then rebuild items and redraw the
 * whole list. The home button closes the screen with RESULT_OK.
 */
package com.dortabex.cashier.app.manage.activity

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.graphics.drawable.ColorDrawable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import app.ui.ids.ViewIds
import app.shop.menu.state.MenuItemList

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList2
import com.dortabex.cashier.R
import com.dortabex.cashier.utils.ThemeManager


class CategorySettingActivity : AppCompatActivity() {
    /**
     * The rows currently on screen. The adapter reads this property on every call, so assigning a
     * fresh buildList() result and calling notifyDataSetChanged swaps the entire list.
     */
    private var items = MenuItemList.buildList()
    /**
     * Kept as a field so the drag-handle listener can start drags by hand. It stays null until
     * onCreate attaches it to the recycler.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    @SuppressLint("RtlHardcoded")
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // The theme has to be set before super.onCreate so that it applies to the window and the
        // views created for it.
        setTheme(ThemeManager.getThemeStyle())
        super.onCreate(savedInstanceState)
        this.window.enterTransition = Slide(Gravity.BOTTOM).setDuration(300)
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        val indicator = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_done)!!
        DrawableCompat.setTintList(indicator, getColorStateList2(ThemeManager.getPrimaryColor()))
        supportActionBar?.setHomeAsUpIndicator(indicator)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(getColor2(R.color.white)))
        supportActionBar?.setElevation(0.0f)

        // From API 23 the light-status-bar flag gives dark icons on a light bar. Older versions
        // lack the flag, so the bar is painted with the theme background instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.statusBarColor = getColor2(ThemeManager.getBackgroundColor())
        }
        setContentView(R.layout.activity_recycler)
        title = ""

        // The adapter and touchCallback are property initializers, so both already exist when
        // onCreate runs.
        findViewById<RecyclerView>(ViewIds.recycler).also{
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }

        itemTouchHelper = ItemTouchHelper(touchCallback)
        itemTouchHelper?.attachToRecyclerView(findViewById<RecyclerView>(ViewIds.recycler))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // The result is set before going back, so the caller receives RESULT_OK when the
                // activity finishes.
                setResult(android.app.Activity.RESULT_OK)
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    private val touchCallback = object : ItemTouchHelper.Callback() {
        // Allows drops only over bucket rows, so a dragged bucket cannot land among header,
        // section or item rows.
        override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return target.itemViewType == MenuItemList.ItemType.Bucket.code
        }

        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Example: dragging the bucket at adapter position 4 up to 3 moves items 4→3 and
            // buckets 2→1.
            val from = vh.adapterPosition
            val to = target.adapterPosition
            // Both lists move the row with the same positions to keep the displayed rows and
            // MenuItemList.buckets in the same order.
            items.add(to, items.removeAt(from))
            // the bucket rows come after the header and the section row
            MenuItemList.buckets.add(to - 2, MenuItemList.buckets.removeAt(from - 2))
            adapter.notifyItemMoved(from, to)
            return true
        }

        override fun getMovementFlags(recyclerView: RecyclerView, vh: RecyclerView.ViewHolder): Int {
            // only bucket rows can be dragged, up or down
            return if (vh.itemViewType == MenuItemList.ItemType.Bucket.code) {
                // The value 3 is UP (1) | DOWN (2). The swipe flags are 0, so no swipe ever
                // reaches onSwiped.
                ItemTouchHelper.Callback.makeMovementFlags(3, 0)
            } else {
                ItemTouchHelper.Callback.makeMovementFlags(0, 0)
            }
        }

        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
        // Long press is off, so drags start only from the handle's touch listener.
        override fun isLongPressDragEnabled(): Boolean {
            return false
        }
    }

    /**
     * A plain holder. Every bind looks its views up again by id.
     */
    private class CategoryViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView)

    private val adapter = object : RecyclerView.Adapter<CategoryViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type.code
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            // Bucket and Item rows share the cell_category layout, and any unknown type gets an
            // empty View.
            if (viewType == MenuItemList.ItemType.Header.code)
                return CategoryViewHolder(LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.cell_header, parent, false))
            else if (viewType == MenuItemList.ItemType.Section.code)
                return CategoryViewHolder(LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.cell_section, parent, false))
            else if (viewType == MenuItemList.ItemType.Bucket.code)
                return CategoryViewHolder(LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.cell_category, parent, false))
            else if (viewType == MenuItemList.ItemType.Item.code)
                return CategoryViewHolder(LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.cell_category, parent, false))
            else
                return CategoryViewHolder(android.view.View(parent.context))
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            if (holder.itemViewType == MenuItemList.ItemType.Header.code) {
                holder.itemView.findViewById<ImageView>(R.id.cell_header_icon).also {
                    // Zero-size params collapse the icon, so the header shows text only. The title
                    // gets a 40dp top margin in its place.
                    it.layoutParams = ConstraintLayout.LayoutParams(0, 0)
                }
                holder.itemView.findViewById<TextView>(R.id.cell_header_title).also {
                    it.layoutParams = (it.layoutParams as ConstraintLayout.LayoutParams).apply {
                        topMargin = SizeUtils.dp2px(40.0f)
                    }
                    it.text = items[position].title
                }
                holder.itemView.findViewById<TextView>(R.id.cell_header_desc).also {
                    // A header row's payload must be a String, or this cast throws.
                    it.text = items[position].payload as String
                    holder.itemView.findViewById<TextView>(R.id.cell_header_desc).setTextColor(getColor2(R.color.text))
                }
            } else if (holder.itemViewType == MenuItemList.ItemType.Section.code) {
                holder.itemView.findViewById<TextView>(R.id.cell_section_title).also {
                    // The section at position 1, directly under the header, shows no title. Later
                    // sections, for example at position 5, show their own.
                    it.text = if (position > 1) items[position].title else ""
                }
                // Section rows get a white background tint.
                holder.itemView.backgroundTintList = getColorStateList2(R.color.white)
            } else if (holder.itemViewType == MenuItemList.ItemType.Bucket.code) {
                val icon = holder.itemView.findViewById<ImageView>(R.id.cell_category_icon)
                val title = holder.itemView.findViewById<TextView>(R.id.cell_category_title)
                val handle =
                        holder.itemView.findViewById<android.view.View>(R.id.cell_category_drag_handle)
                val btn = holder.itemView.findViewById<Button>(R.id.cell_category_btn)
                // If the view has no icon, binding stops here and the row is left unfilled.
                if (icon == null) return
                icon.setImageResource(items[position].icon)
                icon.imageTintList = getColorStateList2(ThemeManager.getPrimaryColor())
                title.text = items[position].title
                // The drag starts on ACTION_DOWN. Returning false leaves the touch unconsumed, so
                // it still passes on to other handlers.
                handle.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN && itemTouchHelper != null) {
                        itemTouchHelper?.startDrag(holder)
                    }
                    false
                }
                btn.text = "移除"
                if (items[position].isLock) {
                    btn.backgroundTintList = getColorStateList2(R.color.muted)
                } else {
                    btn.backgroundTintList = getColorStateList2(R.color.warnColor)
                    btn.setOnClickListener {
                        // The position is read from adapterPosition at click time, so the right
                        // row is found even if drags have moved it since binding.
                        items[holder.adapterPosition].also {
                            it.type = MenuItemList.ItemType.Item
                            MenuItemList.items.add(it)
                            LogUtils.d(MenuItemList.items)

                            // Drops every bucket whose title matches, not only this instance. The
                            // rebuild then shows the entry again as an item row.
                            MenuItemList.buckets = MenuItemList.buckets.filter { it2 -> it2.title != it.title }.toMutableList()
                            items = MenuItemList.buildList()
                            notifyDataSetChanged()
                        }
                    }
                }
                btn.isClickable = !items[position].isLock
            } else if (holder.itemViewType == MenuItemList.ItemType.Item.code) {
                val icon = holder.itemView.findViewById<ImageView>(R.id.cell_category_icon)
                val title = holder.itemView.findViewById<TextView>(R.id.cell_category_title)
                val handle =
                        holder.itemView.findViewById<android.view.View>(R.id.cell_category_drag_handle)
                val btn = holder.itemView.findViewById<Button>(R.id.cell_category_btn)
                if (icon == null) return
                icon.setImageResource(items[position].icon)
                icon.imageTintList = getColorStateList2(ThemeManager.getPrimaryColor())
                title.text = items[position].title
                // Item rows cannot be dragged, so their handle is hidden.
                handle.visibility = android.view.View.GONE
                btn.text = "添加"
                btn.backgroundTintList = getColorStateList2(R.color.okColor)
                // This listener uses the position captured at bind time. The entry becomes a
                // bucket appended to the end of buckets, leaves MenuItemList.items, and then the
                // list is rebuilt and redrawn.
                btn.setOnClickListener {
                    items[position].also {
                        it.type = MenuItemList.ItemType.Bucket
                        MenuItemList.buckets.add(it)
                        MenuItemList.items.remove(items[position])
                        items = MenuItemList.buildList()
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
