package jc

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.extension.loadImage

/**
 * A voucher's card as it is sent to a customer: picture, title, subtitle, goods name, target and
 * note, with a footer line.
 */
class VoucherDetailFragment : Fragment() {
    class Args(
        val image: String,
        val title: String,
        val subtitle: String,
        val name: String,
        val target: String,
        val note: String,
        val footer: String
    )

    private var args: Args = Args("", "", "", "", "", "", "")

    fun setArgs(args: Args) {
        this.args = args
        (arguments ?: Bundle().also { arguments = it }).putStringArray(KEY_ARGS,
            arrayOf(args.image, args.title, args.subtitle, args.name, args.target, args.note, args.footer))
    }

    private companion object {
        const val KEY_ARGS = "voucher_detail_args"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arguments?.getStringArray(KEY_ARGS)?.takeIf { it.size == 7 }?.let { a ->
            args = Args(a[0], a[1], a[2], a[3], a[4], a[5], a[6])
        }
        val ctx = inflater.context
        val pad = SizeUtils.dp2px(16f)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(ImageView(ctx).apply { loadImage(args.image) },
                LinearLayout.LayoutParams(SizeUtils.dp2px(240f), SizeUtils.dp2px(120f)))
            fun line(text: String, size: Float) {
                if (text.isNotEmpty()) addView(TextView(ctx).apply { this.text = text; textSize = size; gravity = Gravity.CENTER })
            }
            line(args.title, 24f)
            line(args.subtitle, 16f)
            line(args.name, 16f)
            if (args.target != args.name) line(args.target, 14f)
            line(args.note, 14f)
            line(args.footer, 12f)
        }
    }
}
