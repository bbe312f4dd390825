package com.dortabex.cashier.extension

import android.content.Context
import android.widget.ImageView
import com.dortabex.cashier.R
import com.fenbenor.extension.loadImg
import com.fenbenor.extension.toHeadImg

/**
 * Image loading of the other-version screens, through the app's Glide loader (loadImg): a url, or
 * an image key on the media host; the placeholder shows while loading and when there is no image.
 */
@JvmName("loadImageInto") fun ImageView.loadImage(url: String?, placeholder: Int = R.mipmap.cover) = loadImg(context, url ?: "", placeholder)

fun ImageView.loadImage(context: Context, url: String?) = loadImg(context, url ?: "")

fun loadImage(view: ImageView, url: String?, placeholder: Int = R.mipmap.cover) = view.loadImage(url, placeholder)

/** The full url of an image: a url as it is, or an image key on the media host. */
fun toImageUrl(key: String): String = key.toHeadImg()

@JvmName("toImageUrlOf") fun String.toImageUrl(): String = toImageUrl(this)

/** The image key of a full url on the media host (what toImageUrl made of it); other urls as they are. */
fun relativeUrl(url: String): String {
    val host = toImageUrl("key").removeSuffix("key-sq.200")
    return if (url.startsWith(host) && url.endsWith("-sq.200")) url.removePrefix(host).removeSuffix("-sq.200") else url
}
