package com.dortabex.cashier.data

import com.dortabex.cashier.application.CApp

/**
 * The keys of the local rows a query selects; the data stores then read each row through the
 * table's own DAO, so a row is mapped in one place only.
 */
internal object Rows {
    fun ints(sql: String, vararg args: Any): List<Int> =
        CApp.db.query(sql, args).use { c -> List(c.count) { c.moveToNext(); c.getInt(0) } }

    fun strings(sql: String, vararg args: Any): List<String> =
        CApp.db.query(sql, args).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /** The number a count(1) query gives. */
    fun count(sql: String, vararg args: Any): Int = ints(sql, *args).firstOrNull() ?: 0
}

/** A count of one kind of a shop's records (count(sid)), as the cache screen takes it. */
class Counter(private val count: (Int) -> Int) {
    fun count(sid: Int): Int = count.invoke(sid)
}
