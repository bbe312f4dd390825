package com.fenbenor.extension

import android.annotation.SuppressLint
import com.google.gson.internal.bind.util.ISO8601Utils
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 格式化日期 格式为2019年07月04日
 */
@SuppressLint("SimpleDateFormat")
fun Date.dateFmt(): String {
    return SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(this)
}

/**
 * 格式化日期 ISO8601扩展格式
 */
@SuppressLint("SimpleDateFormat")
fun Date.fmt(): String {
    // 'Z' is literal text, so the time itself is written in UTC.
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(this)
}

/**
 * 格式化日期 标准ISO8601格式
 */
fun Date.toISOString(): String {
    // ISO8601Utils writes the time in UTC.
    return ISO8601Utils.format(this)
}

/**
 * 转换为Unix时间戳（秒），并提前1000秒
 */
fun Date.ts(): String {
    val formatter = NumberFormat.getInstance()
    formatter.isGroupingUsed = false
    // Seconds minus 1000, with no grouping: 1700000000123 ms gives 1699999000.123.
    return formatter.format(this.time / 1e3 - 1e3)
}

/**
 * 格式化日期
 */
@SuppressLint("SimpleDateFormat")
fun Date.fmt(partition: String): String {
    return SimpleDateFormat(partition, Locale.CHINA).format(this)
}

// Names the rest of the tree uses for the formats above.
fun Date.formatDate(pattern: String): String = fmt(pattern)

@JvmName("formatDateOf")
fun formatDate(date: Date, pattern: String): String = date.fmt(pattern)

fun Date.format(pattern: String): String = fmt(pattern)

fun Date.formatIsoMillis(): String = fmt()

fun Date.iso8601(): String = toISOString()

fun Date.toDateText(): String = dateFmt()

/**
 * The sync cursor sent as "at": ts(), seconds minus 1000.
 */
fun Date.toTimestamp(): String = ts()

@JvmName("toTimestampOf")
fun toTimestamp(date: Date): String = date.ts()
