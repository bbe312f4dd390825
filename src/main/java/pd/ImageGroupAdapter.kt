package pd

import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.fenbenor.extension.loadImg
import od.pickAndUpload

/**
 * Groups of photos a form keeps (a main image, detail images ...), each shown as a grid of columns
 * thumbnails with an add slot while the group has room: the add slot picks a photo from the
 * gallery and uploads it; a long press on a photo moves it to the front or removes it. After each
 * change the saver gets all groups and answers whether they were kept.
 */
class ImageGroupAdapter(private val activity: FragmentActivity, private val columns: Int) :
    RecyclerView.Adapter<ImageGroupAdapter.Holder>() {
    class ImageItem(var url: String)

    class ImageGroup(val title: String, val max: Int, val items: MutableList<ImageItem>)

    class Holder(val box: LinearLayout) : RecyclerView.ViewHolder(box)

    private val groups = mutableListOf<ImageGroup>()
    private var saver: ((List<ImageGroup>, (Boolean) -> Unit) -> Unit)? = null
    private var before: Pair<ImageGroup, List<ImageItem>>? = null

    fun addGroup(group: ImageGroup): ImageGroupAdapter {
        groups.add(group)
        return this
    }

    fun setSaver(saver: (List<ImageGroup>, (Boolean) -> Unit) -> Unit): ImageGroupAdapter {
        this.saver = saver
        return this
    }

    fun attach(recycler: RecyclerView) {
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = this
    }

    override fun getItemCount() = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundColor(Color.WHITE)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val group = groups[position]
        val box = holder.box
        val ctx = box.context
        val pad = SizeUtils.dp2px(12f)
        val size = (activity.resources.displayMetrics.widthPixels - pad * (columns + 1)) / columns
        box.removeAllViews()
        box.addView(TextView(ctx).apply {
            text = "${group.title}（${group.items.size}/${group.max}）"
            setTextColor(Color.DKGRAY)
            setPadding(pad, pad, pad, pad / 2)
        })
        val slots = group.items.size + if (group.items.size < group.max) 1 else 0
        var row: LinearLayout? = null
        for (i in 0 until slots) {
            if (i % columns == 0) row = LinearLayout(ctx).apply { setPadding(pad / 2, 0, pad / 2, pad) }.also { box.addView(it) }
            val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(Color.parseColor("#F2F2F2")) }
            row!!.addView(img, LinearLayout.LayoutParams(size, size).apply { leftMargin = pad / 2; rightMargin = pad / 2 })
            if (i < group.items.size) {
                img.loadImg(ctx, group.items[i].url, R.mipmap.cover)
                img.setOnLongClickListener { arrange(group, i); true }
            } else {
                img.scaleType = ImageView.ScaleType.CENTER
                img.setImageResource(R.mipmap.add_center)
                img.setOnClickListener { pick(group) }
            }
        }
    }

    private fun arrange(group: ImageGroup, index: Int) {
        AlertDialog.Builder(activity)
            .setItems(arrayOf("移到最前", "删除")) { _, which ->
                before = group to group.items.toList()
                val item = group.items.removeAt(index)
                if (which == 0) group.items.add(0, item)
                save()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun save() {
        val undo = before
        saver?.invoke(groups) { ok ->
            if (!ok && undo != null) {
                undo.first.items.clear()
                undo.first.items.addAll(undo.second)
            }
            notifyDataSetChanged()
        } ?: notifyDataSetChanged()
    }

    private fun pick(group: ImageGroup) {
        pickAndUpload(activity) { url ->
            if (group.items.size >= group.max) return@pickAndUpload
            before = group to group.items.toList()
            group.items.add(ImageItem(url))
            save()
        }
    }
}
