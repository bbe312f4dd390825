/*
 * Walks a JSONArray by index, passing each raw element from get to the block; the forEachJson
 * names forward to the same loops.
 */
package com.fenbenor.extension

import org.json.JSONArray

/**
 * 遍历JSONArray
 */
inline fun JSONArray.forEach(doIt: (obj: Any) -> Unit) {
    for (i in 0 until this.length()) {
        // JSON null entries arrive as JSONObject.NULL, not Kotlin null.
        doIt(this.get(i))
    }
}

/**
 * 遍历JSONArray
 */
inline fun JSONArray.forEachIndexed(doIt: (index: Int, obj: Any) -> Unit) {
    for (i in 0 until this.length()) {
        doIt(i, this.get(i))
    }
}

inline fun JSONArray.forEachJson(doIt: (obj: Any) -> Unit) = forEach(doIt)

inline fun JSONArray.forEachJsonIndexed(doIt: (index: Int, obj: Any) -> Unit) = forEachIndexed(doIt)

/**
 * Both this and JSONArray.forEachJson would compile to a static forEachJson(JSONArray, Function1),
 * hence the JVM name.
 */
@JvmName("forEachJsonOf")
fun forEachJson(array: JSONArray, doIt: (obj: Any) -> Unit) = array.forEach(doIt)
