/*
 * Builds a settings-style form from rows that chained add* calls append, and shows them in a
 * ListView or RecyclerView through the adapters at the end of the class. Each row is a RowItem
 * that inflates its own layout, binds its widgets, and reads and writes the shared values map
 * under its tag, while user edits raise the shared dirty flag. Callers add rows first and then
 * call bindListView or bindRecyclerView. After that, rebuild refreshes the bound adapter and
 * setValue pushes a value to the row with the matching tag. Several rows' setValue needs that
 * row's view to exist already, so it belongs after the list has drawn the row.
 */
package com.dortabex.cashier.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Switch
import android.widget.TextView
import app.shop.menu.state.BillStore
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.yancy.gallerypick.config.GalleryConfig
import com.yancy.gallerypick.config.GalleryPick
import com.yancy.gallerypick.inter.IHandlerCallBack
import com.dortabex.cashier.R
import com.fenbenor.data.CommoditySync
import com.fenbenor.extension.dateFmt
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.loadImgWithRadius
import com.fenbenor.extension.toMoneyString
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The activity inflates every row layout and hosts the date picker, the permission request, the
 * gallery and the upload progress HUD.
 */
class FormBuilder(private val activity: FragmentActivity) {
    /**
     * Holds nothing beyond the row view: the recycler adapter gives each row its own view type, so
     * a holder is only ever bound to the row it was created for.
     */
    class RowViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
    }

    /**
     * Both adapters call this right after each row is bound, passing the adapter position, the
     * row's tag and whatever values holds for that tag, which may be null.
     */
    interface ItemChangeListener {
        fun onValueChanged(i: Int, key: String, value: Any?)
    }

    /**
     * Rows are created with FOCUS_BLOCK_DESCENDANTS, so an EditText inside cannot take focus until
     * this switches its direct parent to FOCUS_AFTER_DESCENDANTS on touch.
     */
    object DisableParentFocusTouchListener : View.OnTouchListener {

        /**
         * Returning false leaves the event unconsumed, so the EditText still handles the touch
         * normally after the focus mode changes.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            val parent = view.parent as ViewGroup
            parent.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            return false
        }
    }

    /**
     * Invoked by both adapters after every bind with the row's position, tag and current stored
     * value.
     */
    private var listener: ItemChangeListener? = null
    /**
     * Insertion-ordered map from row tag to current value; depending on the row it holds a String,
     * an Int, a Double, a Boolean, a Date or an uploaded image URL. Entries outlive clear().
     */
    public val values: MutableMap<String, Any> = LinkedHashMap()

    /**
     * Set by user edits. Text rows set it only when the text differs from their default, and once
     * true no row sets it back to false.
     */
    var dirty = false

    /**
     * Linear scan that returns the view of the first row whose tag matches. It gives null when no
     * row matches or the row's view has not been created yet; several display-only rows share the
     * tag "", so passing "" finds the first of them.
     */
    fun findViewByTag(tag: String): View? {
        for (row in rows) {
            if (tag == row.tag) return row.view
        }
        return null
    }

    /**
     * The index must lie within rows, or ArrayList throws; the result stays null until an adapter
     * has created that row's view.
     */
    fun getRowView(index: Int): View? {
        return rows[index].view
    }

    /**
     * Broadcasts to every row, and each row's setValue ignores other tags and value types it does
     * not handle. The text, field, decimal, sex, switch, image and date rows dereference their
     * view with !!, so for them this must run only after the adapter has created that row.
     */
    public fun setValue(tag: String, value: Any) {
        rows.forEach {
            it.setValue(tag, value)
        }
    }

    /**
     * Returning true marks every editor action from the soft keyboard as handled, so the default
     * handling of actions such as done or next does not run.
     */
    object ConsumeEditorActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            return true
        }
    }

    /**
     * Order here is display order; the index is both the adapter position and, in the recycler
     * adapter, the view type.
     */
    private val rows = ArrayList<RowItem>()

    /**
     * Drops only the row descriptions: values and dirty keep their contents, and the list changes
     * only after rebuild().
     */
    fun clear() {
        rows.clear()
    }

    // Names other screens use on the form: accessor-style dirty/values, rebuild, and row aliases.
    @JvmName("valuesMap") fun getValues() = values
    var isDirty: Boolean get() = dirty
        @JvmName("setIsDirty") set(v) { dirty = v }
    @JvmName("isDirtyNow") fun isDirty() = dirty
    @JvmName("setDirtyFlag") fun setDirty(v: Boolean) { dirty = v }
    fun updateDirty(v: Boolean) { dirty = v }
    /**
     * A no-op until a list is bound, so rebuild() before binding does nothing; each bind call
     * replaces it, so only the last bound adapter is refreshed.
     */
    private var onRebuild: () -> Unit = {}
    /** Shows the current rows in the list the form is bound to. */
    fun rebuild() = onRebuild()

    /**
     * createView inflates a fresh layout, bindView fills it and attaches listeners, and the
     * adapters store the created view in view. Rows with an empty tag store nothing in values.
     */
    interface RowItem {
        fun createView(parent: ViewGroup?): View
        fun bindView(v: View)
        var view: View?
        open fun setValue(tag: String, value: Any)
        open val tag: String
    }

    /**
     * Shared by the text, field, integer and decimal rows; each passes its own input type and an
     * onChange that decides what gets stored. The value parameter is the row's default as a
     * string.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindTextRow(
            view: View,
            tag: String,
            title: String,
            hint: String,
            value: String,
            inputType: Int,
            enabled: Boolean,
            unit: String?,
            onChange: ((String) -> Unit)
    ) {
        view.findViewById<TextView>(R.id.row_text_title).text = title
        val text = view.findViewById<EditText>(R.id.row_text_edit)
        text.hint = hint
        text.inputType = inputType
        // Tagging the EditText with the row tag lets the rows' setValue find it through
        // findViewWithTag.
        text.tag = tag

        text.setOnTouchListener(DisableParentFocusTouchListener)
        text.setOnEditorActionListener(ConsumeEditorActionListener)
        // The previous watcher is kept on the EditText under the key R.id.row_text_edit and
        // removed first, so repeated binds of the same view keep a single watcher. Because the
        // watcher is attached before the text is filled in below, the bind's own setText also runs
        // it.
        if (enabled) {
            (text.getTag(R.id.row_text_edit) as? TextWatcher)?.let { text.removeTextChangedListener(it) }
            text.addTextChangedListener(object : TextWatcher {
                // dirty only moves from false to true here, by comparing against the default.
                // Example: default "abc", stored "abd" from an earlier edit; the bind's setText
                // fires this and sets dirty even though the user did nothing on this bind.
                override fun afterTextChanged(editable: Editable?) {
                    // 校验是否已改变
                    if (!dirty) dirty = (editable?.toString() ?: "") != value
                    onChange(editable?.toString() ?: "")
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
            }.also { text.setTag(R.id.row_text_edit, it) })
        } else {
            // A disabled row gets no watcher, so the text filled in below is never stored back
            // through onChange.
            text.isEnabled = false
            view.findViewById<TextView>(R.id.row_text_title)
                    .setTextColor(getColorStateList(R.color.muted))
        }

        // INVISIBLE instead of GONE keeps the unit's space in the layout when there is no unit.
        val unitView = view.findViewById<TextView>(R.id.row_text_unit)
        if (unit != null) {
            unitView.text = unit
            unitView.visibility = View.VISIBLE
        } else {
            unitView.visibility = View.INVISIBLE
            unitView.text = ""
        }

        // Order of precedence: with no stored value, the default is stored and shown. A stored
        // String is shown as is. A stored Double is shown only when above zero and a stored Int
        // only when non-zero, so a stored 0 shows an empty field with the hint. Any other type
        // also shows empty.
        if (values[tag] == null) {
            // The default is stored as a String. For an enabled integer row with default 5, the
            // setText below fires the watcher and onChange replaces "5" with Int 5; a disabled
            // decimal row with default 12.5 keeps the String "12.5".
            values[tag] = value

            text.setText(value)
            // Puts the cursor after the last character.
            text.setSelection(value.length)
        } else if (values[tag] is String) {
            text.setText((values[tag] as String).toString())
            text.setSelection((values[tag] as String).toString().length)
        } else if (values[tag] is Double
                && (values[tag] as Double) > 0
        ) {
            text.setText((values[tag] as Double).toString())
            text.setSelection((values[tag] as Double).toString().length)
        } else if (values[tag] is Int
                && (values[tag] as Int) != 0
        ) {
            text.setText((values[tag] as Int).toString())
            text.setSelection((values[tag] as Int).toString().length)
        } else {
            text.setText("")
        }
    }

    /**
     * 打开图片选择
     */
    private fun openGallery(crop: Boolean, callBack: (String) -> Unit) {
        // Only the first selected path reaches callBack, and BillStore.loading is set once
        // callBack returns. Cancel, error and empty selections call nothing, and the camera option
        // is turned off.
        val config = GalleryConfig.Builder()
                .provider("com.dortabex.cashier.file.provider")
                .imageLoader(GlideImageLoader())
                .iHandlerCallBack(object : IHandlerCallBack {
                    override fun onCancel() {
                    }

                    override fun onSuccess(photoList: List<String>?) {
                        if (photoList != null && photoList.isNotEmpty()) {
                            callBack(photoList[0])
                            BillStore.loading = true
                        }
                    }

                    override fun onFinish() {
                    }

                    override fun onStart() {
                    }

                    override fun onError() {
                    }
                })
                .crop(crop)
                .isOpenCamera(false)
                .build()

        // The permissions are set on the shared helper instance, so they replace whatever an
        // earlier caller set there before this request.
        val permissionHelper = PermissionHelper.instance
        permissionHelper.setPermissions(
                Manifest.permission_group.CAMERA,
                Manifest.permission_group.STORAGE
        )
        // The gallery is opened from the lambda handed to requestPermission, with the config built
        // above.
        permissionHelper.requestPermission(
                activity,
                "设置图片需要同时访问您手机的相机和存储！"
        ) {
            // 开启图库功能

            GalleryPick.getInstance()
                    .setGalleryConfig(config)
                    .open(this.activity)

        }
    }

    /**
     * Plain text row. Every edit stores the raw string, including "", and a null default becomes
     * "". Returns this so calls can be chained.
     */
    fun addTextRow(
            tag: String,
            title: String,
            hint: String,
            defaultValue: String? = null,
            enabled: Boolean = true,
            unit: String? = null
    ): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_text, parent, false)

                return view
            }

            override var tag: String = tag

            override fun bindView(v: View) {
                bindTextRow(v, tag, title, hint, defaultValue ?: "", InputType.TYPE_CLASS_TEXT, enabled, unit) {
                    values[tag] = it
                }
            }

            override var view: View? = null

            // Handles Strings only. The setText also fires the bound watcher, which stores the
            // same string again and may set dirty when it differs from the default.
            override fun setValue(tag: String, value: Any) {
                if (tag == this.tag && value is String) {
                    values[tag] = value

                    view!!.findViewWithTag<EditText>(tag)
                            .setText(value)
                }
            }
        })
        return this
    }

    /**
     * Always enabled and without a unit.
     */
    fun addInputRow(tag: String, title: String, hint: String, defaultValue: String? = null) = addTextRow(tag, title, hint, defaultValue)

    /**
     * Display-only row with the tag "", so it stores nothing; the description takes the theme's
     * primary color.
     */
    fun addLinkRow(title: String, desc: String): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_link, parent, false)

                return view
            }

            override var tag: String = ""

            override fun bindView(v: View) {
                v.isClickable = false

                v.findViewById<TextView>(R.id.row_link_title).text = title
                v.findViewById<TextView>(R.id.row_link_desc).text = desc
                v.findViewById<TextView>(R.id.row_link_desc).setTextColor(getColor2(ThemeManager.primaryColor))
                val icon = v.findViewById<ImageView>(R.id.row_link_arrow_icon)
                // Zero width and height hide the arrow through its layout size rather than through
                // visibility.
                icon.layoutParams.width = 0
                icon.layoutParams.height = 0
            }

            override var view: View? = null

            override fun setValue(tag: String, value: Any) {
                if (tag == this.tag && value is String) {
                    values[tag] = value

                    view!!.findViewWithTag<EditText>(tag)
                            .setText(value)
                }
            }
        })
        return this
    }

    /**
     * Same as the text row but always enabled, with TYPE_CLASS_PHONE, which brings up the phone
     * keypad; the raw string is stored.
     */
    fun addFieldRow(tag: String, title: String, hint: String, defaultValue: String? = null, unit: String? = null): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_text, parent, false)

                return view
            }

            override var tag: String = tag

            override fun bindView(v: View) {
                bindTextRow(v, tag, title, hint, defaultValue ?: "", InputType.TYPE_CLASS_PHONE, true, unit) {
                    values[tag] = it
                }
            }

            override var view: View? = null

            override fun setValue(tag: String, value: Any) {
                if (tag == this.tag && value is String) {
                    values[tag] = value

                    view!!.findViewWithTag<EditText>(tag)
                            .setText(value)
                }
            }
        })
        return this
    }

    /**
     * Signed number keyboard. An edit that parses is stored as an Int; anything else stays a
     * String, so "" and a lone "-" are stored as text.
     */
    fun addIntegerRow(
            tag: String,
            title: String,
            hint: String,
            defaultValue: Int? = null,
            unit: String? = null
    ): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_text, parent, false)

                return view
            }

            override var tag: String = tag

            override fun bindView(v: View) {
                bindTextRow(v, tag, title, hint, defaultValue?.toString() ?: "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED, true, unit) {
                    values[tag] = it.toIntOrNull() ?: it
                }
            }

            override var view: View? = null

            // Accepts an Int or a String and uses safe calls, so before the view exists the value
            // is still stored and nothing throws.
            override fun setValue(tag: String, value: Any) {
                if (tag == this.tag && value is Int) {
                    values[tag] = value

                    view?.findViewWithTag<EditText>(tag)
                            ?.setText(value.toString())
                }
                if (tag == this.tag && value is String) {
                    values[tag] = value

                    view?.findViewWithTag<EditText>(tag)
                            ?.setText(value)
                }
            }
        })
        return this
    }

    /**
     * Decimal keyboard. enabled and unit have no defaults here, unlike the text row.
     */
    fun addDecimalRow(
            tag: String,
            title: String,
            hint: String,
            defaultValue: BigDecimal?,
            enabled: Boolean,
            unit: String?
    ): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_text, parent, false)

                return view
            }

            override var tag: String = tag

            override fun bindView(v: View) {
                bindTextRow(v, tag, title, hint, if (defaultValue != null && defaultValue != BigDecimal.ZERO) (defaultValue.toDouble().toString()) else "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, enabled, unit) {
                    // Empty or unparsable text stores 0.0, so clearing the field stores zero.
                    values[tag] = it.toDoubleOrNull() ?: 0.0
                }
            }

            override var view: View? = null

            // Handles Doubles only; zero or negative values are stored but show an empty field
            // with the hint.
            override fun setValue(tag: String, value: Any) {
                if (tag == this.tag && value is Double) {
                    values[tag] = value

                    view!!.findViewWithTag<EditText>(tag)
                            .setText(if (value > 0) value.toString() else "")
                }
            }
        })
        return this
    }

    /**
     * Stores 1 or 2, with the switch checked meaning 2.
     */
    fun addSexRow(tag: String, title: String, initial: Int): FormBuilder {
        rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_sex, parent, false)

                return view
            }

            override var tag: String = tag

            override fun bindView(v: View) {
                v.findViewById<TextView>(R.id.row_sex_title).text = title

                val sw = v.findViewById<Switch>(R.id.row_sex_switch)
                sw.tag = tag
                // The old listener is cleared before setting isChecked, so restoring the state
                // during a bind neither writes values nor sets dirty.
                sw.setOnCheckedChangeListener(null)
                // Compares the stored Any with 1. Stored 1 leaves the switch unchecked; with
                // nothing stored, initial decides instead.
                sw.isChecked = (values[tag] ?: initial) != 1

                sw.setOnCheckedChangeListener { _, b ->
                    values[tag] = if (b) 2 else 1
                    dirty = true
                }
            }

            override var view: View? = null

            // Stores the Int as given, so 0 is kept as 0 while the switch shows checked.
            override fun setValue(tag: String, value: Any) {
                if (tag == this.tag && value is Int) {
                    values[tag] = value

                    val b = value != 1
                    view!!.findViewWithTag<Switch>(tag)
                            .isChecked = b
                }
            }
        })
        // Any initial other than 1 is stored as 2; initial 0, for example, stores 2 and shows
        // checked.
        values[tag] = if (initial != 1) 2 else 1
        return this
    }


    /**
     * Reuses the row_sex layout: the switch's own text shows off and the tip view shows on.
     * callBack runs after the value is stored and dirty is set.
     */
    fun addSwitchRow(tag: String,
                     title: String,
                     on: String,
                     off: String,
                     initial: Boolean,
                     callBack: (Boolean) -> Unit): FormBuilder {
        rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_sex, parent, false)

                return view
            }

            override var tag: String = tag

            override fun bindView(v: View) {

                v.findViewById<TextView>(R.id.row_sex_title).text = title

                val sw = v.findViewById<Switch>(R.id.row_sex_switch)
                val tip = v.findViewById<TextView>(R.id.row_sex_tip)
                sw.text = off
                tip.text = on
                sw.tag = tag
                sw.setOnCheckedChangeListener(null)
                // A stored value that is not a Boolean falls back to initial.
                sw.isChecked = (values[tag] as? Boolean) ?: initial

                sw.setOnCheckedChangeListener { _, b ->
                    values[tag] = b
                    dirty = true
                    callBack(b)
                }
            }

            override var view: View? = null

            override fun setValue(tag: String, value: Any) {
                if (tag == this.tag && value is Boolean) {
                    values[tag] = value

                    view!!.findViewWithTag<Switch>(tag)
                            .isChecked = value
                }
            }
        })
        values[tag] = initial
        return this
    }

    /**
     * Image picker row. The enabled value is passed to openGallery as its crop flag, and the
     * stored value is the URL returned by the upload.
     */
    inner class ImageRow(
            private val title: String,
            private val url: String?,
            private val placeholder: Int,
            private val enabled: Boolean,
            tag: String
    ) : RowItem {
        override fun createView(parent: ViewGroup?): View {
            val view = activity.layoutInflater.inflate(R.layout.row_image, parent, false)

            return view
        }

        override var tag: String = tag

        override var view: View? = null

        override fun bindView(v: View) {
            v.findViewById<TextView>(R.id.row_image_title).text = title
            val img = v.findViewById<ImageView>(R.id.row_image_image)

            // Strings of four characters or fewer, including "", show the placeholder instead of
            // loading.
            if (url != null && url.length > 4) img.loadImgWithRadius(activity, url, 20, placeholder)
            else img.setImageResource(placeholder)

            v.setOnClickListener {
                openGallery(enabled) {
                    // decodeFile gives null for a file it cannot decode, and the click then ends
                    // without changes.
                    val img2 = BitmapFactory.decodeFile(it) ?: return@openGallery
                    // Scales to a width of 720 and keeps the aspect ratio in integer math:
                    // 1080x1920 gives 720 by 1920*720/1080 = 1280.
                    val newBitmap = com.blankj.utilcode.util.ImageUtils.scale(img2, 720, img2.height * 720 / img2.width)

                    img.setImageBitmap(newBitmap)
                    val hud = KProgressHUD(activity)
                    hud.show()

                    // The HUD is dismissed whatever the outcome. A non-empty URL is stored and
                    // sets dirty; an empty one resets the image on the main looper and leaves any
                    // earlier URL in values.
                    ImageUploader.instance.uploadImage(activity, newBitmap) { url ->
                        hud.dismiss()
                        if (url != "") {
                            values[tag] = url
                            dirty = true
                        } else Handler(Looper.getMainLooper()).post {
                            img.setImageResource(placeholder)
                        }
                    }
                }
            }
        }

        /**
         * Ignores Strings of four characters or fewer entirely: they are neither stored nor shown.
         */
        override fun setValue(tag: String, value: Any) {
            if (tag == this.tag && value is String) {
                if ((value as String).length > 4) {
                    values[tag] = value

                    val img = view!!.findViewById<ImageView>(R.id.row_image_image)

                    img.loadImgWithRadius(activity, value, 20, placeholder)
                }
            }
        }

    }

    /**
     * The tag is put into values at add time, so it exists before any bind; placeholder defaults
     * to R.mipmap.cover.
     */
    fun addImageRow(tag: String, title: String, url: String?, placeholder: Int = R.mipmap.cover, enabled: Boolean = true): FormBuilder {
        rows.add(ImageRow(title, url, placeholder, enabled, tag))
        values[tag] = url ?: ""
        return this
    }

    /**
     * Stores nothing, since its tag is "". With onClick the whole row is clickable and shows the
     * arrow.
     */
    fun addActionLinkRow(title: String, detail: String, onClick: ((View) -> Unit)?): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_link, parent, false)

                return view
            }

            override var tag: String = ""

            override fun bindView(v: View) {
                v.findViewById<TextView>(R.id.row_link_title).text = title

                val desc = v.findViewById<TextView>(R.id.row_link_desc)
                desc.text = detail
                if (onClick != null) v.setOnClickListener(onClick)
                else {
                    // Without a click handler the arrow is removed and the description gets an
                    // 18dp right margin in its place; the cast needs desc to sit in a
                    // ConstraintLayout.
                    v.findViewById<android.widget.ImageView>(R.id.row_link_arrow_icon).visibility = View.GONE

                    (desc.layoutParams as ConstraintLayout.LayoutParams).apply {
                        rightMargin = com.blankj.utilcode.util.SizeUtils.dp2px(18f)
                    }
                }
            }

            override var view: View? = null

            override fun setValue(tag: String, value: Any) {
            }
        })
        return this
    }

    /**
     * Same as addActionLinkRow, with an image resource shown in the leading icon.
     */
    fun addIconLinkRow(res: Int, title: String, detail: String, onClick: ((View) -> Unit)?): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_link, parent, false)

                return view
            }

            override var tag: String = ""

            override fun bindView(v: View) {
                v.findViewById<TextView>(R.id.row_link_title).text = title

                val icon = v.findViewById<ImageView>(R.id.row_link_icon)
                // The leading icon is made visible here, since only this row shows it.
                icon.visibility = View.VISIBLE
                icon.setImageResource(res)

                val desc = v.findViewById<TextView>(R.id.row_link_desc)
                desc.text = detail
                if (onClick != null) v.setOnClickListener(onClick)
                else {
                    v.findViewById<android.widget.ImageView>(R.id.row_link_arrow_icon).visibility = View.GONE

                    (desc.layoutParams as ConstraintLayout.LayoutParams).apply {
                        rightMargin = com.blankj.utilcode.util.SizeUtils.dp2px(18f)
                    }
                }
            }

            override var view: View? = null

            override fun setValue(tag: String, value: Any) {
            }
        })
        return this
    }

    /**
     * color is a color resource id, turned into the button's background tint.
     */
    fun addButtonRow(title: String, color: Int, onClick: () -> Unit): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_btn, parent, false)

                return view
            }

            override var tag: String = ""

            override fun bindView(v: View) {
                val btn = v.findViewById<android.widget.Button>(R.id.row_btn_btn)
                btn.backgroundTintList = getColorStateList(color)
                btn.text = title
                btn.setOnClickListener {
                    onClick()
                }
            }

            override var view: View? = null

            override fun setValue(tag: String, value: Any) {
            }
        })
        return this
    }


    /**
     * With an empty tip the row becomes a spacer with no text.
     */
    fun addTipRow(tip: String = ""): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_block, parent, false)

                return view
            }

            override var tag: String = ""

            override fun bindView(v: View) {
                v.findViewById<TextView>(R.id.row_block_tip).also {
                    if (tip != "") {
                        it.text = tip
                    } else {
                        // An empty tip turns the row into a spacer whose height comes from
                        // SizeUtils.dp2px(8f).
                        v.layoutParams?.height = com.blankj.utilcode.util.SizeUtils.dp2px(8f)
                    }
                }

            }

            override var view: View? = null

            override fun setValue(tag: String, value: Any) {
            }
        })
        return this
    }


    /**
     * Date row. currentDate belongs to this row instance and is where the picker opens.
     */
    inner class DateRow(
            private val title: String,
            private val date: Date?,
            tag: String
    ) : RowItem {
        override var view: View? = null

        override fun createView(parent: ViewGroup?): View {
            val view = activity.layoutInflater.inflate(R.layout.row_date, parent, false)

            return view
        }

        override var tag: String = tag

        /**
         * Starts at now, so a row with no date opens the picker on today.
         */
        private val currentDate: Calendar = Calendar.getInstance(Locale.CHINA)

        override fun bindView(v: View) {
            v.findViewById<TextView>(R.id.row_date_title).text = title
            val value = v.findViewById<TextView>(R.id.row_date_value)

            // A stored date wins over the date given to the constructor.
            if (values[tag] is Date) value.text = (values[tag] as Date).dateFmt()
            else if (date != null) value.text = date.dateFmt()
            else value.text = ""

            LogUtils.d("bindView set value", date?.dateFmt())
            // A stored date sets currentDate. Otherwise, when the constructor date is non-null,
            // the bind sets currentDate and the stored value to it.
            if (values[tag] is Date) {
                // A stored date takes priority; otherwise a non-null constructor date is written
                // into values on the first bind.
                currentDate.time = values[tag] as Date
            } else if (date != null) {
                currentDate.time = date
                values[tag] = date

            }

            v.setOnClickListener {
                // DatePickerDialog months are zero-based like Calendar.MONTH, so year, month and
                // day go straight into currentDate. The time of day is kept from currentDate.
                DatePickerDialog(activity, DatePickerDialog.OnDateSetListener { _, year, month, day ->
                    currentDate.set(Calendar.YEAR, year)
                    currentDate.set(Calendar.MONTH, month)
                    currentDate.set(Calendar.DAY_OF_MONTH, day)
                    value.text = currentDate.time.dateFmt()
                    // Calendar.getTime returns a new Date, so later picks do not change the Date
                    // already stored.
                    values[tag] = currentDate.time
                    dirty = true
                    LogUtils.d("DatePickerDialog set value", currentDate.time.dateFmt())
                },
                        currentDate[Calendar.YEAR], currentDate[Calendar.MONTH], currentDate[Calendar.DAY_OF_MONTH]).show()
            }
        }

        /**
         * Updates values and the label but not currentDate, so the picker still opens on the
         * previous date until the next bind reads values.
         */
        override fun setValue(tag: String, value: Any) {
            if (tag == this.tag && value is Date) {
                LogUtils.d("set set value", value.dateFmt())
                values[tag] = value

                this.view!!.findViewById<TextView>(R.id.row_date_value)
                        .text = value.dateFmt()
            }
        }
    }

    /**
     * Nothing is put into values here; the first bind stores the date when it is non-null.
     */
    fun addDateRow(tag: String, title: String, date: Date?): FormBuilder {
        this.rows.add(DateRow(title, date, tag))
        return this
    }

    /**
     * Without arguments this is the 8dp spacer from addTipRow.
     */
    fun addHeaderRow() = addTipRow()
    /**
     * Display-only header with tag "": the icon and description take the theme's primary color.
     */
    fun addHeaderRow(icon: Int, title: String, desc: String): FormBuilder {
        this.rows.add(object : RowItem {
            @SuppressLint("SetTextI18n")
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.cell_header, parent, false)

                return view
            }

            override var tag: String = ""

            override fun bindView(v: View) {
                val icon1 = v.findViewById<ImageView>(R.id.cell_header_icon)
                icon1.setImageResource(icon)
                icon1.imageTintList = (getColorStateList(ThemeManager.primaryColor))

                val title1 = v.findViewById<TextView>(R.id.cell_header_title)
                val desc1 = v.findViewById<TextView>(R.id.cell_header_desc)
                title1.text = title
                desc1.text = desc
                desc1.setTextColor(getColor2(ThemeManager.primaryColor))
                v.isClickable = false
            }

            override var view: View? = null

            override fun setValue(tag: String, value: Any) {
            }
        })
        return this
    }

    /**
     * Row for one commodity, showing its name and original price, with a remove icon and an
     * optional Double input.
     */
    inner class DcRangeRow(
            override var tag: String,
            private var onRemove: (() -> Unit),
            private var unit: String?,
            private var commodity: CommoditySync.Commodity,
            private var defaultValue: Double?,
            private var tip: String
    ) : RowItem {
        override fun createView(parent: ViewGroup?): View {
            val view = activity.layoutInflater.inflate(R.layout.row_dc_range_item, parent, false)

            return view
        }

        override var view: View? = null

        @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
        override fun bindView(v: View) {
            val icon = v.findViewById<ImageView>(R.id.row_dc_range_item_icon)
            icon.imageTintList = getColorStateList(R.color.warnColor)

            // Removing drops the tag from values and calls onRemove; this row stays in rows unless
            // onRemove changes the list.
            icon.setOnClickListener {
                values.remove(tag)
                onRemove()
            }

            val unit1 = v.findViewById<TextView>(R.id.row_dc_unit)
            unit1.text = unit
            unit1.visibility = View.VISIBLE

            v.findViewById<TextView>(R.id.row_dc_range_item_title)
                    .text = commodity.name

            val desc = v.findViewById<TextView>(R.id.row_dc_range_item_desc)

            desc.text = "原价：${commodity.unit_price.toMoneyString()}"
            desc.setTextColor(getColor2(R.color.muted))

            var text = v.findViewById<EditText>(R.id.row_dc_range_item_edit)
            val valueStr = defaultValue?.toString() ?: ""
            // A non-empty tip makes the input visible and editable; with an empty tip the input is
            // hidden and the unit text cleared.
            if (tip != "") {
                text.visibility = View.VISIBLE
                text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

                // The EditText carries the row tag so setValue can find it through
                // findViewWithTag.
                text.tag = tag
                (text.getTag(R.id.row_dc_range_item_edit) as? TextWatcher)?.let { text.removeTextChangedListener(it) }

                // The first bind stores the default, or 0.0 without one, and shows text only for a
                // default above zero.
                if (values[tag] == null) {
                    values[tag] = defaultValue ?: 0.0
                    if (defaultValue != null && defaultValue!! > 0) {
                        text.setText(valueStr)
                    } else {
                        text.setText("")
                    }
                } else {
                    // 无默认值时按 0 处理
                    if ((values[tag] as Double) > 0) {
                        // Stored values are read as Double, the only type this row and its
                        // setValue store. Stored 0.0 with default 3.5 shows "3.5" while values
                        // keeps 0.0, because the watcher below is attached after the text is set
                        // and so does not fire.
                        text.setText((values[tag].toString()))
                    } else if ((valueStr.toDoubleOrNull() ?: 0.0) > 0) {
                        text.setText(valueStr)
                    } else {
                        text.setText("")
                    }
                }

                // Every edit stores a Double, 0.0 for empty or unparsable text, and sets dirty
                // without comparing to the default.
                text.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        val v = editable?.toString()?.toDoubleOrNull() ?: 0.0
                        values[tag] = v
                        dirty = true
                        LogUtils.d(tag, values[tag])
                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                }.also { text.setTag(R.id.row_dc_range_item_edit, it) })

                // Does the same as DisableParentFocusTouchListener and also logs the field's tag.
                text.setOnTouchListener { view, _ ->

                    LogUtils.d(text.tag)
                    val parent = view.parent as ViewGroup
                    parent.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    false
                }
            } else {
                // The price goes into the hidden field, and values is left untouched.
                text.visibility = View.GONE
                v.findViewById<TextView>(R.id.row_dc_unit).text = ""
                val price = commodity.unit_price
                if (price != null && price.toDouble() > 0) text.setText(price.toMoneyString()) else text.setText("")
            }
        }

        /**
         * Handles Doubles only; zero or negative values are stored and show an empty field.
         */
        override fun setValue(tag: String, value: Any) {
            if (tag == this.tag && value is Double) {
                values[tag] = value

                LogUtils.d(value)
                this.view?.findViewWithTag<EditText>(tag)
                        ?.setText(if (value > 0) value.toString() else "")
            }
        }
    }

    /**
     * tip controls whether the row has an editable input; onRemove runs after the tag is removed
     * from values.
     */
    fun addCommodityRow(
            tag: String,
            commodity: CommoditySync.Commodity,
            tip: String,
            defaultValue: Double?,
            unit: String?,
            onRemove: (() -> Unit)
    ): FormBuilder {
        this.rows.add(DcRangeRow(tag, onRemove, unit, commodity, defaultValue, tip))
        return this
    }

    /**
     * Same arguments as addCommodityRow, in the order the tag, commodity, tip, default, unit and
     * onRemove.
     */
    fun addDcRangeRow(tag: String, commodity: CommoditySync.Commodity, tip: String, defaultValue: Double?, unit: String?, onRemove: (() -> Unit)) =
        addCommodityRow(tag, commodity, tip, defaultValue, unit, onRemove)

    /**
     * Stores the selected index into options, not the option text.
     */
    fun addPickerRow(tag: String, title: String, initial: Int, options: List<String>): FormBuilder {
        this.rows.add(object : RowItem {
            override fun createView(parent: ViewGroup?): View {
                val view = activity.layoutInflater.inflate(R.layout.row_link, parent, false)

                return view
            }

            override var tag: String = tag

            override fun bindView(v: View) {
                v.findViewById<TextView>(R.id.row_link_title).text = title

                val desc = v.findViewById<TextView>(R.id.row_link_desc)
                // The stored index, else initial, must be a valid index into options.
                desc.text = options[(values[tag] as? Int) ?: initial]
                v.isClickable = true
                v.setOnClickListener {
                    val popup = PopupMenu(v.context, v)
                    options.forEachIndexed { index, option ->
                        popup.menu.add(0, index, index, option)
                    }
                    popup.setOnMenuItemClickListener {
                        // Each menu item's id and order are its index in options, so itemId is the
                        // index to store and to show.
                        values[tag] = it.itemId
                        desc.text = options[it.itemId]
                        dirty = true
                        true
                    }
                    popup.show()
                }
            }

            override var view: View? = null

            // The value must be a valid index into options, or the lookup throws.
            override fun setValue(tag: String, value: Any) {
                if (tag == this.tag && value is Int) {
                    values[tag] = value

                    view?.findViewById<TextView>(R.id.row_link_desc)
                            ?.text = options[value]
                }
            }
        })
        // initial is stored at add time, so values holds an index before the first bind.
        values[tag] = initial
        return this
    }


    /**
     * Appends a caller-built RowItem; its tag joins the setValue broadcast like any other.
     */
    fun addRow(row: RowItem): FormBuilder {
        this.rows.add(row)
        return this
    }

    /**
     * Rows draw their own separation, so dividers are removed. The list lets its rows take focus
     * while not taking focus itself.
     */
    fun bindListView(listView: android.widget.ListView) {
        listView.dividerHeight = 0
        listView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        listView.isFocusable = false
        val adapter = createListAdapter()
        listView.adapter = adapter
        // From here rebuild() refreshes this adapter, replacing any earlier binding.
        onRebuild = { adapter.notifyDataSetChanged() }
    }

    /**
     * Uses a vertical LinearLayoutManager; rebuild() afterwards refreshes this adapter.
     */
    fun bindRecyclerView(recyclerView: RecyclerView) {
        val adapter = createRecyclerAdapter()
        val layoutManager = LinearLayoutManager(recyclerView.context)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        onRebuild = { adapter.notifyDataSetChanged() }
    }

    /**
     * The Recycler adapter keys view types by row position.
     */
    private fun createRecyclerAdapter() = object : RecyclerView.Adapter<RowViewHolder>() {
        // Using the position as the view type gives every row its own type, so a row's view is
        // never recycled into another row.
        override fun getItemViewType(position: Int): Int {
            return position
        }

        // viewType is the row index. The new view is also stored in the row, replacing any earlier
        // one, so setValue reaches the latest view.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val item = rows[viewType]
            item.view = item.createView(parent)
            (item.view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            return RowViewHolder(item.view!!)
        }

        // Each bind reapplies the row from values; listeners are reset inside bindView, so
        // rebinding does not stack them.
        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val item = rows[position]
            item.bindView(holder.itemView)
            // Rows with tag "" usually report null here, since nothing is stored under "".
            listener?.onValueChanged(position, item.tag, values[item.tag])
        }

        override fun getItemCount(): Int {
            return rows.size
        }
    }


    /**
     * The ListView adapter ignores convertView and keeps one view per row, cached in the row
     * itself.
     */
    private fun createListAdapter() = object : BaseAdapter() {

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return rows.size
        }

        // Runs each time the list asks for the row, so every call rebinds the same cached view.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = rows[position]
            // The view is created once per row and kept for as long as the row lives, even when
            // the list scrolls it away.
            item.view = item.view ?: item.createView(parent)
            (item.view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // Binding again on every getView is why the rows remove old watchers and clear switch
            // listeners before restoring state.
            item.bindView(item.view!!)
            listener?.onValueChanged(position, item.tag, values[item.tag])
            return item.view!!
        }

    }
}
