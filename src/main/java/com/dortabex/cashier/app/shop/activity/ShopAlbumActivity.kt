/*
 * Edits a shop album: the album string passed in the "album" extra is parsed into ShopAlbum and
 * expanded into rows. AlbumAdapter shows those rows, with typeId 0 as section headers and any
 * other typeId as single-image pickers. Picking a photo scales it, uploads it and stores the
 * returned URL in the row, while deleting clears that URL. On back, the edited rows are written
 * into the album and its string is returned as the RESULT_OK result. The adapter reads
 * activity.album while binding, so the album must be set before the list is attached.
 */
package com.dortabex.cashier.app.shop.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import app.shop.menu.state.BillStore
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.yancy.gallerypick.config.GalleryConfig
import com.yancy.gallerypick.config.GalleryPick
import com.yancy.gallerypick.inter.IHandlerCallBack
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.app.shop.model.ShopAlbum
import com.fenbenor.extension.loadImg
import com.dortabex.cashier.utils.GlideImageLoader
import com.dortabex.cashier.utils.ImageUploader
import com.dortabex.cashier.utils.PermissionHelper
import kotlinx.android.synthetic.main.activity_recycler.*

class ShopAlbumActivity : BaseActivity() {

    override fun onBackPressed() {
        // Rows are saved before toString so the returned string includes the edits; the result
        // must be set before super.onBackPressed finishes the activity.
        album.saveRows(adapter.items)
        setResult(Activity.RESULT_OK, Intent().putExtra("album", album.toString()))

        super.onBackPressed()
    }

    // Placeholder until onCreate replaces it with the parsed album, before any row is bound.
    private var album = ShopAlbum("")

    // The adapter's items are the same Row objects that bind listeners change in place, so
    // onBackPressed sees every upload or delete without copying.
    private val adapter = AlbumAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "管理门店画册"
        intent.putExtra("title", title.toString())
        // A missing extra falls back to an empty JSON object rather than null.
        album = ShopAlbum(intent.getStringExtra("album") ?: "{}")
        LogUtils.d(album.toString())
        // Rows are filled before the adapter is attached, so no change notification is needed.
        adapter.items.addAll(album.buildRows())

