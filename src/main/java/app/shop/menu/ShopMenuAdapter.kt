/*
 * Builds an AccountFragment's menu list from an array of Links, choosing each row's layout by the
 * link's icon value. An icon of -1 renders the active shop's header, and 0 renders an 8dp blank
 * divider. Any other icon renders a link row tinted with the theme's primary colour. The header
 * reads ShopRepository.activeShop and the user DAO, so an active shop must be set while such a row
 * is shown. Link rows run the link's action, then start the link's activity if it has one.
 */
package app.shop.menu

import android.annotation.SuppressLint
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import app.discover.AccountFragment
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.loadImgWithRadius
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.activity.ShopEditActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ThemeManager

class ShopMenuAdapter(private val fragment: AccountFragment, var menus: Array<Link<out AppCompatActivity>>) : BaseAdapter() {

    override fun getCount(): Int = menus.size

    override fun getItem(position: Int): Any = position

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val link = menus[position]
        // The icon value doubles as the row-kind marker, so -1 and 0 never reach setImageResource.
        link.icon?.let {
            when (it) {
                -1 -> return bindShopView(convertView, parent)
                0 -> return createDividerView()
                else -> return bindLinkView(link, convertView, parent)
            }
        }
        return bindLinkView(link, convertView, parent)
    }

    @SuppressLint("SetTextI18n")
    private fun bindShopView(convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused only if it contains the shop title view, so a divider or link
        // row is never rebound as the header.
        val view = if (convertView?.findViewById<TextView>(R.id.cell_si_title) != null) convertView
        else fragment.layoutInflater.inflate(R.layout.cell_shop_info, parent, false)
        val icon = view.findViewById<ImageView>(R.id.cell_si_icon)
        val title = view.findViewById<TextView>(R.id.cell_si_title)
        val detail = view.findViewById<TextView>(R.id.cell_si_detail)
        val pointer = view.findViewById<ImageView>(R.id.cell_si_pointer)
        val s = ShopRepository.activeShop!!
        icon.loadImgWithRadius(fragment.context!!, s.icon, 20, R.mipmap.cover)
        title.text = s.shopName
        // Role 1 is shown as owner. Otherwise the user found by shop id and role is shown as
        // shareholder when privilegeData is positive, and as cashier when it is not or no user is
        // found. For example, shop 12 with role 1 gives "编号：12-老板".
        val role = if (s.role == 1) "老板"
        else {
            val user = CApp.database.userDao().findUser(s.sid, s.role)
            when ((user?.privilegeData ?: 0) > 0) {
                true -> "股东"
                else -> "收银员"
            }
        }
        detail.text = "编号：${s.sid}-${role}"
        // Only the owner gets the edit-shop tap and the pointer arrow; the else branch undoes both
        // for recycled views.
        if (s.role == 1) {
            view.isClickable = true
            view.setOnClickListener {
                fragment.startActivity(Intent(fragment.activity, ShopEditActivity::class.java), ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.activity!!).toBundle())
            }
            pointer.visibility = View.VISIBLE
        } else {
            pointer.visibility = View.GONE
            view.isClickable = false
        }
        return view
    }

    /**
     * A fresh divider view is created on every call, and recycled views are never reused here.
     */
    private fun createDividerView(): View {
        return View(fragment.context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, SizeUtils.dp2px(8f))
        }
    }

    private fun bindLinkView(link: Link<out AppCompatActivity>, convertView: View?, parent: ViewGroup?): View {
        // Any ConstraintLayout passed in is treated as a cell_link_higher row and rebound in
        // place.
        val view = if (convertView != null && convertView is ConstraintLayout) {
            convertView
        } else {
            fragment.layoutInflater.inflate(R.layout.cell_link_higher, parent, false)
        }
        val icon = view.findViewById<ImageView>(R.id.cell_link_higher_icon)
        val detail = view.findViewById<TextView>(R.id.cell_link_higher_detail)
        icon.setImageResource(link.icon!!)
        icon.imageTintList = getColorStateList(ThemeManager.primaryColor)
        view.findViewById<TextView>(R.id.cell_link_higher_title).text = link.title
        detail.text = link.detail
        // The action runs first, then the activity launch, so an action can prepare state that the
        // launched screen reads.
        view.setOnClickListener {
            link.action?.invoke()
            link.activity?.let {
                fragment.startActivity(Intent(fragment.context, it), ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.activity!!).toBundle())
            }
        }
        // Set Color for items
        when (link.title) {
            "云存储" -> {
                // The cloud storage row shows its detail in the ok colour while the shop is active
                // and in the warning colour otherwise. Every other row uses the theme's primary
                // colour.
                if (ShopRepository.isActive) detail.setTextColor(getColor2(R.color.okColor))
                else detail.setTextColor(getColor2(R.color.warnColor))
            }
            else -> detail.setTextColor(getColor2(ThemeManager.primaryColor))
        }
        return view
    }

    /**
     * Ids are positions, so they are not stable when menus is replaced or reordered.
     */
    override fun getItemId(position: Int): Long = position.toLong()
}
