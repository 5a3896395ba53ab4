/*
 * Tracks background video downloads per profile. SharedPreferences holds one JSON record per
 * DownloadManager id with the hashed scope, media id, type, title and target path. enqueue
 * validates the URL, hands m3u8 playlists to HlsDownloadStore and otherwise queues a direct
 * download into the app's external Downloads folder. list joins the records with live
 * DownloadManager status and appends the HLS items, and remove deletes from either side. The
 * public methods are synchronized, so the read-check-write steps on prefs do not interleave within
 * one instance.
 */
package com.prinevel.library.tv

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID

class PersistentDownloads(private val context: Context) {
  private val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  private val prefs = context.getSharedPreferences("prinevel-background-downloads", Context.MODE_PRIVATE)

  // Profile scopes are stored only as a SHA-256 hex digest.
  private fun scope(value: String) =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

  @Synchronized
  fun enqueue(scopeValue: String, mediaId: String, type: String, title: String, url: String, wifiOnly: Boolean): String {
    val parsed = Uri.parse(url)
    require(parsed.scheme == "https" || parsed.scheme == "http") { "Unsupported download URL" }
    // The extension is taken after the last dot of the URL path and lowercased, so /v/Clip.MP4?x=1
    // gives mp4 because the query is not part of the path; a path with no dot gives an empty
    // string, which fails the format check below.
    val ext = parsed.path?.substringAfterLast('.', "")?.lowercase().orEmpty()
    require(type == "movie" || type == "series")
    val scopeHash = scope(scopeValue)
    if (ext == "m3u8") {
      return HlsDownloadStore.enqueue(context, scopeHash, mediaId, type, title, url, wifiOnly)
    }
    require(ext in listOf("mp4", "mkv", "webm", "m4v", "mov", "avi")) { "Unsupported background download format" }
    // The 100-entry cap counts direct-download records from every profile, since prefs.all spans
    // the whole file.
    require(prefs.all.size < 100) { "Remove an old download before adding another" }
    // Duplicates are refused per scope and mediaId pair, so the same mediaId can still be queued
    // under another profile.
    prefs.all.values.forEach {
      val entry = JSONObject(it.toString())
      require(entry.optString("scope") != scopeHash || entry.optString("mediaId") != mediaId) {
        "This title is already in background downloads"
      }
    }
    val name = "ph-${UUID.randomUUID()}.$ext"
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: error("Download storage is unavailable"), name)
    val request = DownloadManager.Request(parsed)
      .setTitle(title.take(160))
      .setDescription("Prinevel offline video")
      .setDestinationUri(Uri.fromFile(file))
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setAllowedOverMetered(!wifiOnly)
      .setAllowedOverRoaming(false)
    if (wifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
    val id = manager.enqueue(request)
    // commit() writes synchronously and reports failure; if the record is not stored, the system
    // download is cancelled so it does not run untracked.
    val saved = prefs.edit().putString(
      id.toString(),
      JSONObject()
        .put("scope", scopeHash)
        .put("mediaId", mediaId)
        .put("type", type)
        .put("name", title.take(160))
        .put("path", file.absolutePath)
        .toString()
    ).commit()
    if (!saved) {
      manager.remove(id)
      error("Could not save download")
    }
    return id.toString()
  }

  @Synchronized
  fun list(scopeValue: String): String {
    val result = JSONArray()
    val scopeHash = scope(scopeValue)
    prefs.all.forEach { (id, raw) ->
      val record = JSONObject(raw.toString())
      if (record.optString("scope") != scopeHash) return@forEach
      // Each record costs one query, filtered by the id stored as its preference key.
      val query = DownloadManager.Query().setFilterById(id.toLong())
      manager.query(query).use { cursor ->
        if (!cursor.moveToFirst()) {
          // The system no longer knows this download; drop the stale record.
          prefs.edit().remove(id).apply()
          return@use
        }
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        val file = File(record.getString("path"))
        val item = JSONObject()
          .put("id", id)
          .put("mediaId", record.getString("mediaId"))
          .put("type", record.getString("type"))
          .put("name", record.getString("name"))
          .put("bytes", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))
          .put("total", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)))
          .put("status", when {
            // A successful status whose file is gone is reported as failed, not complete; paused
            // maps to waiting, and pending or running fall through to downloading.
            status == DownloadManager.STATUS_SUCCESSFUL && file.exists() -> "complete"
            status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL -> "failed"
            status == DownloadManager.STATUS_PAUSED -> "waiting"
            else -> "downloading"
          })
        // The playable file URI is added only for items reported as complete.
        if (status == DownloadManager.STATUS_SUCCESSFUL && file.exists()) {
          item.put("uri", Uri.fromFile(file).toString())
        }
        result.put(item)
      }
    }
    // HLS items are appended after all direct downloads, in the order HlsDownloadStore returns
    // them.
    val hlsItems = HlsDownloadStore.list(context, scopeHash)
    repeat(hlsItems.length()) { result.put(hlsItems.get(it)) }
    return result.toString()
  }

  @Synchronized
  fun remove(scopeValue: String, id: String) {
    // Ids with the hls_ prefix go to HlsDownloadStore with the hashed scope; every other id must
    // match a direct-download record.
    if (id.startsWith("hls_")) {
      HlsDownloadStore.remove(context, scope(scopeValue), id)
      return
    }
    val record = JSONObject(prefs.getString(id, null) ?: throw IllegalArgumentException("Download not found"))
    // The scope is checked before anything is cancelled, so a request from one profile cannot
    // remove another profile's download.
    require(record.getString("scope") == scope(scopeValue)) { "Download belongs to another profile" }
    manager.remove(id.toLong())
    val path = File(record.getString("path"))
    val root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.canonicalFile
    // After canonicalisation the file must sit directly in the external Downloads folder, so a
    // path with .. or a subfolder is refused before the delete.
    require(path.canonicalFile.parentFile == root) { "Invalid download path" }
    if (path.exists()) path.delete()
    prefs.edit().remove(id).commit()
  }
}
