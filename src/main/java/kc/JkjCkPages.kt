package kc

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.marketing.container.MarketingPreviewActivity
import com.dortabex.cashier.app.marketing.jkjck.JkjCkEditActivity
import com.dortabex.cashier.extension.relativeUrl
import com.dortabex.cashier.extension.toImageUrl
import com.dortabex.cashier.utils.QrCodeHelper
import com.kaopiz.kprogresshud.KProgressHUD
import gc.ApplymentStore
import md.JkjPage
import pd.ImageGroupAdapter
import rd.DialogHelper
import rd.EventBus

/**
 * The pages of the 卡拓全城 screen: a card each (a title line over its content), drawn from
 * CkRepository.current() and drawn again after each change they make.
 */
abstract class CkPage : JkjPage() {
    protected lateinit var body: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val pad = SizeUtils.dp2px(16f)
        body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(pad, pad / 2, pad, pad / 2)
            addView(TextView(ctx).apply { text = getTitle(); textSize = 17f; setTextColor(Color.BLACK); setPadding(0, pad / 2, 0, pad / 2) })
            addView(body)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        render()
    }

    /** Fills body from the campaign. */
    protected abstract fun render()

    protected fun text(text: String, color: Int = Color.DKGRAY) = TextView(body.context).apply {
        this.text = text
        setTextColor(color)
        setPadding(0, SizeUtils.dp2px(4f), 0, SizeUtils.dp2px(4f))
    }.also { body.addView(it) }

    /** A title with its value on the right; click (if any) on a tap. */
    protected fun row(title: String, value: String, click: (() -> Unit)? = null) {
        val ctx = body.context
        body.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = SizeUtils.dp2px(44f)
            addView(TextView(ctx).apply { text = title; setTextColor(Color.DKGRAY) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(ctx).apply { text = value; setTextColor(Color.GRAY); gravity = Gravity.END })
            if (click != null) setOnClickListener { click() }
        })
    }

    protected fun button(title: String, click: () -> Unit) = Button(body.context).apply {
        text = title
        setOnClickListener { click() }
    }.also { body.addView(it) }

    /** Redraws this page, and the screen's pages through its refresh event. */
    protected fun changed() {
        if (view == null) return
        body.removeAllViews()
        render()
        EventBus.post("MarketingActivityRefresh")
    }

    protected val previewUrl get() = "https://worker.shop.example/jkjck/preview/" + (CkRepository.current()?.code ?: "")

    /** A QR code of the campaign's preview page, and a button that opens it. */
    protected fun preview() {
        val img = ImageView(body.context)
        body.addView(img, LinearLayout.LayoutParams(SizeUtils.dp2px(160f), SizeUtils.dp2px(160f)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        QrCodeHelper.generateQrCode(previewUrl, SizeUtils.dp2px(160f), QrCodeHelper.ErrorLevel.M, R.mipmap.ic_launcher_icon_round) { bitmap ->
            if (bitmap != null) img.setImageBitmap(bitmap)
        }
        button("预览") {
            startActivity(Intent(requireContext(), MarketingPreviewActivity::class.java).putExtra("url", previewUrl))
        }
    }
}

/** Before a campaign is made: what 卡拓全城 is, and the button that starts making one. */
class EmptyStorePage : CkPage() {
    override fun getTitle() = "卡拓全城"

    override fun render() {
        text("门店的服务项目做成一张全城通用的卡，顾客扫码领卡、到店消费。")
        button("立即创建") {
            ApplymentStore.setBusy(true)
            EventBus.post("MarketingActivityRefresh")
        }
    }
}

/** The campaign's title and the service items its card offers. */
class BaseInfoStep : CkPage() {
    override fun getTitle() = "基本信息"

    override fun render() {
        val ck = CkRepository.current() ?: return
        val activity = requireActivity()
        row("标题", if (ck.title.isBlank()) "填写" else ck.title) {
            DialogHelper.showInput(activity, "标题", "2~12个字之间") { text ->
                if (text.trim().length !in 2..12) { DialogHelper.showToast("字数长度越界"); return@showInput }
                val hud = KProgressHUD(activity).show()
                CkRepository.update(title = text.trim()) { hud.dismiss(); if (it) changed() }
            }
        }
        row("服务项目", if (ck.items.isEmpty()) "填写" else ck.items.joinToString("、")) {
            DialogHelper.showInput(activity, "服务项目", "多个项目用逗号隔开") { text ->
                val items = text.split(',', '，', '、').map { it.trim() }.filter { it.isNotEmpty() }
                if (items.isEmpty() || items.size > 6) { DialogHelper.showToast("请填写1~6个项目"); return@showInput }
                val hud = KProgressHUD(activity).show()
                CkRepository.update(items = items) { hud.dismiss(); if (it) changed() }
            }
        }
    }
}

/** The campaign's album: up to 9 photos, in order. */
class AlbumStep : CkPage() {
    override fun getTitle() = "画册"

    override fun render() {
        val ck = CkRepository.current() ?: return
        val recycler = RecyclerView(body.context)
        body.addView(recycler)
        ImageGroupAdapter(requireActivity(), 3)
            .addGroup(ImageGroupAdapter.ImageGroup("画册【长按图片调整】", 9, ck.album.map { ImageGroupAdapter.ImageItem(toImageUrl(it)) }.toMutableList()))
            .setSaver { groups, ok ->
                CkRepository.update(album = groups[0].items.map { relativeUrl(it.url) }) { ok(it) }
            }
            .attach(recycler)
    }
}

/** The code customers scan for the campaign's page. */
class QrStep : CkPage() {
    override fun getTitle() = "扫码预览"

    override fun render() {
        text("顾客扫码即可查看卡拓全城页面", Color.GRAY)
        preview()
    }
}

/** The last step: makes the campaign from the steps above. */
class ShareStep : CkPage() {
    override fun getTitle() = "创建并分享"

    override fun render() {
        val activity = requireActivity()
        button("创建卡拓全城") {
            val ck = CkRepository.current() ?: return@button
            if (ck.title.isBlank()) { DialogHelper.alert(activity, "请填写标题"); return@button }
            if (ck.items.isEmpty()) { DialogHelper.alert(activity, "请填写服务项目"); return@button }
            val hud = KProgressHUD(activity).show()
            CkRepository.create { success ->
                hud.dismiss()
                if (success) {
                    ApplymentStore.setBusy(false)
                    ApplymentStore.reset()
                    EventBus.post("MarketingActivityCreate")
                }
            }
        }
    }
}

/** On the made campaign's card: its title and items, and the way to their editors. */
class CardLogoPage : CkPage() {
    override fun getTitle() = "门店信息"

    override fun render() {
        val ck = CkRepository.current() ?: return
        row("标题", ck.title)
        row("服务项目", ck.items.joinToString("、"))
        row("画册", "${ck.album.size}张")
        button("编辑基本信息") { startActivity(Intent(requireContext(), JkjCkEditActivity::class.java).putExtra("action", "base")) }
        button("编辑画册") { startActivity(Intent(requireContext(), JkjCkEditActivity::class.java).putExtra("action", "album")) }
    }
}

/** On the made campaign's card: the code of its page and its preview. */
class CardQrPage : CkPage() {
    override fun getTitle() = "推广二维码"

    override fun render() = preview()
}
