/*
 * Builds a single-column RecyclerView menu from Link entries, where each entry is drawn with one
 * of six row layouts. Callers queue entries through the chained add methods, and each method sets
 * link.id to a layout code. attachTo then installs a linear layout manager and an adapter that
 * reads the builder's own list directly. For each row, the adapter picks a layout from link.id,
 * fills in the icon, arrow, texts and ripple, and wires up clicks. Row clicks start link.activity
 * and run link.action. Icon clicks and licence checkbox changes are passed to link.obj when it
 * implements OnItemIconClickListener.
 */
package com.dortabex.cashier.utils

import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.loadImgWithRadius
import com.fenbenor.extension.toHeadImg
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.web.activity.BrowserActivity

/**
 * Bound to a FragmentActivity because rows use it to load images and to start activities with a
 * scene transition.
 */
class ListBuilder(private val activity: FragmentActivity) {
    /**
     * Row order follows the order of the add calls. The adapter indexes this list live, not a
     * copy, so clear and later adds change what it reports.
     */
    private val links = mutableListOf<Link<*>>()
    /**
     * Called at the end of every onBindViewHolder, after the built-in binding, so an
     * implementation can change any view the builder has set.
     */
    var bindListener: BindListener? = null
        private set

    /**
     * The add methods differ only in the id they write into the Link: 1 here selects the
     * cell_link_higher layout. Each returns the builder so calls can be chained.
     */
    fun addLinkHigher(link: Link<*>): ListBuilder {
        link.id = 1
        links.add(link)
        return this
    }

    /**
     * Id 2 selects the cell_sub_title_link layout, whose icon slot is widened to 36dp.
     */
    fun addSubLink(link: Link<*>): ListBuilder {
        link.id = 2
        links.add(link)
        return this
    }

    /**
     * Id 3 selects the cell_sub_title2 layout: a 76dp row with a 50dp round icon.
     */
    fun addSubTitle(link: Link<*>): ListBuilder {
        link.id = 3
        links.add(link)
        return this
    }

    /**
     * Removes every entry but does not notify an attached adapter.
     */
    fun clear() {
        links.clear()
    }

    /**
     * Id 0 selects the plain cell_link layout, which is also the layout used for any id outside
     * 0..5.
     */
    fun addLink(link: Link<*>): ListBuilder {
        link.id = 0
        links.add(link)
        return this
    }

    /**
     * Adds a separator row with id 4. When the bound title is empty the separator is an 8dp gap,
     * otherwise a 30dp header showing the text.
     */
    fun addSection(tip: String = ""): ListBuilder {
        val link = Link<Any>("", tip, "")
        link.id = 4
        links.add(link)
        return this
    }

    /**
     * Id 5 selects the licence layout, whose text opens link.title as a URL and whose checkbox can
     * report to link.obj.
     */
    fun addLicence(link: Link<*>): ListBuilder {
        link.id = 5
        links.add(link)
        return this
    }

    /**
     * Replaces any layout manager and adapter already on the view. Call it after the add calls, or
     * tell the adapter to refresh afterwards.
     */
    fun attachTo(recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = createAdapter()
    }

    /**
     * Implemented by link.obj to receive icon taps. In licence rows it receives checkbox changes
     * instead.
     */
    interface OnItemIconClickListener {
        fun onClick(view: View)
    }

    interface BindListener {
        fun onBind(holder: MessageViewHolder, position: Int)
    }

