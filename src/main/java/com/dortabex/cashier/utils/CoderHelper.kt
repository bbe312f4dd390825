package com.dortabex.cashier.utils

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * JSON text to and from objects (Gson), for the shop and plugin models sent with ApiClient2.
 */
object CoderHelper {
    private val gson = Gson()

    fun encode(obj: Any?): String = gson.toJson(obj)

    fun <T> decode(str: String?, cls: Class<T>): T = gson.fromJson(str, cls)

    fun <T> decode(str: String?, type: Type): T = gson.fromJson(str, type)
}
