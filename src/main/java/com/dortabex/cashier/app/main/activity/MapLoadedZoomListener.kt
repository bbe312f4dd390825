/*
 * Once the map finishes loading, animates the given map's camera to zoom level 16.5.
 */
package com.dortabex.cashier.app.main.activity

import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory

internal class MapLoadedZoomListener(private val map: AMap) : AMap.OnMapLoadedListener {

    override fun onMapLoaded() {
        this.map.animateCamera(CameraUpdateFactory.zoomTo(16.5f))
    }
}
