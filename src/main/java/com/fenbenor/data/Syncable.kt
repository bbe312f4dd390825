package com.fenbenor.data

/**
 * A table mirrored from the server for one shop: sync fetches the rows changed since the newest
 * local one and calls completion with the server code, its message and the number of rows received.
 */
interface Syncable {
    fun sync(sid: Int, completion: (code: Int, msg: String, count: Int) -> Unit)
}
