/*
 * Lets the user view and edit the active shop's phone number, address, map location and album. A
 * working JsonShop copy is filled from ShopRepository.activeShop in onCreate, and refreshItems
 * rebuilds every row from that copy on each onResume and after each successful save. Edits come
 * from text dialogs, or from the map and album screens through onActivityResult with request codes
 * 200 and 201. Each edit changes the copy and calls saveShop, which writes the copy back locally
 * only after the server accepts it.
 */
package com.dortabex.cashier.app.shop.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.MapActivity
import com.dortabex.cashier.app.shop.model.Coordinate
import com.dortabex.cashier.app.shop.model.JsonShop
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.dortabex.cashier.utils.ApiClient2
import com.dortabex.cashier.utils.CoderHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ListBuilder
import com.dortabex.cashier.utils.PermissionHelper

class ShopEditActivity : BaseActivity() {
    private val linkAdapter = ListBuilder(this)
    /**
     * The Helper built here is not kept, so only its constructor's effect on business_types
     * counts; onCreate repeats the call after read has filled the shop.
     */
    private val shop = JsonShop().apply {
        JsonShop.Helper(this.business_types)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled return from the map or album screen leaves the shop unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when {
                // A result for 200 is applied only when Coordinate.confirm is set; otherwise the
                // shop keeps its old location.
                requestCode == 200 && Coordinate.confirm -> {
                    // The new location is read from the shared Coordinate object, not from data.
                    shop.coordinate = Coordinate.formatLocation()
                    shop.addr = Coordinate.addr
                    shop.province = Coordinate.province
                    shop.city = Coordinate.city
                    shop.district = Coordinate.district
                    saveShop()
                }
                requestCode == 201 -> data?.let {
                    // The album comes back as an encoded string and is stored as-is, then decoded
                    // only to take the first bar image as the icon. If decoding throws, or the bar
                    // list is empty so that first() throws, the message is toasted and the old
                    // icon is kept, but the album is still saved.
                    if (it.hasExtra("album")) {
                        val albumX = it.getStringExtra("album")
                        shop.album = albumX
                        try {
                            val album = CoderHelper.decode(shop.album, JsonShop.JsonAlbum::class.java)
                            shop.icon = album.bar.list.first()
                        } catch (e: Exception) {
                            ToastUtils.showShort(e.message)
                            e.printStackTrace()
                        }

                        saveShop()
                    }
                    Unit
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "门店设置"
        intent.putExtra("title", title.toString())
        val activeShop = ShopRepository.activeShop!!
        // read copies the active shop into the working copy; this must happen before onResume
        // calls refreshItems, which renders from shop.
        shop.read(activeShop)
        JsonShop.Helper(shop.business_types)
        linkAdapter.attachTo(findViewById<RecyclerView>(R.id.recycler))
    }

    override fun onResume() {
        super.onResume()
        // onActivityResult runs before onResume, so returning from the map or album screen
        // rebuilds the rows at once, before the save finishes.
        refreshItems()
    }

    private fun refreshItems() {
        linkAdapter.clear()

        linkAdapter.addLinkHigher(Link<Any>("", title = "ID", detail = shop.sid.toString()))
        linkAdapter.addLinkHigher(Link<Any>("", title = "店名", detail = shop.shop_name))
        linkAdapter.addLinkHigher(Link<Any>("", title = "经营范围", detail = shop.getBusinessTypeText()))
        // A new number is accepted only when it has more than five characters: "12345" is rejected
        // with a toast, while "123456" is saved.
        linkAdapter.addLinkHigher(Link<Any>("", title = "预约电话", detail = if (shop.tel.isEmpty()) "点击设置" else shop.tel, action = {
            DialogUtils.showTextInputDialog(this, "输入新的预约电话", "", shop.tel, "", completion = {
                if (it.length > 5) {
                    shop.tel = it
                    saveShop()
                } else {
                    ToastUtils.showShort("无效号码")
                }
            })
        }))
        linkAdapter.addSection("门店位置")
        // A coordinate longer than ten characters counts as a set location and shows the
        // coordinate, region and editable address rows; otherwise a single row offers picking a
        // location on the map. The region row joins province and city with no separator and leaves
        // out district.
        if (shop.coordinate.length > 10) {
            linkAdapter.addLinkHigher(Link<Any>("", title = "门店坐标", detail = shop.coordinate))
            linkAdapter.addLinkHigher(Link<Any>("", title = "地区", detail = shop.province + shop.city))
            // The same more-than-five-characters rule applies to address edits.
            linkAdapter.addLinkHigher(Link<Any>("", title = "地址", detail = if (shop.addr != "") shop.addr else "点击设置", action = {
                DialogUtils.showTextInputDialog(this, "输入新的地址", "", shop.addr, "", completion = {
                    if (it.length > 5) {
                        shop.addr = it
                        saveShop()
                    } else {
                        ToastUtils.showShort("地址过短")
                    }
                })
            }))
        } else {
            linkAdapter.addLinkHigher(Link<Any>("", title = "门店坐标", detail = "点击指定", action = {
                PermissionHelper.apply {
                    // The permission list is set on PermissionHelper before requestPermission,
                    // whose lambda opens the map with request code 200, the code onActivityResult
                    // checks.
                    this.setPermissions(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE
                    )
                    requestPermission(this@ShopEditActivity, "给予管店宝位置权限，能更方便地使用地图选址！") {
                        startActivityForResult(Intent(this@ShopEditActivity, MapActivity::class.java), 200,
                                ActivityOptionsCompat.makeSceneTransitionAnimation(this@ShopEditActivity).toBundle())
                    }

                }

            }))
        }
        linkAdapter.addSection(" ")

        // The album label reads the active shop rather than the working copy, so it reflects the
        // last saved album until a save succeeds.
        val activeShop = ShopRepository.activeShop!!
        linkAdapter.addLinkHigher(Link<Any>("", title = "画册",
                detail = if (activeShop.toAlbum().hasAllTipImages()) "点击管理" else "点击添加",
                action = {
                    startActivityForResult(Intent(this@ShopEditActivity, ShopAlbumActivity::class.java)
                            .putExtra("album", shop.album), 201,
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this@ShopEditActivity).toBundle())
                }
        ))
        linkAdapter.addSection("如需变更店名、经营范围、位置坐标，请在微信上联系【管店宝】官方客服")
        findViewById<RecyclerView>(R.id.recycler).adapter?.notifyDataSetChanged()
    }

    private fun saveShop() {
        val hud = KProgressHUD(this)
        hud.show()
        // A progress HUD shows while the encoded working copy is sent with PUT to "shop". On a
        // nonzero code only info is toasted, and the edit remains in the working copy alone.
        ApiClient2("shop").put(CoderHelper.encode(shop)) { code, info, _ ->
            hud.dismiss()
            // The local user and database take shop only once the server has accepted it.
            if (code == 0) {
                // write pushes the working copy into the active shop, which is then stored in the
                // database before the rows are rebuilt.
                shop.write(ShopRepository.activeShop!!)
                CApp.database.shopDao().updateShop(ShopRepository.activeShop!!)
                refreshItems()
            } else
                ToastUtils.showShort(info)
        }
    }
}
