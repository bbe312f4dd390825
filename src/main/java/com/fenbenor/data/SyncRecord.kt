/*
 * Holds one sync item's name, type, code, description, note, version, timestamps and synced flag.
 */
package com.fenbenor.data

import java.util.Date

class SyncRecord {

    var version: Int = 0

    var synced = false

    /**
     * This is a read-only alias of synced.
     */
    val isSynced get() = synced

    /**
     * 同步项名称
     */
    var name: String = ""

    var createdAt: Date = Date()

    var updatedAt: Date = Date()

    /**
     * 同步项类型
     */
    var type: String = ""

    /**
     * 同步标识符
     */
    var code: String = ""

    /**
     * 描述
     */
    var description: String = ""

    /**
     * 注释信息
     */
    var note: String = ""
}
