/*
 * Lets the gallery picker display thumbnails through Glide, centre-cropped, with a placeholder
 * shown while each image loads. Nothing is loaded when the context or the view is null, and the
 * width and height arguments go unused, so Glide sizes the image from the target view.
 */
package com.dortabex.cashier.utils

import android.app.Activity
import android.content.Context
import com.yancy.gallerypick.inter.ImageLoader
import com.yancy.gallerypick.widget.GalleryImageView
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.GlideApp

class GlideImageLoader : ImageLoader {

    override fun displayImage(
        activity: Activity?,
        context: Context?,
        path: String?,
        imageView: GalleryImageView?,
        width: Int,
        height: Int
    ) {
        if (context != null && imageView != null) {
            GlideApp.with(context)
                .load(path)
                .placeholder(R.mipmap.gallery_pick_photo)
                .centerCrop()
                .into(imageView)
        }
    }

    override fun clearMemoryCache() {
    }
}
