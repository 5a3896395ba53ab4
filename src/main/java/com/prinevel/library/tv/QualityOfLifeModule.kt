/*
 * Exposes three promise-based calls to React Native JS: mirroring a list of in-progress titles
 * into the Android TV launcher's Watch Next row, mapping a launcher deep link back to a title, and
 * reporting the active network. syncWatchNext and resolveResume run on one shared background
 * thread and share the "links" preference, a JSON object that maps random link IDs to title
 * records. syncWatchNext writes each title's link ID into its launcher intent, and resolveResume
 * later looks that ID up. Both calls hash the scope with SHA-256 so rows and links are tied to one
 * scope.
 */
package com.prinevel.library.tv

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.tv.TvContract
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class QualityOfLifeModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * With one thread, a sync's read and write of "links" cannot interleave with another sync or
   * with a resolve.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val prefs = context.getSharedPreferences("prinevel-watch-next", Context.MODE_PRIVATE)

  override fun getName() = "PrinevelQualityOfLife"

  @ReactMethod
  fun syncWatchNext(scope: String, json: String, promise: Promise) = executor.execute {
    try {
      // The Watch Next provider exists from API 26 (O). Older or non-leanback devices resolve null
      // and nothing is written.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return@execute promise.resolve(null)
      val resolver = context.contentResolver
      val desired = JSONArray(json)
      val scopeHash = hash(scope)
      // Maps the internal provider ID to the row ID and the browsable flag.
      val rows = mutableMapOf<String, Pair<Long, Boolean>>()
      // Every row is read and filtered to this package in the loop. Column indexes 0–3 follow the
      // projection order. A null cursor leaves rows empty, so every item is inserted.
      resolver.query(TvContract.WatchNextPrograms.CONTENT_URI, arrayOf(TvContract.WatchNextPrograms._ID, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, TvContract.WatchNextPrograms.COLUMN_BROWSABLE, TvContract.WatchNextPrograms.COLUMN_PACKAGE_NAME), null, null, null)?.use { cursor ->
        while (cursor.moveToNext()) if (cursor.getString(3) == context.packageName) rows[cursor.getString(1).orEmpty()] = cursor.getLong(0) to (cursor.getInt(2) != 0)
      }
      val links = JSONObject(prefs.getString("links", "{}")!!)
      // Rebuilt from nothing each sync, so only links for this scope's synced items survive the
      // save.
      val nextLinks = JSONObject()
      val live = mutableSetOf<String>()
      // At most 20 items are synced. Later items are not added to live, so their existing rows are
      // deleted.
      for (i in 0 until minOf(desired.length(), 20)) {
        val item = desired.getJSONObject(i)
        // For example, type "series" and id "42" give "<64-hex hash>:series:42".
        val identity = "$scopeHash:${item.getString("type")}:${item.getString("id")}"
        // Skipped, non-browsable rows are still counted as live, so they are never deleted and
        // stay marked as removed.
        live += identity
        val existing = rows[identity]
        // Rows the user removed from the launcher stay removed.
        if (existing?.second == false) continue
        var linkId: String? = null
        // Reuses the link ID from the previous sync for the same identity, so an intent the
        // launcher already holds keeps resolving.
        for (id in links.keys()) if (links.getJSONObject(id).optString("identity") == identity) { linkId = id; break }
        linkId = linkId ?: UUID.randomUUID().toString()
        nextLinks.put(linkId, JSONObject().put("scope", scopeHash).put("identity", identity).put("id", item.getString("id")).put("type", item.getString("type")).put("title", item.getString("title")))
        // setPackage limits the intent to this app.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("prinevel://resume/$linkId")).setPackage(context.packageName)
        val values = ContentValues().apply {
          put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, identity)
          put(TvContract.WatchNextPrograms.COLUMN_TITLE, item.getString("title"))
          // Any type other than "series" is stored as a movie.
          put(TvContract.WatchNextPrograms.COLUMN_TYPE, if (item.getString("type") == "series") TvContract.WatchNextPrograms.TYPE_TV_EPISODE else TvContract.WatchNextPrograms.TYPE_MOVIE)
          put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
          put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME))
          put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, item.getString("poster"))
          put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.WatchNextPrograms.ASPECT_RATIO_2_3)
          // position and duration arrive in seconds and become milliseconds (90 → 90000).
          // updatedAt is stored as given.
          put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, item.getLong("position") * 1000L)
          put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, item.getLong("duration") * 1000L)
          put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, item.getLong("updatedAt"))
        }
        if (existing == null) resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values) else resolver.update(TvContract.buildWatchNextProgramUri(existing.first), values, null, null)
      }
      // rows holds all of this package's rows whatever their scope, so syncing a different scope
      // deletes the previous scope's rows.
      rows.forEach { (identity, row) ->
        if (identity !in live) resolver.delete(TvContract.buildWatchNextProgramUri(row.first), null, null)
      }
      prefs.edit().putString("links", nextLinks.toString()).apply()
      promise.resolve(null)
    } catch (error: Exception) {
      // Malformed JSON or a missing key rejects the promise. Provider writes made before the
      // failure remain.
      promise.reject("WATCH_NEXT", "The TV launcher could not update Continue Watching", error)
    }
  }

  @ReactMethod
  fun resolveResume(url: String, scope: String, promise: Promise) = executor.execute {
    try {
      val uri = Uri.parse(url)
      if (uri.scheme != "prinevel" || uri.host != "resume") return@execute promise.resolve(null)
      val links = JSONObject(prefs.getString("links", "{}")!!)
      val link = links.optJSONObject(uri.lastPathSegment.orEmpty())
      // A link saved under a different scope resolves null.
      if (link == null || link.optString("scope") != hash(scope)) return@execute promise.resolve(null)
      promise.resolve(Arguments.makeNativeMap(mapOf("id" to link.getString("id"), "type" to link.getString("type"), "title" to link.getString("title"))))
    } catch (error: Exception) {
      promise.reject("RESUME", "This home-screen title is no longer available", error)
    }
  }

  @ReactMethod
  fun network(promise: Promise) {
    try {
      val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
      promise.resolve(Arguments.createMap().apply {
        // With no active network, capabilities is null and both flags are false.
        putBoolean("connected", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
        putBoolean("wifi", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true || capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true)
      })
    } catch (error: Exception) {
      promise.reject("NETWORK", "Could not check the download connection", error)
    }
  }

  private fun hash(scope: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(scope.toByteArray())
    // Each byte becomes two hex digits, with negative bytes formatted unsigned (-1 → "ff"), giving
    // 64 characters.
    return digest.joinToString("") { "%02x".format(it) }
  }
}
