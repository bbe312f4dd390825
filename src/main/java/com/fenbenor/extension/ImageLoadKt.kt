/*
 * Loads a URL into an ImageView through GlideApp: plainly, circle-cropped, with rounded corners,
 * or resizing the view's height to the image's aspect ratio. Each loader treats a URL shorter than
 * five characters, including the empty one, as absent and sets the placeholder resource directly
 * without starting a request. Otherwise the URL is passed through toHeadImg before loading, and
 * the placeholder shows while the request runs.
 */
package com.fenbenor.extension

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.GlideApp

fun ImageView.loadImg(context: Context, url: String, placeholder: Int = R.mipmap.cover) {
    if (url.length < 5) {
        this.setImageResource(placeholder)
    } else
        GlideApp.with(context)
            .load(url.toHeadImg())
            .placeholder(placeholder)
            .into(this)
}

fun ImageView.loadCircleImg(context: Context, url: String, placeholder: Int) {
    if (url.length < 5) {
        this.setImageResource(placeholder)
    } else
        GlideApp.with(context)
            .load(url.toHeadImg())
            .placeholder(placeholder)
            .circleCrop()
            .into(this)
}

fun ImageView.loadImgWithRadius(context: Context, url: String, radius: Int, placeholder: Int = R.mipmap.cover) {
    if (url.length < 5) {
        this.setImageResource(placeholder)
    } else
        GlideApp.with(context)
            .load(url.toHeadImg())
            .placeholder(placeholder)
            .transforms(CenterCrop(), RoundedCorners(radius))
            .into(this)
}

fun ImageView.loadImgAutoSize(context: Context, url: String, placeholder: Int = R.mipmap.cover) {
    if (url.length < 5) {
        this.setImageResource(placeholder)
    } else {
        // A custom target means Glide does not set the view itself; the callbacks below do.
        GlideApp.with(context)
                .load(url.toHeadImg())
                .placeholder(placeholder)
                .into(object : SimpleTarget<Drawable>() {
                    override fun onLoadStarted(placeholder: Drawable?) {
                        setImageDrawable(placeholder)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        setImageDrawable(errorDrawable)
                    }

                    // The height is computed in integer math: a view 600 wide showing an 800×400
                    // image gets height 600*400/800 = 300.
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // 按图片宽高比调整控件高度
                        layoutParams.height = width * resource.intrinsicHeight / resource.intrinsicWidth
                        setImageDrawable(resource)
                    }
                })
    }
}
