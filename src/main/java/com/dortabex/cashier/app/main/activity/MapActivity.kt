/*
 * Lets the user pick a place by panning a map under a pin icon, then turns that point into an
 * address. The MapView's pivot point is converted to a LatLng and sent over OkHttp to a reverse
 * geocoder. The JSON reply is parsed into the shared Coordinate object. Coordinate.confirm is
 * cleared on create and set only after a full parse. The activity forwards its lifecycle calls to
 * the MapView.
 */
package com.dortabex.cashier.app.main.activity

import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import app.ui.ids.ViewIds
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.MyLocationStyle
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Coordinate
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class MapActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        setTitle("选择位置")
        // Cleared first, so a pick left from an earlier visit cannot look confirmed if this visit
        // is cancelled.
        Coordinate.confirm = false
        // The "cashier.server" setting keeps the map SDK off AMap's own hosts (tiles, key check)
        System.getProperty("cashier.server")?.let { MapsInitializer.setNetworkEnable(false) }
        // Load map
        val mapView = findViewById<MapView>(ViewIds.map_map)
        // MapView must get onCreate with the saved state before setupMap uses its map. The pause,
        // resume, save and destroy overrides below forward the same way.
        mapView.onCreate(savedInstanceState)
        this.setupMap()
    }

    private fun setupMap() {
        findViewById<ImageView>(ViewIds.map_icon).setImageResource(R.mipmap.et_location)
        findViewById<ImageView>(ViewIds.map_icon).imageTintList =
            com.fenbenor.extension.getColorStateList(ThemeManager.primaryColor)

        val map = findViewById<MapView>(ViewIds.map_map).map

        // Make my location style
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.myLocationType(1)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.defaultMarker(240.0f))
        myLocationStyle.showMyLocation(true)

        // Set my location style
        map.setMyLocationStyle(myLocationStyle)
        map.isMyLocationEnabled = true

        val settings = map.getUiSettings()
        settings.setMyLocationButtonEnabled(true)
        map.uiSettings.setZoomControlsEnabled(true)

        map.setOnMapLoadedListener(MapLoadedZoomListener(map))

        map.setOnCameraChangeListener(cameraListener)
    }

    /**
     * Dims the pin to 0.5 while the camera moves and restores full opacity when it stops. isMoving
     * makes the dimming run once per move instead of on every change callback.
     */
    private val cameraListener = object : AMap.OnCameraChangeListener {
        private var isMoving = false
        override fun onCameraChangeFinish(position: CameraPosition?) {
            isMoving = false
            findViewById<ImageView>(ViewIds.map_icon).alpha = 1.0f
        }

        override fun onCameraChange(position: CameraPosition?) {
            if (!isMoving) {
                isMoving = true
                findViewById<ImageView>(ViewIds.map_icon).alpha = 0.5f
            }
        }
    }

    override fun onBackPressed() {
        // Back always reports RESULT_OK, whether or not an address was found. Callers must check
        // Coordinate.confirm to tell a confirmed address from a cancel.
        this.setResult(RESULT_OK)
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the MapView lifecycle begun by mapView.onCreate, so the map releases its resources.
        findViewById<MapView>(ViewIds.map_map).onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds 确定 with item id 1, the id that onOptionsItemSelected matches to start the address
        // lookup.
        menu?.add(0, 1, 1, "确定")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            1 -> {
                this.requestAddress()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(ViewIds.map_map).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(ViewIds.map_map).onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(ViewIds.map_map).onSaveInstanceState(outState)
    }

    private fun requestAddress() {
        // pivotX and pivotY default to the view's center, so this reads the LatLng under the map's
        // middle. For example, a 1080x1920 map gives Point(540, 960).
        Coordinate.location = findViewById<MapView>(ViewIds.map_map).map.projection.fromScreenLocation(
            Point(
                findViewById<MapView>(ViewIds.map_map).pivotX.toInt(),
                findViewById<MapView>(ViewIds.map_map).pivotY.toInt()
            )
        )
        // The "cashier.server" setting points the geocoder at that server (under /map)
        val urlBuilder = System.getProperty("cashier.server")?.let { HttpUrl.get("$it/map/").newBuilder() }
            ?: HttpUrl.Builder().scheme("https").host("apis.map.qq.com")
        urlBuilder.addPathSegments("ws/geocoder/v1/")
        // Latitude comes first, then longitude, for example location=31.23,121.47.
        urlBuilder.addQueryParameter("location", "${Coordinate.location.latitude},${Coordinate.location.longitude}")
        urlBuilder.addQueryParameter("get_poi", "0")
        urlBuilder.addQueryParameter("key", "YOUR_MAP_API_KEY")
        urlBuilder.addQueryParameter("output", "json")
        val requestBuilder = Request.Builder()
        requestBuilder.get()
        requestBuilder.url(urlBuilder.build())
        requestBuilder.addHeader(
            "User-Agent",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 11_2_6 like Mac OS X) AppleWebKit/604.5.6 (KHTML, like Gecko) Mobile/15D100 MicroMessenger/6.6.3 NetType/WIFI Language/zh_CN"
        )
        requestBuilder.addHeader("Referer", "https://cashier.example/")
        val progressHud = KProgressHUD.create(this)
        progressHud.show()
        OkHttpClient().newCall(requestBuilder.build()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's worker thread, and only the string goes to the main
                // thread, where views may be touched. The status code is not checked, so an error
                // body simply fails to parse.
                val json = response.body()?.string()
                Handler(Looper.getMainLooper()).post {
                    progressHud.dismiss()
                    this@MapActivity.parseGeocodeJson(json)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post {
                    progressHud.dismiss()
                    DialogUtils.showAlert(this@MapActivity, "解析地址失败")
                }
            }
        })
    }

    private fun parseGeocodeJson(json: String?) {
        try {
            // A null or malformed body, or a reply missing result, address_component or any of the
            // four strings, throws into the alert below. Fields written before the throw stay in
            // Coordinate while confirm remains false.
            val obj = JSONObject(json)
            val result = obj.getJSONObject("result")
            val addrComponent = result.getJSONObject("address_component")
            Coordinate.addr = result.getString("address")
            Coordinate.city = addrComponent.getString("city")
            Coordinate.province = addrComponent.getString("province")
            Coordinate.district = addrComponent.getString("district")
            // Set only after all four values are read, so a true confirm means a complete address.
            Coordinate.confirm = true
            // Removes every occurrence of province, city and district, leaving the street part.
            // For example, PCDX with province P, city C and district D becomes X. Where the city
            // equals the province, the second replace finds nothing left.
            Coordinate.addr = Coordinate.addr.replace(Coordinate.province, "")
            Coordinate.addr = Coordinate.addr.replace(Coordinate.city, "")
            Coordinate.addr = Coordinate.addr.replace(Coordinate.district, "")
            // Leaving through onBackPressed returns RESULT_OK, now with confirm true.
            this.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
            DialogUtils.showAlert(this, "解析地失败")
        }

    }
}
