package com.fenbenor.extension

import androidx.room.TypeConverter
import java.math.BigDecimal
import java.util.Date

/**
 * Room type converters that store Date as epoch milliseconds and BigDecimal as Double, keeping
 * null dates null.
 */
class Converters {
    /**
     * 将Long类型转为Date。如果参数为null，返回null
     */
    @TypeConverter
    fun longToDate(value: Long?): Date? {
        return if (value == null) null else Date(value)
    }

    /**
     * 将Date转为Long。如果date为null，返回null
     */
    @TypeConverter
    fun dateToLong(date: Date?): Long? {
        return if (date != null) date.time else null
    }

    /**
     * 将Double转为BigDecimal，参数为null或转换失败时返回0
     */
    @TypeConverter
    fun doubleToBigDecimal(value: Double?): BigDecimal {
        // A null value throws and lands in the catch, as do NaN and infinities, giving ZERO;
        // valueOf uses the Double's string form, so 0.1 stays 0.1.
        return try {
            value?.let {
                BigDecimal.valueOf(it)
            } ?: throw NullPointerException()
        } catch (e: Exception) {
            BigDecimal.ZERO
        }
    }

    /**
     * 将BigDecimal转为Double
     */
    @TypeConverter
    fun bigDecimalToDouble(v: BigDecimal): Double {
        // Values beyond a Double's precision are rounded when stored.
        return v.toDouble()
    }
}
