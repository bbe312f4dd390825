package od

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.utils.GlideImageLoader
import com.dortabex.cashier.utils.ImageUploader
import com.fenbenor.extension.loadImg
import com.kaopiz.kprogresshud.KProgressHUD
import com.yancy.gallerypick.config.GalleryConfig
import com.yancy.gallerypick.config.GalleryPick
import com.yancy.gallerypick.inter.IHandlerCallBack
import pd.Images

/**
 * A row of images. Either one image that setup loads and sizes (height in dp), or the photo slots
 * of image groups (one slot a group): a tap on a slot picks a photo from the gallery, uploads it,
 * and hands the groups with the new url to onSave.
 */
class ImageCell() {
    private var setup: ((ImageView) -> Unit)? = null
    private var heightDp = 0
    private var activity: FragmentActivity? = null
    private var groups: MutableList<Images.ImageGroup> = mutableListOf()
    private var save: ((MutableList<Images.ImageGroup>, (Boolean) -> Unit) -> Unit)? = null

    constructor(activity: FragmentActivity, groups: MutableList<Images.ImageGroup>) : this() {
        this.activity = activity
        this.groups = groups
    }

    fun setup(setup: (ImageView) -> Unit): ImageCell {
        this.setup = setup
        return this
    }

    fun height(dp: Int): ImageCell {
        heightDp = dp
        return this
    }

    fun onSave(save: (MutableList<Images.ImageGroup>, (Boolean) -> Unit) -> Unit): ImageCell {
        this.save = save
        return this
    }

    fun build(): Item = if (activity == null) single() else slots()

    private fun single() = Item("od.ImageCell", { parent ->
        val ctx = parent.context
        FrameLayout(ctx).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(Color.WHITE)
            addView(ImageView(ctx),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }, { view ->
        if (heightDp > 0) view.layoutParams.height = SizeUtils.dp2px(heightDp.toFloat())
        setup?.invoke((view as FrameLayout).getChildAt(0) as ImageView) // no view tag: Glide keeps its request there
    })

    private fun slots() = Item("od.ImageCell.groups", { parent ->
        LinearLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
    }, { view ->
        val box = view as LinearLayout
        box.removeAllViews()
        val pad = SizeUtils.dp2px(16f)
        groups.forEach { group ->
            val img = ImageView(box.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            val url = group.items.firstOrNull()?.url ?: ""
            if (url.length > 4) img.loadImg(box.context, url)
            else img.setImageResource(R.mipmap.cover)
            box.addView(TextView(box.context).apply {
                text = group.title
                setTextColor(Color.DKGRAY)
                setPadding(pad, pad, pad, pad / 2)
            })
            box.addView(img, LinearLayout.LayoutParams(SizeUtils.dp2px(160f), SizeUtils.dp2px(100f)).apply { leftMargin = pad })
            img.setOnClickListener { pick(group, img) }
        }
    })

    private fun pick(group: Images.ImageGroup, img: ImageView) {
        val act = activity ?: return
        pickAndUpload(act, { img.setImageBitmap(it) }) { url ->
            group.items.clear()
            group.items.add(Images.ImageItem(url))
            save?.invoke(groups) { }
        }
    }
}

/**
 * Opens the gallery for one photo, hands its bitmap to picked, uploads it under a progress HUD and hands
 * the uploaded key to uploaded (not called when the upload fails).
 */
fun pickAndUpload(act: FragmentActivity, picked: (Bitmap) -> Unit = {}, uploaded: (String) -> Unit) {
    val config = GalleryConfig.Builder()
        .provider("com.dortabex.cashier.file.provider")
        .imageLoader(GlideImageLoader())
        .iHandlerCallBack(object : IHandlerCallBack {
            override fun onStart() {}
            override fun onCancel() {}
            override fun onFinish() {}
            override fun onError() {}
            override fun onSuccess(photoList: List<String>?) {
                val path = photoList?.firstOrNull() ?: return
                val bitmap = BitmapFactory.decodeFile(path) ?: return
                picked(bitmap)
                val hud = KProgressHUD(act).show()
                ImageUploader.uploadImage(act, bitmap) { url ->
                    hud.dismiss()
                    if (url != "") uploaded(url)
                }
            }
        })
        .crop(false)
        .isOpenCamera(false)
        .build()
    GalleryPick.getInstance().setGalleryConfig(config).open(act)
}
