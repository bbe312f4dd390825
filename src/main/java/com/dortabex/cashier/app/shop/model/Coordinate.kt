package com.dortabex.cashier.app.shop.model

import com.amap.api.maps2d.model.LatLng

object Coordinate {
    var confirm = false
    var isConfirm: Boolean
        get() = confirm
        @JvmName("markConfirm") set(value) { confirm = value }
    var location = LatLng(0.0, 0.0)
    var addr=""
    var province=""
    var city = ""
    var district = ""
    /**
     * Only text shaped like "(a,b)" is read, with a as longitude; anything else or null keeps
     * location. A non-numeric part throws NumberFormatException.
     */
    fun parseLocation(value: String?) {
        if (value == null) return
        if (value.startsWith("(") && value.endsWith(")")) {
            val strs=value.replace("(","").replace(")","").split(",")
            if(strs.size==2){
                val lng=strs[0].trim().toDouble()
                val lat=strs[1].trim().toDouble()
                location= LatLng(lat,lng)
            }
        }
    }

    fun formatLocation():String{
        return  "("+location.longitude+","+location.latitude+")";
    }

}
