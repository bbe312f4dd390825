/*
 * Feeds the welfare ListView: position 0 is a header, position 1 is a section title, and each
 * later position shows one offer from Welfare.list. loadWelfare seeds two fixed entries, then adds
 * one entry per offer when Welfare.getItems answers. getView ignores the contents of these entries
 * and takes each offer from Welfare.list by position. Tapping an offer stores it in
 * Welfare.current before the next screen starts, since that screen and the list screen's result
 * handler both read it from there.
 */
package com.dortabex.cashier.app.shop.activity

import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.adapter.BaseListAdapter
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.Welfare
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.loadImg
import com.dortabex.cashier.utils.ThemeManager

class WelfareAdapter(private val activity: OfficialWelfareActivity) : BaseListAdapter() {

    fun loadWelfare() {

        // The list is rebuilt from the two fixed entries on every call, so a reload doesn't keep
        // rows from an earlier one.
        items = mutableListOf(
            Link<Any>(R.mipmap.wx_mass_messager, activity.title.toString(), "", null),
            Link<Any>(0, "", null)
        )
        notifyDataSetChanged()
        val hud = KProgressHUD(activity)
        hud.show()
        Welfare.getItems {
            hud.dismiss()
            // One placeholder Link is added per offer so the entries line up with Welfare.list;
            // only their position is used when rows are drawn.
            for (i in Welfare.list) {
                items.add(Link<Any>("", i.title, "", null))
            }
            notifyDataSetChanged()
        }

    }


    /**
     * The two fixed rows shift offer indices by two; for example, position 3 draws
     * Welfare.list[1].
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return when (position) {
            0 -> createHeaderView(parent)
            1 -> createTitleOrSpacerView(position)
            else -> createLinkView(position - 2, parent)
        }
    }

    private fun createHeaderView(parent: ViewGroup): View {
        // The header takes its title from the activity and its icon tint from the text colour.
        return LayoutInflater.from(parent.context).inflate(R.layout.cell_header, parent, false).apply {
            findViewById<ImageView>(R.id.cell_header_icon).apply {
                setImageResource(R.mipmap.welfare)
                imageTintList = getColorStateList(R.color.text)
            }
            findViewById<TextView>(R.id.cell_header_title).text = activity.title.toString()
            findViewById<TextView>(R.id.cell_header_desc).apply {
                text = "易铺通店家专享"
                setTextColor(getColor2(ThemeManager.primaryColor))
            }
            isClickable = false
        }
    }

    private fun createTitleOrSpacerView(position: Int): View {
        return if (position == 1) {
            // 分组标题
            val padding = SizeUtils.dp2px(8f)
            TextView(activity).apply {
                text = "正在派发的福利："
                setTextColor(getColor2(R.color.muted))
                setPadding(padding, padding, padding, padding)
            }
        } else {
            // 分隔空白
            View(activity).apply {
                minimumHeight = SizeUtils.dp2px(8f)
            }
        }
    }

    private fun createLinkView(index: Int, parent: ViewGroup): View {
        // The offer is read from the shared Welfare.list, not from items.
        val item = Welfare.list[index]

        return LayoutInflater.from(parent.context).inflate(R.layout.cell_sub_title_link, parent, false).apply {
            findViewById<ImageView>(R.id.cell_sub_link_icon).loadImg(activity, item.poster, R.mipmap.cover)
            findViewById<TextView>(R.id.cell_sub_link_title).apply {
                text = item.title
            }
            findViewById<TextView>(R.id.cell_sub_link_detail).apply {
                text = item.desc
            }
            findViewById<ImageView>(R.id.cell_sub_link_swipe).apply {
                setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
                // Changes the width on the inflated layout params before the view is attached,
                // fixing the arrow at 25 dp.
                layoutParams.width = SizeUtils.dp2px(25f)
            }
            setOnClickListener {
                // The next screen and OfficialWelfareActivity.onActivityResult both read the
                // selected offer from this shared field.
                Welfare.current = item
                // Offers already joined skip the condition check and open their link directly.
                if (item.isJoin) {
                    activity.startActivity(
                        Intent(activity, BrowserActivity::class.java).putExtra("url", Welfare.current!!.link),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle()
                    )
                } else {
                    // Request code 1 matches the check in
                    // OfficialWelfareActivity.onActivityResult, which opens the link after a
                    // successful application.
                    activity.startActivityForResult(
                        Intent(activity, OfficialWelfareDetailActivity::class.java),
                        1,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle()
                    )
                }
            }
        }
    }

}
