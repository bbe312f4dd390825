package com.dortabex.cashier.app.mall

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import cashier.server.Server
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.views
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Adds rows the app can't make (a customer's voucher, WeChat Pay's split of a mall sale ...) to the
 * stand-in's data, for the current shop: "SID" in json (tables of rows by id) becomes its sid. The
 * stand-in is stopped, its data file extended and a new one started on the same port.
 */
fun Server.withRows(json: String): Server {
    val port = java.net.URI(System.getProperty("cashier.server")).port
    stop()
    val file = Server::class.java.getDeclaredField("file").apply { isAccessible = true }.get(this) as File
    val data = JsonParser.parseString(file.readText()).asJsonObject
    val sid = ShopRepository.activeShop!!.sid
    JsonParser.parseString(json.replace("\"SID\"", "$sid")).asJsonObject.entrySet().forEach { (table, rows) ->
        if (!data.has(table)) data.add(table, JsonObject())
        rows.asJsonObject.entrySet().forEach { (id, row) -> data.getAsJsonObject(table).add(id, row) }
    }
    file.writeText(data.toString())
    return Server(file).also { it.start(port) }
}

/** The texts of the rows a recycler shows, each row's texts joined by "|". */
fun rowTexts(rv: RecyclerView): List<String> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 20000)
    return (0 until rv.childCount).map { rv.getChildAt(it).texts().joinToString("|") }
}

fun recycler(activity: Activity): RecyclerView = activity.window.decorView.views().filterIsInstance<RecyclerView>().first()

