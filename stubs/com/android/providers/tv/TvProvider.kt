// Android TV stand-in: the TV provider's Watch Next table (authority android.media.tv), which only a
// TV device hosts. Tests register it for that authority. Like the device's provider, it fills
// package_name with the calling app's package and makes a new row browsable.
package com.android.providers.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract.WatchNextPrograms
import android.media.tv.TvContract.buildWatchNextProgramUri
import android.net.Uri

class TvProvider : ContentProvider() {
  private val rows = sortedMapOf<Long, ContentValues>()
  private var nextId = 1L

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
    val columns = projection ?: (rows.values.flatMap { it.keySet() }.toSet() + WatchNextPrograms._ID).toTypedArray()
    return MatrixCursor(columns).apply {
      rows.forEach { (id, row) -> addRow(columns.map { if (it == WatchNextPrograms._ID) id else row.get(it) }) }
    }
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values)
    row.put(WatchNextPrograms.COLUMN_PACKAGE_NAME, callingPackage ?: context!!.packageName)
    if (!row.containsKey(WatchNextPrograms.COLUMN_BROWSABLE)) row.put(WatchNextPrograms.COLUMN_BROWSABLE, 1)
    val id = nextId++
    rows[id] = row
    return buildWatchNextProgramUri(id)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
    val row = rows[ContentUris.parseId(uri)] ?: return 0
    values?.let(row::putAll)
    return 1
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

  override fun getType(uri: Uri): String? = null
}
