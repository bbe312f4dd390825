package applymentform

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import fd.ApplymentForm
import fd.ApplymentStore
import hd.StepViews
import rd.DialogHelper

/**
 * One material step of the applyment form: rows of texts, choices and photos bound to the form,
 * and 保存, which keeps the form and closes the step once its materials are all there. A photo is
 * picked from the gallery and kept as the picked image's address.
 */
abstract class MaterialFragment : Fragment() {
    private lateinit var rows: LinearLayout
    private val photoSetters = mutableListOf<(String) -> Unit>()

    protected val form: ApplymentForm get() = ApplymentStore.currentForm()

    /** Adds this step's rows. */
    protected abstract fun fill()

    /** Whether this step's materials are all there. */
    protected abstract fun done(): Boolean

    /** The first of the form's missing materials that is this step's. */
    protected abstract fun missing(): String?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rows = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        return ScrollView(inflater.context).apply { addView(rows) }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    protected fun render() {
        val ctx = context ?: return
        rows.removeAllViews()
        photoSetters.clear()
        val b = StepViews.block(ctx)
        rows.addView(b)
        fill()
        rows.addView(StepViews.button(ctx, "保存") {
            ApplymentStore.saveForm()
            val m = missing()
            if (!done() && m != null) DialogHelper.showMessage(ctx, m) else activity?.finish()
        })
    }

    private fun block(): LinearLayout = rows.getChildAt(0) as LinearLayout

    protected fun text(label: String, hint: String, value: String, numeric: Boolean = false, set: (String) -> Unit) {
        block().addView(StepViews.row(requireContext(), label, if (value.isBlank()) hint else value, null) {
            DialogHelper.showInputDialog(requireActivity(), label, "", hint, value) {
                set(it.trim().let { s -> if (numeric) s.filter { c -> c.isDigit() } else s })
                ApplymentStore.saveForm()
                render()
            }
        })
    }

    protected fun link(label: String, value: String, click: () -> Unit) {
        block().addView(StepViews.row(requireContext(), label, value, null, click))
    }

    protected fun choice(label: String, value: String, options: List<String>, set: (String) -> Unit) {
        block().addView(StepViews.row(requireContext(), label, if (value.isBlank()) "请选择" else value, null) {
            nd.AlertDialogBuilder(requireContext()).title(label).apply {
                options.forEach { o -> item(o) { set(o); ApplymentStore.saveForm(); render() } }
            }.build().show()
        })
    }

    protected fun photo(label: String, value: String, set: (String) -> Unit) {
        val code = photoSetters.size
        photoSetters.add(set)
        block().addView(StepViews.row(requireContext(), label, if (value.isBlank()) "待上传" else "已上传", value.isNotBlank()) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK + code)
        })
    }

    /** A photo was picked: what to do with its address (by default, keep it in the form). */
    protected open fun onPhoto(set: (String) -> Unit, url: String) {
        set(url)
        ApplymentStore.saveForm()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val set = photoSetters.getOrNull(requestCode - PICK) ?: return
        val url = data?.data?.toString()
        if (resultCode == Activity.RESULT_OK && !url.isNullOrEmpty()) onPhoto(set, url)
    }

    companion object {
        const val PICK = 40
    }
}
