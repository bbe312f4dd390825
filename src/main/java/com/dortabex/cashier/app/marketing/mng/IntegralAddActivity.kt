/*
 * Builds a form for a new points gift, keeps every entry in one IntegralGift and posts it to
 * "integral_gifts". onCreate fills a FormAdapter with the cover, name and points rows plus one
 * picture row per entry of gift.list, then binds it to the layout's RecyclerView. Each clickable
 * row edits gift and sets changed, which onBackPressed checks before leaving. Picture rows go
 * through pickImage. The button runs gift.check() before posting.
 */
package com.dortabex.cashier.app.marketing.mng

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import android.support.v7.widget.RecyclerView

import com.blankj.utilcode.util.ImageUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CashierBaseActivity
import com.dortabex.cashier.data.ShopStore
import com.dortabex.cashier.extension.GlideApp
import com.dortabex.cashier.extension.imageUrl
import com.dortabex.cashier.model.IntegralGift

import lib.shared.app.ui.form.FormAdapter
import lib.shared.app.ui.form.HeaderFormItem
import lib.shared.app.ui.form.LinkFormItem
import rd.ApiRequest
import lib.shared.app.util.Dialogs
import lib.shared.app.util.ImagePicker

class IntegralAddActivity : CashierBaseActivity() {
    /**
     * Set by each accepted edit; cleared only after a successful post.
     */
    private var changed = false
    private val gift = IntegralGift()
    private val formAdapter = FormAdapter()


    /**
     * Lets the user pick one file and uploads it. Only when the upload returns a non-empty string
     * does it preview the file in target and pass that string to callback, which decides where it
     * is stored.
     */
    private fun pickImage(target: ImageView, callback: (String) -> Unit) {
        ImagePicker.select(this, false) {
            // A file that cannot be decoded ends here with a toast, so neither the upload nor the
            // callback runs.
            val bitmap: Bitmap = BitmapFactory.decodeFile(it) ?: return@select Dialogs.toast("图片读取错误")
            // The height is scaled by the same factor that takes the width to 720, multiplying
            // before dividing so integer division truncates once: 1440×960 gives 960*720/1440 =
            // 480.
            val newBitmap = ImageUtils.m(bitmap, 720, bitmap.height * 720 / bitmap.width)
            val hud = KProgressHUD(this)
            hud.p()
            ImagePicker.upload(this, newBitmap) { sk ->
                hud.i()
                if (sk != "") {
                    // The preview loads it, the local path, not the uploaded string.
                    GlideApp.with(this).load(it)
                        .placeholder(R.mipmap.cover)
                        .transform(com.bumptech.glide.load.r.d.i(), com.bumptech.glide.load.r.d.z(8))
                        .into(target)
                    callback(sk)
                } else {
                    Dialogs.alert(this, "图片处理失败")
                }
            }
        }
    }


    override fun onBackPressed() {
        //有未保存的改动时不直接退出
        if (changed)
            // The parent handler sits inside the block given to confirmLeave, so leaving happens
            // only when that block is invoked.
            confirmLeave {
                super.onBackPressed()
            }
        else super.onBackPressed()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_button)
        title = "添加礼品"
        if (ShopStore.ShopHolder.currentShop() == null) {
            onBackPressed()
            return
        }
        intent.putExtra("title", title.toString())
        gift.sid = ShopStore.ShopHolder.currentShop()!!.sid()

        //主图
        formAdapter.add(HeaderFormItem("必填项").build())

        val cover = LinkFormItem("主图", "点击选图")
        cover.setImage(R.mipmap.cover,imageUrl(gift.img))
        cover.setOnClick { v ->
            val button = v.findViewById<ImageView>(R.id.cell_link_higher_icon)
            pickImage(button) {
                changed = true
                gift.img = it
            }
        }
        formAdapter.add(cover.build())

        // This local title shadows the activity's title property for the rest of onCreate, so only
        // the earlier assignment reaches the activity.
        val title = LinkFormItem("礼品名称", if (gift.title == "") "点击设置" else gift.title)
        title.setOnClick { v ->
            Dialogs.inputText(this, "礼品名称", "2个字以上") {
                // Strictly greater than 2, so a name needs three characters; shorter input leaves
                // gift.title untouched.
                if (it.length > 2) {
                    changed = true
                    gift.title = it
                    v.findViewById<TextView>(R.id.cell_link_higher_detail).text = it
                } else
                    Dialogs.toast("名称过短")

            }

        }
        formAdapter.add(title.build())

        val integral = LinkFormItem("积分价值", if (gift.integral != 0) gift.integral.toString() else "点击设置")
        integral.setOnClick { v ->
            Dialogs.inputNumber(this, "积分价值", "") {
                if (it > 0) {
                    changed = true
                    gift.integral = it.toInt()
                    v.findViewById<TextView>(R.id.cell_link_higher_detail).text = it.toString()
                } else
                    Dialogs.toast("请填写大于0的数字")
            }

        }
        formAdapter.add(integral.build())

        //配图
        formAdapter.add(HeaderFormItem("礼品配图").build())

        var i = 0

        // Fixes the row index at construction; a lambda reading the shared var i would see its
        // value after the loop for every row.
        class GiftImgClick(_i: Int) : View.OnClickListener {
            val position = _i
            override fun onClick(v: View) {
                val button = v.findViewById<ImageView>(R.id.cell_link_higher_icon)
                pickImage(button) {
                    changed = true
                    gift.list[this.position] = it
                }
            }
        }

        // Rows are made only for entries already in gift.list, and clicks replace entries in
        // place. For the third entry i is 3, giving the label "配图 [3]" and index 2.
        gift.list.forEach {
            i++
            val item = LinkFormItem("配图 [${i}]", "点击选图")
            item.setImage(R.mipmap.cover,imageUrl(it))
            item.setOnClick(GiftImgClick(i - 1))
            formAdapter.add(item.build())
        }


        val recycler = findViewById<RecyclerView>(R.id.recycler_button_recycler)
        formAdapter.bind(recycler)

        val button = findViewById<Button>(R.id.recycler_button_button)
        button.text = "添加"

        findViewById<Button>(R.id.recycler_button_button).setOnClickListener {
            try {
                // Any exception from check() stops the submit and shows its message; nothing is
                // sent.
                gift.check()
            } catch (e: Exception) {
                Dialogs.toast(e.message)
                return@setOnClickListener
            }
            val hud = KProgressHUD.create(this)
            hud.p()
            ApiRequest("integral_gifts").post(gift.toString()) { code, info, _ ->
                hud.i()
                if (code == 0) {
                    // Cleared before the success callback's onBackPressed, so leaving skips
                    // confirmLeave.
                    changed = false
                    Dialogs.success(this) { onBackPressed() }
                } else {
                    Dialogs.alert(this, info)
                }
            }
        }

    }

}
