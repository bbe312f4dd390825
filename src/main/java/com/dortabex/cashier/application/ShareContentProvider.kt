/*
 * Serves files from the app's cache directory to other apps as read-only file descriptors,
 * choosing the file by the URI's last path segment. Every other provider operation is a stub that
 * returns null or 0, so only openFile does real work.
 */
package com.dortabex.cashier.application

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * 分享文件的内容提供者
 *
 */
class ShareContentProvider : ContentProvider() {
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Returns null while the provider has no context.
        val cacheDir = context?.cacheDir ?: return null
        val fileName = uri.lastPathSegment ?: return null
        val file = File(cacheDir, fileName)
        // 只允许访问缓存目录内的文件
        if (!file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
            return null
        }
        // The file is always opened read-only, whatever mode is requested; a missing file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate(): Boolean {
        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
}
