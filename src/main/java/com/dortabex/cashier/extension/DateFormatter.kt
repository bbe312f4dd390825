package com.dortabex.cashier.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date texts of the report screens: the request parameter form and the texts shown to the user.
 */
object DateFormatter {
    /** 2019-07-04, the form the server reads for a day. */
    fun toParam(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)

    /** 2019年07月04日 */
    fun toDayText(date: Date): String = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(date)

    /** 14:05 */
    fun toTimeText(date: Date): String = SimpleDateFormat("HH:mm", Locale.CHINA).format(date)

    /** Unix time in seconds, as the server's start/end parameters take it. */
    fun toUnixTime(date: Date): Long = date.time / 1000

    /** 2019-07-04 14:05, or date in the given pattern. */
    fun format(date: Date, pattern: String = "yyyy-MM-dd HH:mm"): String = SimpleDateFormat(pattern, Locale.CHINA).format(date)
}

/** 2019-07-04 14:05 */
fun formatTime(date: Date): String = DateFormatter.format(date)

/** 2019-07-04 14:05 */
fun Date.toDateString(): String = DateFormatter.format(this)

/** This date in the given pattern. */
fun Date.format(pattern: String): String = DateFormatter.format(this, pattern)
