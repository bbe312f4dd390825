package com.fenbenor.data

import java.util.Date

interface SyncRecordDao {

    fun countUpdatedSince(updatedAt: Date): Int


    /**
     * The return type allows null, so callers handle both null and an empty list.
     */
    fun findUpdatedSince(updatedAt: Date): List<SyncRecord>?

    fun findByTypeSince(type: String, updatedAt: Date): List<SyncRecord>?

    fun save(tsync: SyncRecord)

    /**
     * 删除
     */
    fun delete(tsync: SyncRecord)

    /**
     * 最后一条更新
     */
    fun getLatest():SyncRecord?

}
