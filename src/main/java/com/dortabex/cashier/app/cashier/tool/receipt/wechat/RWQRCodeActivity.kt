/*
 * Shows a shop's receipt QR code, loaded from a URL keyed by the current shop's sid, and offers a
 * button that saves the shown image to the device's image store. onCreate inflates the binding and
 * attaches the adapter, then setupItems fills the list with the image cell, spacers and the
 * button. The image cell's setup callback stores its ImageView in qrImageView, which the save
 * handler later reads to get the bitmap.
 */
package com.dortabex.cashier.app.cashier.tool.receipt.wechat

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ScreenUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.GlideApp
import com.dortabex.cashier.extension.ViewExtensions
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.PermissionHelper
import ld.ActivityAccountSettingBinding
import od.ButtonCell
import od.ImageCell
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import session.AppSession

class RWQRCodeActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()
    /**
     * Stays null until the image cell's setup callback runs, so a save before then writes no image
     * data.
     */
    private var qrImageView: ImageView? = null

    /**
     * After the STORAGE permission is granted, this inserts an empty image row and writes the
     * current drawable into it as a JPEG at quality 100.
     */
    private fun saveQrCodeToAlbum(act: RWQRCodeActivity, bt: View) {
        PermissionHelper.setPermissions("STORAGE")
            .requestPermission(act, "保存至手机相册,需要写SD卡权限！") {
                val contextValues = ContentValues()
                val imageUri = this.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contextValues)
                // When the insert yields no Uri, the handler returns without showing the success
                // message.
                if (imageUri == null) return@requestPermission
                // use closes the stream even if compress throws.
                this.contentResolver.openOutputStream(imageUri).use {
                    if (it != null) {
                        qrImageView?.drawable?.toBitmap()?.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    }
                }
                DialogHelper.showMessage("保存成功")
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "微信收款二维码"
        // Copies the title into the launching intent's extras under "title".
        intent.putExtra("title", title.toString())
        adapter.attach(binding.recycler)
        setupItems()
    }

    private fun setupItems() {
        //二维码

        val imgWidth = ScreenUtils.getScreenWidth() * 3 / 4
        // keeps the code image's 720x979 aspect ratio
        val imgHeight = imgWidth * 979 / 720

        // Clearing first keeps repeated calls from stacking duplicate cells.
        adapter.clear()
        adapter.add(
            ImageCell()
                .setup { imageView ->
                    GlideApp.with(imageView.context)
                        .load("https://worker.example/cashier/tool/receipt/code?sid=" + AppSession.current().shop().sid())
                        .placeholder(R.mipmap.qr_icon)
                        .fitCenter()
                        .into(imageView)
                    imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    qrImageView = imageView
                    // Integer math: if ScreenUtils.getScreenWidth() returns 1080, the view is 810 wide and 810 * 979 /
                    // 720 = 1101 high.
                    imageView.layoutParams.width = imgWidth
                    imageView.layoutParams.height = imgHeight
                }
                .height(SizeUtils.px2dp(160f + imgHeight))
                .build()
        )
        // The spacers of 32 here and 66 at the end pad above and below the button.
        adapter.add(SpacerItem(" ").height(32f).build())
        adapter.add(ButtonCell("保存至手机相册")
            .style {
                // White background and text-colored label for the button.
                ViewExtensions.applyBackground(it, ColorUtils.colorStateList(R.color.white))
                it.setTextColor(ColorUtils.color(R.color.text))
            }
            .onClick { saveQrCodeToAlbum(this, it) }
            .build()
        )
        adapter.add(SpacerItem(" ").height(66f).build())
    }
}
