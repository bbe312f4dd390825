/*
 * Registers a new shop or edits an existing one through a FormBuilder form shown in the activity's
 * recycler. onCreate reads an optional "shop" extra, seeds the shared Coordinate object, the
 * business-type helper and the album from it, then builds the form. The map (request 200) and
 * album editor (request 201) report back through onActivityResult, which updates the form or album
 * row and marks the form dirty. submit merges form values with Coordinate, helper and album into
 * JSON, validates it, and posts or puts it; on success saveShop stores the shop locally, makes it
 * active, broadcasts it and leaves the screen.
 */
package com.dortabex.cashier.app.shop.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.MapActivity
import com.dortabex.cashier.app.shop.model.Coordinate
import com.dortabex.cashier.app.shop.model.ShopAlbum
import com.dortabex.cashier.app.shop.model.ShopBusinessType
import com.dortabex.cashier.app.shop.model.ShopRole
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.loadImgWithRadius
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.BroadcastHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.PermissionHelper
import java.util.Date
import kotlinx.android.synthetic.main.activity_recycler.*
import org.json.JSONObject

class ShopSettingActivity : BaseActivity() {
    /**
     * Null when no "shop" extra was passed, and that null is what makes this screen a
     * registration; submit then creates a fresh Shop.
     */
    private var shop: ShopRepository.Shop? = null
    private var settingForm: FormBuilder? = null
    /**
     * Set once in onCreate; it picks the title, POST versus PUT in submit, and the insert versus
     * update branch in saveShop.
     */
    private var isNewShop = false
    /**
     * Replaced in onCreate; "[1]" is the default used when the shop has no business types. Its
     * count must stay between 1 and 3.
     */
    private var helper = ShopBusinessType.Helper("[1]")
    /**
     * Passed to ShopAlbumActivity and back as the string extra "album", and sent with submit in
     * that string form.
     */
    private var album = ShopAlbum("")

    /**
     * Keeps its inflated view so onActivityResult can refresh the thumbnails through setValue
     * without rebuilding the form.
     */
    private val albumRowItem = object : FormBuilder.RowItem {
        override var view: View? = null

        override val tag = ""

        // The tag is ignored; nothing happens unless the value is a ShopAlbum and the view has
        // already been created.
        override fun setValue(tag: String, value: Any) {
            val v = view
            if (value is ShopAlbum && v != null) {
                bindAlbum(v, value)
            }
        }

        // Needs a non-null parent, since the !! throws otherwise; the view is stored for later
        // setValue calls.
        override fun createView(viewGroup: ViewGroup?): View {

            this.view =
                    LayoutInflater.from(viewGroup!!.context).inflate(R.layout.row_album, viewGroup, false)
            return view!!
        }

        override fun bindView(view: View) {
            val row = view.findViewById<TextView>(R.id.row_album_title)
            row.text = "画册"
            bindAlbum(view, album)

            view.setOnClickListener {
                LogUtils.d(album.toString())
                // Request code 201 is what onActivityResult matches to take the edited album back.
                startActivityForResult(Intent(this@ShopSettingActivity, ShopAlbumActivity::class.java).putExtra("album", album.toString()), 201)
            }
        }

        // Fills four image slots from tipImages by index and hides each slot that has no image.
        // With two images, i1 and i2 are shown and i3 and i4 are GONE. The "管理" hint appears only
        // when the list is empty.
        fun bindAlbum(view: View, album: ShopAlbum) {
            val warn = view.findViewById<TextView>(R.id.row_album_warn)

            val list = album.tipImages
            LogUtils.d(album.toString(), list)
            val i1 = view.findViewById<ImageView>(R.id.row_album_image_1)
            val i2 = view.findViewById<ImageView>(R.id.row_album_image_2)
            val i3 = view.findViewById<ImageView>(R.id.row_album_image_3)
            val i4 = view.findViewById<ImageView>(R.id.row_album_image_4)
            warn.text = if (list.isNotEmpty()) "" else "管理"
            i1.visibility = list.getOrNull(0)?.let {
                i1.loadImgWithRadius(this@ShopSettingActivity, it, 10, 0)
                View.VISIBLE
            } ?: View.GONE

            i2.visibility = list.getOrNull(1)?.let {
                i2.loadImgWithRadius(this@ShopSettingActivity, it, 10, 0)
                View.VISIBLE
            } ?: View.GONE

            i3.visibility = list.getOrNull(2)?.let {
                i3.loadImgWithRadius(this@ShopSettingActivity, it, 10, 0)
                View.VISIBLE
            } ?: View.GONE

            i4.visibility = list.getOrNull(3)?.let {
                i4.loadImgWithRadius(this@ShopSettingActivity, it, 10, 0)
                View.VISIBLE
            } ?: View.GONE
        }
    }


