package com.fenbenor.extension

import java.math.BigDecimal
import java.util.Date

/**
 * Type converters the DAO implementations instantiate: Date <-> epoch milliseconds and
 * BigDecimal <-> Double, under the four naming sets the DAO files use. null stays null.
 */
class ConversionsKt {
    fun dateToLong(date: Date?): Long? = date?.time

    fun longToDate(value: Long?): Date? = value?.let { Date(it) }

    fun bigDecimalToDouble(value: BigDecimal?): Double? = value?.toDouble()

    // Through the double's string so 12.5 stays 12.5 instead of its binary expansion.
    fun doubleToBigDecimal(value: Double?): BigDecimal? = value?.let { BigDecimal(it.toString()) }

    fun dateToTimestamp(date: Date?): Long? = dateToLong(date)

    fun timestampToDate(value: Long?): Date? = longToDate(value)

    fun fromTimestamp(value: Long?): Date? = longToDate(value)

    fun toDouble(value: BigDecimal?): Double? = bigDecimalToDouble(value)

    fun fromDouble(value: Double?): BigDecimal? = doubleToBigDecimal(value)

    fun fromBigDecimal(value: BigDecimal?): Double? = bigDecimalToDouble(value)

    fun toBigDecimal(value: Double?): BigDecimal? = doubleToBigDecimal(value)

    fun fromDate(date: Date?): Long? = dateToLong(date)

    fun toDate(value: Long?): Date? = longToDate(value)
}
