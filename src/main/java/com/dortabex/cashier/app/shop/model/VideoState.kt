/*
 * Counts how many times each video key has been played, keeping the tallies as a JSON object in
 * preferences under "video_log".
 */
package com.dortabex.cashier.app.shop.model

import com.dortabex.cashier.application.CApp
import org.json.JSONObject

object VideoState {
    private val log:JSONObject

    init{
        log = JSONObject(CApp.preferences.getString("video_log","{}"))
    }

    fun logVideoPlayed(video:String){
        log.put(video,log.optInt(video,0)+1)
        CApp.preferences.edit().putString("video_log",log.toString()).apply()
    }
}