        // --- 绑定列表控件
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    class AlbumAdapter(val activity: ShopAlbumActivity) : MessageRecyclerAdapter() {
        val items = mutableListOf<ShopAlbum.Row>()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // The row's typeId is used directly as the view type, and onCreateViewHolder and
            // onBindViewHolder both branch on 0 versus everything else.
            return items[position].typeId
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return when (viewType) {
                0 -> {
                    val sectionHeaderView =
                        LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false)
                    MessageViewHolder(sectionHeaderView)
                }
                else -> {
                    val pickerView =
                        LayoutInflater.from(parent.context).inflate(R.layout.cell_single_image_picker, parent, false)
                    MessageViewHolder(pickerView)
                }
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(vh: MessageViewHolder, position: Int) {
            when (vh.itemViewType) {
                0 -> {
                    val title = vh.itemView.findViewById<TextView>(R.id.cell_section_title)
                    title.text = items[position].key
                }
                else -> {
                    val row = items[position]
                    val icon = vh.itemView.findViewById<ImageView>(R.id.cell_sip_image)
                    val deleteIcon = vh.itemView.findViewById<ImageView>(R.id.cell_sip_delete_icon)
                    val box1 = vh.itemView.findViewById<ConstraintLayout>(R.id.cell_sip_box_1)
                    val title = vh.itemView.findViewById<TextView>(R.id.cell_sip_title)
                    val detail = vh.itemView.findViewById<TextView>(R.id.cell_sip_detail)
                    // The tip text comes from the album for this row's key.
                    title.text = "点击上传${activity.album.getTip(row.key)}"
                    detail.text = "提示：需上传横屏拍的照片"
                    // An empty img means no picture yet. Both branches set all three visibilities
                    // because recycled views may still hold the other state.
                    if (row.img != "") {
                        icon.loadImg(activity, row.img)
                        box1.visibility = View.GONE
                        icon.visibility = View.VISIBLE
                        deleteIcon.visibility = View.VISIBLE
                    } else {
                        box1.visibility = View.VISIBLE
                        icon.visibility = View.GONE
                        deleteIcon.visibility = View.GONE
                    }

                    // 处理删除动作
                    deleteIcon.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Only the row's URL and the views change here; the adapter is not
                            // notified.
                            row.img = ""
                            icon.visibility = View.GONE
                            deleteIcon.visibility = View.GONE
                            box1.visibility = View.VISIBLE
                        }
                    })

                    vh.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // A cell that already has an image ignores taps; the user must delete
                            // it first.
                            if (row.img != "") {
                                return
                            }
                            pickImage(false) { localId ->
                                val bm = BitmapFactory.decodeFile(localId) ?: return@pickImage
                                // The image is scaled to 720 px wide and the height is kept in
                                // proportion, multiplying before the integer division: 3000x2000
                                // becomes 720x(2000*720/3000)=720x480.
                                val newBm = ImageUtils.scale(bm, 720, bm.height * 720 / bm.width)
                                // The icon is still GONE for an empty row, so this preview only
                                // becomes visible if the upload succeeds.
                                icon.setImageBitmap(newBm)
                                val hud = KProgressHUD(activity)
                                hud.show()
                                ImageUploader.uploadImage(activity, newBm) { msg ->
                                    hud.dismiss()
                                    // An empty message is treated as a failed upload; any other
                                    // value is stored as the image URL.
                                    if (msg == "") {
                                        // View and row changes are posted to the main looper so
                                        // they run on the UI thread, whichever thread runs the
                                        // upload callback.
                                        Handler(Looper.getMainLooper()).post {
                                            row.img = ""
                                            icon.visibility = View.GONE
                                            deleteIcon.visibility = View.GONE
                                            box1.visibility = View.VISIBLE
                                        }
                                    } else {
                                        Handler(Looper.getMainLooper()).post {
                                            row.img = msg
                                            icon.visibility = View.VISIBLE
                                            deleteIcon.visibility = View.VISIBLE
                                            // The uploaded URL replaces the local bitmap preview.
                                            icon.loadImg(activity, row.img)
                                            box1.visibility = View.GONE
                                        }
                                    }
                                }
                            }
                        }
                    })
                }
            }

        }


        /**
         * Opens the gallery with camera capture off and the given crop flag, and hands only the
         * first selected path to callback. The gallery opens only inside the permission-granted
         * block.
         */
        private fun pickImage(crop: Boolean, callback: (imgUrl: String) -> Unit) {
            val config = GalleryConfig.Builder()
                .provider("com.dortabex.cashier.file.provider")
                .imageLoader(GlideImageLoader())
                .iHandlerCallBack(object : IHandlerCallBack {
                    override fun onStart() {
                    }

                    override fun onCancel() {
                    }

                    override fun onSuccess(photoList: List<String>?) {
                        if (photoList != null && photoList.size > 0) {
                            callback(photoList[0])
                            // The shared BillStore flag is set only after callback has run for a
                            // non-empty selection.
                            BillStore.loading = true
                        }
                    }

                    override fun onError() {
                    }

                    override fun onFinish() {
                    }
                }).crop(crop).isOpenCamera(false).build()

            // The permission groups must be set before requestPermission, which asks for both
            // camera and storage access.
            PermissionHelper.setPermissions(
                Manifest.permission_group.CAMERA,
                Manifest.permission_group.STORAGE
            )
            PermissionHelper.requestPermission(activity, "设置图片需要同时访问您手机的相机和存储！") {
                GalleryPick.getInstance().setGalleryConfig(config).open(activity); // 最后一步，调用相册
            }
        }


    }


}