    /**
     * Every callback of this anonymous adapter reads the enclosing builder's links and activity
     * fields.
     */
    private fun createAdapter(): MessageRecyclerAdapter {
        return object : MessageRecyclerAdapter() {
            /**
             * viewType is the link.id returned by getItemViewType, so each id gets its own pool of
             * recycled holders.
             */
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
                // For example, an entry added with addSection has id 4 and inflates
                // section_invoicing. An unknown id such as 9 inflates cell_link, but it matches no
                // branch in onBindViewHolder.
                val layoutId = when(viewType){
                    0->R.layout.cell_link
                    1->R.layout.cell_link_higher
                    2->R.layout.cell_sub_title_link
                    3->R.layout.cell_sub_title2
                    4->R.layout.section_invoicing
                    5->R.layout.cell_licence
                    else->R.layout.cell_link
                }
                // Inflated with attachToRoot false so the RecyclerView can attach and measure the
                // row itself.
                return MessageViewHolder(

                    LayoutInflater.from(parent.context).inflate(
                        layoutId,
                        parent,
                        false
                    )
                )
            }

            override fun getItemCount(): Int {
                return links.size
            }

            /**
             * The add method that queued an entry decides its view type; there is no separate type
             * field.
             */
            override fun getItemViewType(position: Int): Int {
                return links[position].id
            }

            /**
             * Views are looked up on every bind instead of being cached in the holder. Rows with
             * ids outside 0..5 get only the row click handler and the bindListener call.
             */
            override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
                val link = links[position]
                // Branching on holder.itemViewType is consistent with links[position].id, because
                // both come from getItemViewType.
                when (holder.itemViewType) {
                    0->{
                        val icon = holder.itemView.findViewById<ImageView>(R.id.cell_link_icon)
                        val text =
                            holder.itemView.findViewById<TextView>(R.id.cell_link_title)
                        val detail =
                            holder.itemView.findViewById<TextView>(R.id.cell_link_detail)
                        val arrow =
                            holder.itemView.findViewById<ImageView>(R.id.cell_link_link_icon)
                        // 设置头像
                        if (link.icon == null && link.img.isNullOrEmpty()) {
                            // A width of 1 px with INVISIBLE still reserves almost no room, so the
                            // title moves left when there is no icon.
                            icon.layoutParams.width = 1
                            icon.visibility = View.INVISIBLE
                        } else {
                            // Image strings longer than 4 characters take priority over the icon
                            // resource. For example, img "a.png" (5 chars) is loaded even when
                            // icon is set. With img "ab" and icon null, neither branch runs, and
                            // the view is made visible with whatever image it already held.
                            if ((link.img?.length ?: 0) > 4) {
                                // Clears any color filter so the remote image keeps its own
                                // colors.
                                icon.colorFilter = null
                                // The string goes through toHeadImg before loading, with radius 20
                                // and main_icon as the fallback drawable.
                                icon.loadImgWithRadius(
                                    activity,
                                    link.img!!.toHeadImg(),
                                    20,
                                    R.drawable.main_icon
                                )
                            } else if (link.icon != null) {
                                // Resource icons are tinted with the current theme primary color
                                // through imageTintList.
                                icon.setImageResource(link.icon!!)
                                icon.imageTintList =
                                    getColorStateList(ThemeManager.getPrimaryColor())
                            }
                            // Restores the full width, because this view may be recycled from a
                            // row that had shrunk it to 1 px.
                            icon.layoutParams.width = SizeUtils.dp2px(28f)
                            icon.visibility = View.VISIBLE
                        }
                        //设置箭头
                        if (link.action == null && link.activity == null) {
                            // A row with neither activity nor action has nothing to open, so the
                            // arrow is hidden but keeps an 8dp width as right padding.
                            arrow.visibility=View.INVISIBLE
                            arrow.layoutParams.width = SizeUtils.dp2px(8f)
                            // View.foreground is only settable from API 23 (M). On older devices
                            // the row keeps whatever foreground its layout defines.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // A transparent foreground removes any ripple that a recycled
                                // clickable row left on this view.
                                holder.itemView.foreground =
                                    ColorDrawable(getColor2(android.R.color.transparent))
                            }
                        } else {
                            arrow.visibility=View.VISIBLE
                            arrow.layoutParams.width = SizeUtils.dp2px(24f)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Resolves the theme's selectableItemBackground attribute to a
                                // drawable resource id so the row shows the standard touch ripple.
                                val outValue = TypedValue()
                                holder.itemView.context.theme.resolveAttribute(
                                    android.R.attr.selectableItemBackground,
                                    outValue,
                                    true
                                )
                                holder.itemView.foreground =
                                ContextCompat.getDrawable(holder.itemView.context, outValue.resourceId)
                            }

                        }
                        //设置标题和介绍
                        text.text = link.title
                        detail.text = link.detail

                        //设置图标点击冒泡
                        if (link.obj is OnItemIconClickListener) {
                            // The listener is installed only when obj implements the interface,
                            // which guarantees the later cast inside the listener class succeeds.
                            icon.isClickable = true
                            icon.setOnClickListener(LinkIconClickListener(link, icon))
                        }
                    }
                    // Same steps as type 0, but with the cell_link_higher view ids, a 32dp icon,
                    // and an arrow whose height is also fixed.
                    1->{
                        val icon = holder.itemView.findViewById<ImageView>(R.id.cell_link_higher_icon)
                        val text =
                            holder.itemView.findViewById<TextView>(R.id.cell_link_higher_title)
                        val detail =
                            holder.itemView.findViewById<TextView>(R.id.cell_link_higher_detail)
                        val arrow =
                            holder.itemView.findViewById<ImageView>(R.id.cell_link_link_higher_icon)
                        // 设置头像
                        if (link.icon == null && link.img.isNullOrEmpty()) {
                            icon.layoutParams.width = 1
                            icon.visibility = View.INVISIBLE
                        } else {
                            if ((link.img?.length ?: 0) > 4) {
                                icon.colorFilter = null
                                icon.loadImgWithRadius(
                                    activity,
                                    link.img!!.toHeadImg(),
                                    20,
                                    R.drawable.main_icon
                                )
                            } else if (link.icon != null) {
                                icon.setImageResource(link.icon!!)
                                icon.imageTintList =
                                    getColorStateList(ThemeManager.getPrimaryColor())
                            }
                            icon.layoutParams.width = SizeUtils.dp2px(32f)
                            icon.visibility = View.VISIBLE
                        }
                        //设置箭头
                        if (link.action == null && link.activity == null) {
                            arrow.visibility=View.INVISIBLE
                            arrow.layoutParams.width = SizeUtils.dp2px(8f)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                holder.itemView.foreground =
                                    ColorDrawable(getColor2(android.R.color.transparent))
                            }
                        } else {
                            arrow.visibility=View.VISIBLE
                            arrow.layoutParams.width = SizeUtils.dp2px(24f)
                            // Only this layout also fixes the arrow height, making a 24dp by 24dp
                            // square.
                            arrow.layoutParams.height = SizeUtils.dp2px(24f)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                val outValue = TypedValue()
                                holder.itemView.context.theme.resolveAttribute(
                                    android.R.attr.selectableItemBackground,
                                    outValue,
                                    true
                                )
                                holder.itemView.foreground =
                                    ContextCompat.getDrawable(
                                        holder.itemView.context,
                                        outValue.resourceId
                                    )
                            }
                        }
                        //设置标题和介绍
                        text.text = link.title
                        detail.text = link.detail

                        //设置图标点击冒泡
                        if (link.obj is OnItemIconClickListener) {
                            icon.isClickable = true
                            icon.setOnClickListener(HigherLinkIconClickListener(link, icon))
                        }
                    }
                    // Same icon and text handling as type 0 with a 36dp icon. Here the arrow
                    // view's image is set in code and its width is left as the layout defines it.
                    2->{
                        val icon =
                            holder.itemView.findViewById<ImageView>(R.id.cell_sub_link_icon)
                        val text =
                            holder.itemView.findViewById<TextView>(R.id.cell_sub_link_title)
                        val detail =
                            holder.itemView.findViewById<TextView>(R.id.cell_sub_link_detail)
                        val arrow =
                            holder.itemView.findViewById<ImageView>(R.id.cell_sub_link_swipe)

                        // 设置头像
                        if (link.icon == null && link.img.isNullOrEmpty()) {
                            icon.layoutParams.width = 1
                            icon.visibility = View.INVISIBLE
                        } else {
                            if ((link.img?.length ?: 0) > 4) {
                                icon.colorFilter = null
                                icon.loadImgWithRadius(
                                    activity,
                                    link.img!!.toHeadImg(),
                                    20,
                                    R.drawable.main_icon
                                )
                            } else if (link.icon != null) {
                                icon.setImageResource(link.icon!!)
                                icon.imageTintList =
                                    getColorStateList(ThemeManager.getPrimaryColor())
                            }
                            icon.layoutParams.width = SizeUtils.dp2px(36f)
                            icon.visibility = View.VISIBLE
                        }
                        //设置箭头
                        if (link.action == null && link.activity == null) {
                            // Arrow visibility changes but its width does not, so the slot keeps
                            // its space when hidden.
                            arrow.visibility=View.INVISIBLE
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                holder.itemView.foreground =
                                    ColorDrawable(getColor2(android.R.color.transparent))
                            }
                        } else {
                            // The arrow image is assigned in code each time it is shown.
                            arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
                            arrow.visibility=View.VISIBLE
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                val outValue = TypedValue()
                                holder.itemView.context.theme.resolveAttribute(
                                    android.R.attr.selectableItemBackground,
                                    outValue,
                                    true
                                )
                                holder.itemView.foreground =
                                    ContextCompat.getDrawable(
                                        holder.itemView.context,
                                        outValue.resourceId
                                    )
                            }

                        }
                        //设置标题和介绍
                        text.text = link.title
                        detail.text = link.detail
                        //设置图标点击冒泡
                        if (link.obj is OnItemIconClickListener) {
                            icon.isClickable = true

                            icon.setOnClickListener(SubLinkIconClickListener(link, icon))
                        }
                    }
                    // Sub-title rows set their size in code on every bind: a 76dp row height and a
                    // 50dp square icon.
                    3->{
                        val icon =
                            holder.itemView.findViewById<ImageView>(R.id.cell_sub2_icon)
                        val text =
                            holder.itemView.findViewById<TextView>(R.id.cell_sub2_title)
                        val detail =
                            holder.itemView.findViewById<TextView>(R.id.cell_sub2_detail)
                        val arrow =
                            holder.itemView.findViewById<ImageView>(R.id.cell_sub2_swipe)
                        holder.itemView.layoutParams.height=SizeUtils.dp2px(76f)
                        icon.layoutParams.width=SizeUtils.dp2px(50f)
                        icon.layoutParams.height=SizeUtils.dp2px(50f)

// 设置头像
                        if (link.icon == null && link.img.isNullOrEmpty()) {
                            // GONE removes the icon from layout entirely, unlike the other types,
                            // which shrink it to 1 px.
                            icon.visibility = View.GONE
                        } else {
                            if ((link.img?.length ?: 0) > 4) {
                                icon.colorFilter = null
                                // Uses link.img directly without toHeadImg. A 25dp radius on a
                                // 50dp icon draws it as a circle.
                                icon.loadImgWithRadius(
                                    activity,
                                    link.img!!,
                                    SizeUtils.dp2px(25f),
                                    R.drawable.main_icon
                                )
                            } else if (link.icon != null) {
                                icon.setImageResource(link.icon!!)
                                icon.imageTintList =

                                    getColorStateList(ThemeManager.getPrimaryColor())
                            }
                            // No width is restored here because the 50dp size above is applied on
                            // every bind.
                            icon.visibility = View.VISIBLE
                        }
                        //设置箭头
                        if (link.action == null && link.activity == null) {
                            arrow.visibility=View.INVISIBLE
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                holder.itemView.foreground =
                                    ColorDrawable(getColor2(android.R.color.transparent))
                            }
                        } else {
                            arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
                            arrow.visibility=View.VISIBLE
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                val outValue = TypedValue()
                                holder.itemView.context.theme.resolveAttribute(
                                    android.R.attr.selectableItemBackground,
                                    outValue,
                                    true
                                )
                                holder.itemView.foreground =
                                    ContextCompat.getDrawable(
                                        holder.itemView.context,
                                        outValue.resourceId
                                    )
                            }

                        }
                        //设置标题和介绍
                        text.text = link.title
                        detail.text = link.detail

                        //设置图标点击冒泡
                        if (link.obj is OnItemIconClickListener) {
                            icon.isClickable = true

                            icon.setOnClickListener(SubTitleIconClickListener(link, icon))
                        }
                    }
                    // Section rows have only a text; they get no icon, arrow or ripple handling.
                    4->{
                        val text = holder.itemView.findViewById<TextView>(R.id.section_invoicing_text)
                        text.setText(link.title)
                        // An empty title gives an 8dp spacer; any other text gives a 30dp header.
                        // The height is set on every bind because holders are recycled.
                        if (link.title == "") {
                            holder.itemView.layoutParams.height = SizeUtils.dp2px(8f)
                        } else {
                            holder.itemView.layoutParams.height = SizeUtils.dp2px(30f)
                        }

                    }
                    5->{
                        val text = holder.itemView.findViewById<TextView>(R.id.cell_licence_text)
                        // Sets the underline so the text reads as a link.
                        text.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
                        // Tapping the text opens BrowserActivity with link.title as the "url"
                        // extra, using the same transition as row clicks.
                        text.setOnClickListener {
                            activity.startActivity(
                                Intent(activity, BrowserActivity::class.java).putExtra(
                                    "url",
                                    link.title
                                ),
                                ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
                                    .toBundle()
                            )
                        }
                        // The checkbox reports changes only when obj implements
                        // OnItemIconClickListener. Otherwise toggling it notifies no one here.
                        if (link.obj is OnItemIconClickListener){
                            val checkBox = holder.itemView.findViewById<CheckBox>(R.id.cell_licence_checkbox)
                            checkBox.setOnCheckedChangeListener(LicenceCheckListener(link))
                        }
                    }
                }
                // Set for every row type. If both are present, link.activity starts before
                // link.action runs.
                holder.itemView.setOnClickListener {
                    if (link.activity != null)
                        // The scene transition bundle comes from the hosting activity, so the
                        // transition runs from that screen.
                        activity.startActivity(
                            Intent(
                                activity,
                                link.activity
                            ), ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
                                .toBundle()
                        )
                    // The action runs even when an activity was just started.
                    if (link.action != null) {
                        link.action!!()
                    }
                }

                // Runs last, so anything it changes on the holder is not overwritten by this
                // method.
                bindListener?.onBind(holder, position)

            }

        }
    }

    /**
     * Sends the tapped icon view, not the click's view argument, to the row's
     * OnItemIconClickListener. The cast relies on the check made before installation.
     */
    private class HigherLinkIconClickListener(private val link: Link<*>, private val icon: ImageView) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            (link.obj as OnItemIconClickListener).onClick(icon)

        }
    }
    /**
     * Installed only on type 0 icons, and only after the row confirmed that obj implements
     * OnItemIconClickListener.
     */
    private class LinkIconClickListener(private val link: Link<*>, private val icon: ImageView) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            (link.obj as OnItemIconClickListener).onClick(icon)

        }
    }
    /**
     * Turns a checkbox toggle into an OnItemIconClickListener.onClick call with the checkbox as
     * the view. The new checked state is not passed on, so the receiver must read it from the
     * view.
     */
    private class LicenceCheckListener(private val link: Link<*>)
        : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            (link.obj as OnItemIconClickListener).onClick(buttonView)
        }
    }

    /**
     * Used for type 2 rows. It forwards the captured icon, so the receiver gets the same ImageView
     * the listener was attached to.
     */
    private class SubLinkIconClickListener(private val link: Link<*>, private val icon: ImageView) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            (link.obj as OnItemIconClickListener).onClick(icon)

        }
    }

    /**
     * Used for type 3 rows. Like the other icon listeners, it casts obj, which the bind step
     * checked before installing it.
     */
    private class SubTitleIconClickListener(private val link: Link<*>, private val icon: ImageView) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            (link.obj as OnItemIconClickListener).onClick(icon)

        }
    }


}
