/*
 * Tests both download paths of the playback module against a local HTTP server. HLS jobs run as
 * WorkManager work released through the test driver and are polled through downloadList. Plain
 * video files go to the system DownloadManager, whose request status is set through Robolectric
 * shadows. Each test fills the files map with the bytes to serve, and onRequest lets a test act
 * when a given path is fetched.
 */
package com.prinevel.library.tv

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
  private val downloads get() = module<PlaybackPlatformModule>("PrinevelPlaybackPlatform")
  private lateinit var server: HttpServer
  private val files = mutableMapOf<String, ByteArray>()
  private var onRequest: (String) -> Unit = {}

  @Before
  fun start() {
    // A single-thread executor runs the worker on its own thread, so runHls has to poll for the
    // job's end.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
    // Serves [files], answering Range requests with 206 and the asked bytes.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        onRequest(exchange.requestURI.path)
        val body = files[exchange.requestURI.path]
        // A header of bytes=10-29 becomes [10, 29], so the 206 reply carries 20 bytes with
        // Content-Range bytes 10-29/60 for a 60-byte file.
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')?.map(String::toInt)
        when {
          body == null -> exchange.sendResponseHeaders(404, -1)
          range == null -> exchange.sendResponseHeaders(200, body.size.toLong()).also { exchange.responseBody.write(body) }
          else -> {
            exchange.responseHeaders.add("Content-Range", "bytes ${range[0]}-${range[1]}/${body.size}")
            exchange.sendResponseHeaders(206, (range[1] - range[0] + 1).toLong())
            exchange.responseBody.write(body, range[0], range[1] - range[0] + 1)
          }
        }
        exchange.close()
      }
      start()
    }
  }

  @After
  fun stop() = server.stop(0)

  /**
   * The port is read from the bound address, since the server was created with port 0.
   */
  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  private fun list(scope: String) = JSONArray(call { downloads.downloadList(scope, it) }.value as String)

  private fun enqueue(scope: String, media: String, url: String) = call { downloads.downloadEnqueue(scope, media, "movie", "Film", url, false, it) }

  /** Runs the HLS job's work until its listed item is complete or failed, and returns that item. */
  private fun runHls(url: String): JSONObject {
    val id = enqueue("adult", "hls-film", url).value as String
    // The unique work name is the job id, so exactly one WorkInfo is expected.
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(id).get().single().id
    // The test driver holds constrained work until it is told the constraints are met.
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work)
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
      val items = list("adult")
      val item = (0 until items.length()).map(items::getJSONObject).single { it.getString("id") == id }
      // Returns on any status other than waiting or downloading, or after 20 seconds with whatever
      // status the item has then, so a stuck job fails the caller's assertions instead of hanging.
      if (item.getString("status") !in setOf("waiting", "downloading") || System.currentTimeMillis() > deadline) return item
      Thread.sleep(20)
    }
  }

  @Test
  fun hlsMasterIsSavedForOfflinePlay() {
    // Of the three variants, the saved master keeps only the 5000000-bandwidth one and drops its
    // SUBTITLES attribute, as asserted below.
    files["/master.m3u8"] = """
      #EXTM3U
      #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="English",DEFAULT=YES,URI="audio/main.m3u8"
      #EXT-X-STREAM-INF:BANDWIDTH=9000000,AUDIO="aud",SUBTITLES="subs"
      high/video.m3u8
      #EXT-X-STREAM-INF:BANDWIDTH=5000000,AUDIO="aud",SUBTITLES="subs"
      mid/video.m3u8
      #EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO="aud"
      low/video.m3u8
    """.trimIndent().toByteArray()
    // The key, an init map of bytes 0-9 and two ranges of media.mp4 are fetched; 20@10 covers
    // bytes 10-29, and 30 with no offset continues at 30, covering 30-59.
    files["/mid/video.m3u8"] = """
      #EXTM3U
      #EXT-X-TARGETDURATION:4
      #EXT-X-KEY:METHOD=AES-128,URI="/keys/k.bin"
      #EXT-X-MAP:URI="media.mp4",BYTERANGE="10@0"
      #EXTINF:4,
      #EXT-X-BYTERANGE:20@10
      media.mp4
      #EXTINF:4,
      #EXT-X-BYTERANGE:30
      media.mp4
      #EXT-X-ENDLIST
    """.trimIndent().toByteArray()
    // The server looks files up by path only, so segment.aac?token=1 is served from
    // /audio/segment.aac.
    files["/audio/main.m3u8"] = "#EXTM3U\n#EXTINF:4,\nsegment.aac?token=1\n#EXT-X-ENDLIST\n".toByteArray()
    files["/keys/k.bin"] = ByteArray(16) { it.toByte() }
    files["/mid/media.mp4"] = ByteArray(60) { it.toByte() }
    files["/audio/segment.aac"] = ByteArray(7)

    val item = runHls(url("/master.m3u8"))
    assertEquals(item.optString("error"), "complete", item.getString("status"))
    // That is 16 key bytes, 60 bytes of media.mp4 from its three ranges (10 + 20 + 30) and 7 audio
    // bytes.
    assertEquals(16L + 60 + 7, item.getLong("bytes"))
    val folder = File(Uri.parse(item.getString("uri")).path!!).parentFile!!
    val master = File(folder, "offline.m3u8").readText()
    assertTrue(master.startsWith("#EXTM3U") && "BANDWIDTH=5000000" in master && "SUBTITLES" !in master)
    assertTrue("URI=\"audio.m3u8\"" in master && master.trim().endsWith("video.m3u8"))
    val video = File(folder, "video.m3u8").readText()
    // Assets and segments share one numbering per rendition: key 0, map 1, then segments 2 and 3.
    assertTrue("#EXT-X-KEY:METHOD=AES-128,URI=\"video_asset_0.key\"" in video && "#EXT-X-MAP:URI=\"video_asset_1.mp4\"" in video)
    assertTrue("video_segment_2.mp4" in video && "video_segment_3.mp4" in video && "http" !in video)
    // The second range, 30 bytes from offset 30, lands in segment 3 as bytes 30 to 59.
    assertEquals((30 until 60).map { it.toByte() }, File(folder, "video_segment_3.mp4").readBytes().toList())
    assertTrue("audio_segment_0.aac" in File(folder, "audio.m3u8").readText())

    call { downloads.downloadRemove("adult", item.getString("id"), it) }
    assertFalse(folder.exists())
    assertEquals(0, list("adult").length())
  }

  @Test
  fun liveHlsFails() {
    // Without #EXT-X-ENDLIST the playlist counts as live, and the job fails with that message.
    files["/live.m3u8"] = "#EXTM3U\n#EXTINF:4,\nlive.ts\n".toByteArray()
    val item = runHls(url("/live.m3u8"))
    assertEquals("failed", item.getString("status"))
    assertEquals("Live streams cannot be downloaded", item.getString("error"))
  }

  @Test
  fun hlsCancelledFromItsNotificationIsNotLeftWaiting() {
    files["/held.m3u8"] = "#EXTM3U\n#EXTINF:4,\nheld.ts\n#EXT-X-ENDLIST\n".toByteArray()
    files["/held.ts"] = ByteArray(8)
    // The segment is answered once the work is cancelled, as the notification's Cancel action does.
    onRequest = { if (it == "/held.ts") WorkManager.getInstance(app).cancelAllWork().result.get() }
    val item = runHls(url("/held.m3u8"))
    assertEquals("failed", item.getString("status"))
    assertEquals("Download cancelled.", item.getString("error"))
  }

  @Test
  fun videoFilesAreQueuedPerProfile() {
    // The format check ignores case and the query string, since Film.MP4?x=1 is accepted.
    val id = enqueue("adult", "film", "https://cdn.example/v/Film.MP4?x=1").value as String
    // The same media id in the same scope is refused even with a different URL; the same id in
    // another scope is accepted.
    assertEquals("This title is already in background downloads", enqueue("adult", "film", "https://cdn.example/v/b.mkv").message)
    assertEquals("Unsupported background download format", enqueue("adult", "other", "https://cdn.example/v/b.txt").message)
    val other = enqueue("kids", "film", "https://cdn.example/v/c.webm").value as String

    val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val request = shadowOf(shadowOf(manager).getRequest(id.toLong()))
    // Sets the shadow request's status, then reads the first adult item, the only one in that
    // scope.
    val status = { code: Int -> request.setStatus(code); list("adult").getJSONObject(0) }
    assertEquals("downloading", status(DownloadManager.STATUS_RUNNING).getString("status"))
    assertEquals("waiting", status(DownloadManager.STATUS_PAUSED).getString("status"))
    // A finished download whose file is gone is failed; with its file it is complete.
    assertEquals("failed", status(DownloadManager.STATUS_SUCCESSFUL).getString("status"))
    File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeText("video") }
    assertEquals(Uri.fromFile(File(request.destination.path!!)).toString(), status(DownloadManager.STATUS_SUCCESSFUL).getString("uri"))

    // Removing another profile's download rejects with code DOWNLOAD and leaves it listed.
    assertEquals("DOWNLOAD", call { downloads.downloadRemove("adult", other, it) }.code)
    assertEquals(1, list("kids").length())
    call { downloads.downloadRemove("adult", id, it) }
    assertFalse(File(request.destination.path!!).exists())
    assertEquals(0, list("adult").length())

    // The kids scope already holds one download, so 99 more make 100, after which another is
    // refused.
    repeat(99) { enqueue("kids", "film-$it", "https://cdn.example/v/$it.mp4") }
    assertEquals("Remove an old download before adding another", enqueue("kids", "one-more", "https://cdn.example/v/x.mp4").message)
  }
}
