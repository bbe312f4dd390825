package com.dortabex.cashier.extension

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * The pages of a ViewPager2 made of support-library fragments (the app's screens are support
 * activities, which androidx's FragmentStateAdapter cannot host): each page is a container the
 * activity's support FragmentManager puts the position's fragment in, once the page is on screen.
 * A fragment is made once per position and kept while the adapter lives.
 */
abstract class FragmentStateAdapter(private val activity: FragmentActivity) :
    RecyclerView.Adapter<FragmentStateAdapter.Holder>() {
    class Holder(val container: FrameLayout) : RecyclerView.ViewHolder(container)

    private val fragments = mutableMapOf<Int, Fragment>()

    abstract fun createFragment(position: Int): Fragment

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(FrameLayout(parent.context).apply {
            id = View.generateViewId()
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.container.tag = position
        if (holder.container.isAttachedToWindow) place(holder)
    }

    override fun onViewAttachedToWindow(holder: Holder) = place(holder)

    private fun place(holder: Holder) {
        val position = holder.container.tag as? Int ?: return
        val fragment = fragments.getOrPut(position) { createFragment(position) }
        val view = fragment.view
        if (fragment.isAdded && view != null) {
            if (view.parent !== holder.container) {
                (view.parent as? ViewGroup)?.removeView(view)
                holder.container.removeAllViews()
                holder.container.addView(view)
            }
            return
        }
        if (!fragment.isAdded && !activity.isFinishing) {
            holder.container.removeAllViews()
            activity.supportFragmentManager.beginTransaction()
                .add(holder.container.id, fragment, "page$position")
                .commitNowAllowingStateLoss()
        }
    }
}
