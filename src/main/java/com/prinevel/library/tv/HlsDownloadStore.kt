/*
 * Stores HLS download jobs in two private SharedPreferences files keyed by the same job id. One
 * holds the listable record (scope, name, status, byte counts) and the other holds secrets such as
 * the source URL. Enqueuing writes both and schedules one unique WorkManager request named by the
 * id, so remove can cancel it by that id. The secret and update writers first check that the
 * record exists, so once a job is removed they cannot bring it back.
 */
package com.prinevel.library.tv

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * HLS offline downloads, saved by HlsBackgroundWorker. Each job has a record that downloadList
 * shows, a private secret record (source URL, playlist cache) that is never listed, and its own
 * folder in the app's private storage. Methods are synchronized like PersistentDownloads.
 */
object HlsDownloadStore {
  private fun records(context: Context) = context.getSharedPreferences("prinevel-hls-downloads", Context.MODE_PRIVATE)
  private fun secrets(context: Context) = context.getSharedPreferences("prinevel-hls-secrets", Context.MODE_PRIVATE)

  @Synchronized
  fun enqueue(context: Context, scopeHash: String, mediaId: String, type: String, title: String, url: String, wifiOnly: Boolean): String {
    // PersistentDownloads.remove routes ids with this prefix here.
    val id = "hls_${UUID.randomUUID()}"
    val record = JSONObject().put("scope", scopeHash).put("mediaId", mediaId).put("type", type)
      .put("name", title.take(160)).put("status", "waiting").put("bytes", 0L).put("total", 0L)
    // commit is synchronous and returns false on failure; check turns that into an
    // IllegalStateException before any work is scheduled.
    check(records(context).edit().putString(id, record.toString()).commit()) { "Could not save download" }
    // The record has to be saved first, because the secret writer ignores jobs that have no
    // record.
    secret(context, id, JSONObject().put("source", url))
    val request = OneTimeWorkRequest.Builder(HlsBackgroundWorker::class.java)
      .setInputData(Data.Builder().putString("job", id).build())
      .setConstraints(Constraints.Builder().setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED).build())
      .build()
    WorkManager.getInstance(context).enqueueUniqueWork(id, ExistingWorkPolicy.KEEP, request)
    return id
  }

  /** The job's record, or null once it is removed. */
  @Synchronized
  fun metadata(context: Context, job: String): JSONObject? = records(context).getString(job, null)?.let(::JSONObject)

  fun directory(context: Context, job: String) = File(File(context.filesDir, "hls-downloads"), job)

  @Synchronized
  fun secret(context: Context, job: String): JSONObject = secrets(context).getString(job, null)?.let(::JSONObject) ?: JSONObject()

  @Synchronized
  fun secret(context: Context, job: String, value: JSONObject) {
    if (metadata(context, job) != null) secrets(context).edit().putString(job, value.toString()).commit()
  }

  /** Applies the change to the stored record; a removed job stays removed. */
  @Synchronized
  fun update(context: Context, job: String, change: (JSONObject) -> Unit) {
    val record = metadata(context, job) ?: return
    change(record)
    records(context).edit().putString(job, record.toString()).commit()
  }

  @Synchronized
  fun list(context: Context, scopeHash: String): JSONArray {
    val result = JSONArray()
    records(context).all.forEach { (id, raw) ->
      val record = JSONObject(raw.toString())
      if (record.optString("scope") != scopeHash) return@forEach
      val item = JSONObject().put("id", id)
      // Only these public keys are copied, and keys absent from a record are left out rather than
      // written as null.
      for (key in listOf("mediaId", "type", "name", "bytes", "total", "status", "uri", "error")) {
        if (record.has(key)) item.put(key, record.get(key))
      }
      result.put(item)
    }
    return result
  }

  @Synchronized
  fun remove(context: Context, scopeHash: String, id: String) {
    // An unknown id throws IllegalArgumentException, and an id from another scope is refused
    // before anything is deleted.
    val record = metadata(context, id) ?: throw IllegalArgumentException("Download not found")
    require(record.getString("scope") == scopeHash) { "Download belongs to another profile" }
    // Work is cancelled before the entries go, so any later update or secret call for this id
    // finds no record and writes nothing.
    WorkManager.getInstance(context).cancelUniqueWork(id)
    records(context).edit().remove(id).commit()
    secrets(context).edit().remove(id).commit()
    directory(context, id).deleteRecursively()
  }
}
