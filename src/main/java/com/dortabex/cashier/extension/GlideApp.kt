package com.dortabex.cashier.extension

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The entry point Glide's annotation processor would generate from CAppGlideModule, written by
 * hand: each call hands over to Glide itself.
 */
object GlideApp {
    init {
        // Glide keeps its request in a view's tag; under an id of its own, views that carry a tag
        // (the row kits find their views by tag) can be loaded into too. Set once, before any load.
        runCatching { com.bumptech.glide.request.target.ViewTarget.setTagId(com.dortabex.cashier.R.id.glide_view_target_tag) }
    }

    @JvmStatic
    fun get(context: Context): Glide = Glide.get(context)

    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)

    @JvmStatic
    fun with(activity: Activity): RequestManager = Glide.with(activity)

    @JvmStatic
    fun with(activity: FragmentActivity): RequestManager = Glide.with(activity)

    @JvmStatic
    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)

    @JvmStatic
    fun with(view: View): RequestManager = Glide.with(view)
}