    //处理页面回传
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            // The map writes into the shared Coordinate object, so address and area are read from
            // it, and only when confirm is set. The area is province, city and district joined
            // with no separator.
            if (requestCode == 200 && Coordinate.confirm) {
                settingForm?.setValue("addr",Coordinate.addr)
                settingForm?.setValue("area",Coordinate.province + Coordinate.city + Coordinate.district)
            } else if (requestCode == 201 && data != null && data.hasExtra("album")) {
                data.getStringExtra("album").let {
                    album = ShopAlbum(it)
                    albumRowItem.setValue("", album)
                    settingForm?.dirty = true
                }
            }
        }
    }

    //处理后退事件
    override fun onBackPressed() {
        // A dirty form asks before leaving; dirty is cleared only after a successful save.
        if (this.settingForm?.dirty == true) {
            showUnsavedDialog() { super.onBackPressed() }
        } else super.onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)

        // The as? cast means a missing or mistyped extra gives null, which means a new shop.
        this.shop = intent.getSerializableExtra("shop") as? ShopRepository.Shop

        isNewShop = shop == null
        this.title = if (isNewShop) "注册门店" else "门店设置"
        intent.putExtra("title", this.title.toString())
        Coordinate.parseLocation(shop?.coordinate)
        // Coordinate is shared, so its province, city, district and address are overwritten from
        // this shop, or set to empty strings for a new shop.
        Coordinate.province = shop?.province ?: ""
        Coordinate.city = shop?.city ?: ""
        Coordinate.district = shop?.district ?: ""
        Coordinate.addr = shop?.addr ?: ""

        helper = ShopBusinessType.Helper(shop?.businessTypes ?: "[1]")
        album = ShopAlbum(shop?.albumJson ?: "")
        initForm()
    }

    private fun openMap() {
        val intent = Intent(this, MapActivity::class.java)
        startActivityForResult(intent, 200)
    }

    private fun requestLocationPermission() {
        //申请地图权限
        PermissionHelper.setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        PermissionHelper.requestPermission(this, "给予管店宝位置权限，能更方便地使用地图选址！") {
            openMap()
        }
    }

    private fun submit() {
        // Form values form the base JSON; their keys are the row tags given in initForm.
        val json = JSONObject(settingForm?.values)
        if (isNewShop) {
            shop = ShopRepository.Shop()
        } else shop.run {
            json.put("sid", this?.sid)
        }
        json.put("coordinate", Coordinate.formatLocation())
        json.put("province", Coordinate.province)
        json.put("city", Coordinate.city)
        json.put("district", Coordinate.district)
        json.put("business_types", helper.toJsonArray())
        json.put("album", album.toString())

        // Checks run in this order, and the first failure shows a toast and returns before any
        // request. optString gives "" for a missing key, so "12" or an empty phone number is
        // rejected.
        if (json.optString("tel").length < 3) {
            ToastUtils.showShort("请填写顾客预约电话")
            return
        }
        if (json.optString("shop_name").length < 3) {
            ToastUtils.showShort("店名过短")
            return
        }
        // The location counts as unset when it formats as "(0.0,0.0)".
        if (Coordinate.formatLocation() == "(0.0,0.0)") {
            ToastUtils.showShort("门店位置未指定")
            return
        }
        // Same 1 to 3 bound that the business-type dialog enforces.
        if (helper.count < 1) {
            ToastUtils.showShort("至少选择一个业务类型")
            return
        }
        if (helper.count > 3) {
            ToastUtils.showShort("业务类型过多！")
            return
        }
        // The HUD is dismissed first thing in both callbacks, on success or error.
        val hud = KProgressHUD(this)
        hud.show()
        if (isNewShop) {
            ApiClient.post("shop", json) { code, info, data ->
                hud.dismiss()
                // dirty is cleared before saveShop because saveShop ends by calling onBackPressed,
                // which would otherwise show the unsaved-changes dialog.
                if (code == 0) {
                    settingForm?.dirty = false
                    // If data is not a JSON object, nothing is saved locally and no success dialog
                    // appears.
                    val resData = data as? JSONObject
                    if (resData != null) saveShop(resData)
                } else {
                    DialogUtils.showAlert(this, info)
                }
            }
        } else ApiClient.put("shop", json) { code, info, data ->
            hud.dismiss()
            if (code == 0) {
                settingForm?.dirty = false
                val resData = data as? JSONObject
                if (resData != null) saveShop(resData)
            } else {
                DialogUtils.showAlert(this, info)
            }
        }
    }

    /**
     * Row tags here are the keys that submit and saveShop read from settingForm.values.
     */
    private fun initForm() {
        //configuration
        val form = FormBuilder(this@ShopSettingActivity).also {
            it.addTextRow("shop_name", "店名", "填写店名", shop?.shopName)
            it.addImageRow("icon", "门店LOGO", shop?.icon)
            it.addFieldRow("tel", "预约电话", "填写预约电话号码", shop?.tel)
            it.addTipRow()
            // The dialog rewrites this row's description directly after a valid choice.
            it.addActionLinkRow("业务范围", helper.toString()) {
                showBusinessTypeDialog(it)
            }
            it.addTipRow()
            it.addActionLinkRow("门店位置", "查看或修改") {
                requestLocationPermission()
            }
            it.addTextRow("area", "地区", "", (shop?.province ?: "") + (shop?.city ?: "") + (shop?.district
                    ?: ""), false)
            it.addTextRow("addr", "地址", "填写地址", shop?.addr ?: "")

            it.addTipRow()
            it.addRow(albumRowItem)
            it.addTipRow()
            it.addButtonRow("保存", R.color.okColor) {
                submit()
            }
        }

        settingForm = form

        Coordinate.parseLocation(shop?.coordinate)
        // recycler comes from activity_recycler, so setContentView must run before this.
        settingForm?.bindRecyclerView(recycler)
    }


    /**
     * Checkbox changes modify helper at once. The previousTypes snapshot lets the OK button
     * restore the old choice when the count falls outside 1 to 3.
     */
    private fun showBusinessTypeDialog(row: View) {
        val builder = AlertDialog.Builder(this)
        val previousTypes = helper.toJsonArray().toString()
        builder.setMultiChoiceItems(helper.getLabels(), helper.selectedFlags) { _, i, b ->
            helper.setSelected(i, b)
        }
        builder.setPositiveButton("确定") { _, _ ->
            if (helper.count < 1) {
                helper = ShopBusinessType.Helper(previousTypes)
                ToastUtils.showShort("至少要有1种类型！")
            } else if (helper.count > 3) {
                helper = ShopBusinessType.Helper(previousTypes)
                ToastUtils.showShort("类型不能多于3种！")
            } else {
                row.findViewById<TextView>(R.id.row_link_desc).text = helper.toString()
                settingForm?.dirty = true
            }
        }

        val dialog = builder.show()
        // getButton returns the button only once the dialog is shown, so the tint is applied after
        // show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))

    }


    private fun saveShop(json: JSONObject) {
        // The as String casts require each of these form values to be a String, and throw
        // otherwise.
        val values = settingForm!!.values
        shop?.icon = values["icon"] as String
        shop?.shopName = values["shop_name"] as String
        shop?.tel = values["tel"] as String
        shop?.addr = values["addr"] as String
        shop?.coordinate = Coordinate.formatLocation()
        shop?.province = Coordinate.province
        shop?.city = Coordinate.city
        shop?.district = Coordinate.district
        shop?.businessTypes = helper.toJsonArray().toString()
        shop?.albumJson = album.toString()

        // For a new shop, sid and uid come from the server response (optInt gives 0 if missing).
        // The shop is saved as Boss-role with the current time as expiration, and a local user row
        // is written for this device.
        if (isNewShop) {
            shop?.sid = json.optInt("sid")
            shop?.deviceId = AccountPrefs.deviceId
            shop?.expiration = Date()
            shop?.role = ShopRole.Boss.raw

            CApp.database.shopDao().insertShop(shop!!)

            val me = UserSync.User()
            me.uid = json.optInt("uid")
            me.sid = json.optInt("sid")
            me.role = ShopRole.Boss.raw
            me.deviceId = AccountPrefs.deviceId
            me.phoneNumber = AccountPrefs.devicePhoneNumber
            CApp.database.userDao().updateUser(me) // the DAO's updateUser inserts a new row

        } else {
            CApp.database.shopDao().updateShop(shop!!)
        }
        // Makes the saved shop active in memory and in the repository, and sets the isNeedSync
        // preference flag.
        ShopRepository.UserManager.activeShop = shop
        ShopRepository.setActiveSid(shop!!.sid)
        CApp.preferences.edit()
                .putBoolean("isNeedSync", true)
                .apply()

        val bundle = Bundle()
        bundle.putSerializable("shop", shop!!)

        // Broadcasts the saved shop, then shows the success dialog; its onBackPressed leaves
        // directly because dirty is already false.
        BroadcastHelper.sendBroadcast2(BroadcastHelper.BroadcastActions.shopSwapAction, bundle)
        DialogUtils.showSuccessThen(this) { onBackPressed() }
    }
}
