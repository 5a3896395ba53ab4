/*
 * Tests QualityOfLifeModule's Watch Next and network methods through the app's React host, with
 * the stub TV provider registered for the TV contract authority. Each test calls module methods as
 * JS would through call, which runs the main looper until the promise settles, then reads the
 * provider's rows back through the content resolver. The first test syncs, hides a row as the
 * launcher would, syncs again and resolves resume links. The second checks that nothing is written
 * when the leanback feature is not set, and the third checks how network capabilities are
 * reported.
 */
package com.prinevel.library.tv

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.tv.TvContract
import android.media.tv.TvContract.WatchNextPrograms
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.android.providers.tv.TvProvider
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WatchNextTest {
  private val qualityOfLife get() = module<QualityOfLifeModule>("PrinevelQualityOfLife")

  /**
   * Position and duration are in seconds, and the provider rows hold milliseconds: position 90 is
   * stored as 90_000 and duration 5400 as 5_400_000, as asserted below.
   */
  private fun item(id: String, position: Long) =
    JSONObject().put("id", id).put("type", "movie").put("title", "Film $id").put("poster", "https://img.example/$id.jpg")
      .put("position", position).put("duration", 5400).put("updatedAt", 1_700_000_000_000L)

  private fun sync(scope: String, vararg items: JSONObject) = call { qualityOfLife.syncWatchNext(scope, JSONArray(items.toList()).toString(), it) }

  /** The provider's rows, keyed by their internal provider id. */
  private fun rows(): Map<String, ContentValues> {
    val rows = mutableMapOf<String, ContentValues>()
    app.contentResolver.query(WatchNextPrograms.CONTENT_URI, null, null, null, null)!!.use {
      // Rows are keyed by internal provider id, which the test matches by its ":movie:<id>"
      // ending. A repeated id would overwrite the earlier row in the map.
      while (it.moveToNext()) rows[it.getString(it.getColumnIndexOrThrow(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID))] =
        ContentValues().apply { android.database.DatabaseUtils.cursorRowToContentValues(it, this) }
    }
    return rows
  }

  /**
   * Parses the row's intent URI with URI_INTENT_SCHEME and passes its data string and a scope to
   * resolveResume. The promise value is null when nothing resolves.
   */
  private fun resume(row: ContentValues, scope: String) = call {
    qualityOfLife.resolveResume(Intent.parseUri(row.getAsString(WatchNextPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME).dataString!!, scope, it)
  }.value as WritableMap?

  @Test
  fun continueWatchingIsSyncedToTheLauncherAndResumes() {
    // The leanback feature must be set before the first sync, since offTvNothingIsWritten shows
    // that without it no rows are written.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    Robolectric.setupContentProvider(TvProvider::class.java, TvContract.AUTHORITY)
    sync("adult", item("a", 90), item("b", 10), item("c", 20))
    val first = rows()
    assertEquals(3, first.size)
    val a = first.entries.single { it.key.endsWith(":movie:a") }.value
    assertEquals(90_000L, a.getAsLong(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS))
    assertEquals(5_400_000L, a.getAsLong(WatchNextPrograms.COLUMN_DURATION_MILLIS))
    val intent = Intent.parseUri(a.getAsString(WatchNextPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME)
    assertEquals(app.packageName, intent.`package`)

    // The user removes "c" from the launcher; the next sync drops "b" and moves "a" on.
    val c = first.entries.single { it.key.endsWith(":movie:c") }.value
    // Sets browsable to 0 on c's row through its _ID uri, and the stub provider merges this into
    // the existing row.
    app.contentResolver.update(TvContract.buildWatchNextProgramUri(c.getAsLong(WatchNextPrograms._ID)), ContentValues().apply { put(WatchNextPrograms.COLUMN_BROWSABLE, 0) }, null, null)
    sync("adult", item("a", 120), item("c", 30))
    val second = rows()
    assertEquals(listOf("a", "c"), second.keys.map { it.substringAfterLast(':') }.sorted())
    // After the second sync, "b" is gone because it was not sent again, and "a" moves from 90_000
    // to 120_000.
    assertEquals(120_000L, second.values.single { it.getAsString(WatchNextPrograms.COLUMN_TITLE) == "Film a" }.getAsLong(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS))
    // The hidden "c" keeps its earlier 20_000 even though this sync sent 30.
    assertEquals(20_000L, second.values.single { it.getAsString(WatchNextPrograms.COLUMN_TITLE) == "Film c" }.getAsLong(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS))

    // A resume link resolves to id, type and title only in the scope it was synced under. The same
    // link under "kids" gives null, and so do an unknown id and a URI from another scheme.
    assertEquals(mapOf("id" to "a", "type" to "movie", "title" to "Film a"), resume(a, "adult")!!.toHashMap())
    assertNull(resume(a, "kids"))
    assertNull(call { qualityOfLife.resolveResume("prinevel://resume/unknown", "adult", it) }.value)
    assertNull(call { qualityOfLife.resolveResume("https://example.com/resume/x", "adult", it) }.value)
  }

  @Test
  fun offTvNothingIsWritten() {
    Robolectric.setupContentProvider(TvProvider::class.java, TvContract.AUTHORITY)
    assertNull(sync("adult", item("a", 90)).value)
    assertEquals(0, rows().size)
  }

  @Test
  fun downloadConnectionNeedsAValidatedNetwork() {
    val manager = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    // Reads the module's map on each call, so capabilities added later are seen.
    val network = { (call { qualityOfLife.network(it) }.value as WritableMap).toHashMap() }
    // With only an ethernet transport, the module reports wifi true but connected false until
    // VALIDATED is added.
    assertEquals(mapOf("connected" to false, "wifi" to true), network())
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    assertEquals(mapOf("connected" to true, "wifi" to true), network())
  }
}
