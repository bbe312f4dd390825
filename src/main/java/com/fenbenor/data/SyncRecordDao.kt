package com.fenbenor.data

import java.util.Date

/**
 * In-app messages, stored in the Msg table (SyncRecordDaoImpl). The Date arguments are compared
 * with each record's updatedAt (the message's expiry): "since" means not yet expired then.
 */
abstract class SyncRecordDao {

    /**
     * Counts the records not yet synced (read) whose updatedAt is after the given time.
     */
    abstract fun countUpdatedSince(updatedAt: Date): Int


    /**
     * The return type allows null, so callers handle both null and an empty list.
     */
    abstract fun findUpdatedSince(updatedAt: Date): List<SyncRecord>?

    abstract fun findByTypeSince(type: String, updatedAt: Date): List<SyncRecord>?

    abstract fun save(tsync: SyncRecord)

    abstract fun update(tsync: SyncRecord)

    /**
     * 删除
     */
    abstract fun delete(tsync: SyncRecord)

    /**
     * 最后一条更新
     */
    abstract fun getLatest():SyncRecord?

    fun countUnread(date: Date) = countUpdatedSince(date)

    fun listByDate(date: Date) = findUpdatedSince(date) ?: listOf()

    fun findByCategory(category: String, date: Date) = findByTypeSince(category, date) ?: listOf()
}
