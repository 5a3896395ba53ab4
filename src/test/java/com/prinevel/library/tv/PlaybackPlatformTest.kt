/*
 * Tests the playback module's view-bound and device-level methods against a real ExoPlayer
 * attached to a PlayerView with view id 42 in MainActivity. Methods that take a tag find that view
 * by 42 and answer false for an unknown tag such as 7. Subtitle settings are read back from
 * SubtitleView's private fields by reflection. Device facts are set through Robolectric shadows of
 * the system services.
 */
package com.prinevel.library.tv

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.accessibility.CaptioningManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.SingleSampleMediaSource
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.image.ImmutableQualityInfo
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.time.Duration
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class PlaybackPlatformTest {
  private val platform get() = module<PlaybackPlatformModule>("PrinevelPlaybackPlatform")
  private lateinit var activity: MainActivity
  private lateinit var view: PlayerView
  private lateinit var player: ExoPlayer

  /** MainActivity showing a PlayerView whose react tag (view id) is 42. */
  @Before
  fun showPlayer() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    player = ExoPlayer.Builder(app).build()
    // This id is the tag the platform methods look the view up by.
    view = PlayerView(activity).apply { id = 42; player = this@PlaybackPlatformTest.player }
    activity.findViewById<FrameLayout>(android.R.id.content).addView(view)
  }

  private fun map(method: (TestPromise) -> Unit) = (call(method).value as WritableMap).toHashMap()

  /**
   * Reads a private SubtitleView field by reflection, so renaming those fields breaks these
   * checks.
   */
  private fun <T> subtitle(field: String) = SubtitleView::class.java.getDeclaredField(field).apply { isAccessible = true }.get(view.subtitleView) as T

  @Test
  fun qualityLimitCapsThePlayer() {
    // A positive bitrate and height set the caps as given.
    assertEquals(true, call { platform.qualityLimit(42, 3_000_000, 720, it) }.value)
    assertEquals(3_000_000, player.trackSelectionParameters.maxVideoBitrate)
    assertEquals(720, player.trackSelectionParameters.maxVideoHeight)
    // A bitrate of 0 and a height of -1 both clear the caps back to Int.MAX_VALUE.
    call { platform.qualityLimit(42, 0, -1, it) }
    assertEquals(Int.MAX_VALUE, player.trackSelectionParameters.maxVideoBitrate)
    assertEquals(Int.MAX_VALUE, player.trackSelectionParameters.maxVideoHeight)
    assertEquals(false, call { platform.qualityLimit(7, 1, 1, it) }.value)
    assertEquals(true, call { platform.frameRate(42, true, it) }.value)
    assertEquals(false, call { platform.frameRate(7, true, it) }.value)
  }

  @Test
  fun captionsAreStyledAndMoved() {
    // This call is expected to give 1.5 times the default text size fraction and yellow text on a
    // black background with alpha 0xb3.
    assertEquals(true, call { platform.captionStyle(42, 3.0, true, true, false, it) }.value)
    assertEquals(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.5f, subtitle<Float>("defaultTextSize"))
    val custom = subtitle<CaptionStyleCompat>("style")
    assertEquals(listOf(android.graphics.Color.YELLOW, 0xb3000000.toInt()), listOf(custom.foregroundColor, custom.backgroundColor))

    val captioning = app.getSystemService(CaptioningManager::class.java)
    shadowOf(captioning).setFontScale(2f)
    shadowOf(captioning).setUserStyle(0xff00ff00.toInt(), 0xff0000ff.toInt(), 0, 0, 0, null)
    // With the last flag set, the system captioning scale and user style are expected instead, so
    // scale 2 doubles the size and the text takes the system foreground colour.
    call { platform.captionStyle(42, 1.0, false, false, true, it) }
    assertEquals(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 2f, subtitle<Float>("defaultTextSize"))
    assertEquals(0xff00ff00.toInt(), subtitle<CaptionStyleCompat>("style").foregroundColor)

    // true raises the captions to a bottom padding fraction of 0.30, and false puts them back to
    // 0.08.
    call { platform.captionInset(42, true, it) }
    assertEquals(0.30f, subtitle<Float>("bottomPaddingFraction"))
    call { platform.captionInset(42, false, it) }
    assertEquals(0.08f, subtitle<Float>("bottomPaddingFraction"))
  }

  @Test
  fun trackRolesNameTheFlaggedTracks() {
    // Each track is a one-file side-loaded source with its MIME type, role and selection flags set
    // by hand, so audio roles can be checked without audio data.
    val factory = SingleSampleMediaSource.Factory(DefaultDataSource.Factory(app))
    val track = { id: String, mime: String, roles: Int, selection: Int ->
      val file = File(app.filesDir, id).apply { writeText("WEBVTT\n") }
      factory.createMediaSource(
        MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(file)).setId(id).setMimeType(mime).setRoleFlags(roles).setSelectionFlags(selection).build(),
        C.TIME_UNSET,
      )
    }
    player.setMediaSource(
      MergingMediaSource(
        track("ad", MimeTypes.AUDIO_AAC, C.ROLE_FLAG_DESCRIBES_VIDEO, 0),
        track("director", MimeTypes.AUDIO_AAC, C.ROLE_FLAG_COMMENTARY, 0),
        track("main", MimeTypes.AUDIO_AAC, 0, 0),
        track("sdh", MimeTypes.TEXT_VTT, C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND or C.ROLE_FLAG_CAPTION, 0),
        track("signs", MimeTypes.TEXT_VTT, 0, C.SELECTION_FLAG_FORCED),
        track("cc", MimeTypes.TEXT_VTT, C.ROLE_FLAG_CAPTION, 0),
      ),
    )
    // Tracks are listed whether or not they play; no text renderer runs here.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    player.prepare()
    val deadline = System.currentTimeMillis() + 10_000
    // Idles the main looper in 10 ms steps until all six track groups are known or 10 seconds
    // pass.
    while (player.currentTracks.groups.size < 6 && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    // Only flagged tracks get a label, so main is left out; sdh carries two flags yet is labelled
    // SDH.
    val roles = map { platform.trackRoles(42, it) }
    assertEquals(
      // The merging source prefixes each format id with its source's index.
      mapOf("audio:0:ad" to "Audio description", "audio:1:director" to "Commentary", "text:3:sdh" to "SDH", "text:4:signs" to "Forced", "text:5:cc" to "Closed captions"),
      roles,
    )
  }

  @Test
  fun settingsPaneIsLinkedToTheRail() {
    val rail = Button(activity).apply { id = 10 }
    val disabled = Button(activity).apply { id = 21; isEnabled = false }
    val control = Button(activity).apply { id = 22 }
    // The pane holds a focusable label, a disabled button and an enabled button with id 22; only
    // that enabled control is expected to be linked.
    val pane = LinearLayout(activity).apply {
      id = 20
      orientation = LinearLayout.VERTICAL
      addView(TextView(activity).apply { text = "Audio"; isFocusable = true })
      addView(disabled)
      addView(control)
    }
    val empty = LinearLayout(activity).apply { id = 30; addView(Button(activity)) }
    listOf(rail, pane, empty).forEach { activity.findViewById<FrameLayout>(android.R.id.content).addView(it) }
    shadowOf(Looper.getMainLooper()).idle()

    // Linking points the rail's right focus at control 22 and the control's left focus back at the
    // rail; with false, focus stays where it is.
    assertEquals(true, call { platform.linkSettingsPane(10, 20, false, it) }.value)
    assertEquals(listOf(22, 10), listOf(rail.nextFocusRightId, control.nextFocusLeftId))
    assertFalse(control.isFocused)
    assertEquals(true, call { platform.linkSettingsPane(10, 20, true, it) }.value)
    assertTrue(control.isFocused)
    // Pane 30's only button has no id set, and linking to it answers false.
    assertEquals(false, call { platform.linkSettingsPane(10, 30, true, it) }.value)
  }

  @Test
  fun deviceFactsAndImageMemory() {
    val activities = app.getSystemService(ActivityManager::class.java)
    shadowOf(activities).setIsLowRamDevice(true)
    // 2L shl 30 is 2 GiB; the constant is expected back as a Double.
    shadowOf(activities).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30 })
    val constants = platform.getConstants()
    assertEquals(listOf(true, (2L shl 30).toDouble()), listOf(constants["isLowRamDevice"], constants["totalMemoryBytes"]))
    // At API 35 profiling is reported off while frame-rate support is on.
    assertEquals(mapOf("frameRate" to true, "profiling" to false, "api" to 35), map { platform.capabilities(it) })

    val cache = Fresco.getImagePipeline().bitmapMemoryCache
    val key = SimpleCacheKey("poster")
    // Caches a 4x4 bitmap under the key, closes the returned reference so only the cache holds it,
    // and reports whether the key is present.
    val cached = {
      cache.cache(key, CloseableReference.of(CloseableStaticBitmap.of(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), {}, ImmutableQualityInfo.FULL_QUALITY, 0)))?.close()
      cache.contains(key)
    }
    assertTrue(cached())
    // A moderate trim keeps the bitmap, while a low trim clears the memory cache, as does
    // clearImageMemory.
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
    assertTrue(cache.contains(key))
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    assertFalse(cache.contains(key))
    assertTrue(cached())
    platform.clearImageMemory()
    assertFalse(cache.contains(key))
  }

  @Test
  fun networkIdentityIsAHashOfTheNetwork() {
    // Lower-case hex SHA-256 of the text's bytes.
    val sha256 = { text: String -> MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) } }
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val network = connectivity.activeNetwork!!
    // Without Wi-Fi capabilities the identity hashes connection: followed by the network's string
    // form.
    assertEquals(sha256("connection:$network"), call { platform.networkIdentity(it) }.value)

    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(connectivity).setNetworkCapabilities(network, wifi)
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setNetworkId(7)
    shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    // On Wi-Fi it hashes wifi: with the Wi-Fi network id, here 7.
    assertEquals(sha256("wifi:7"), call { platform.networkIdentity(it) }.value)

    shadowOf(connectivity).setDefaultNetworkActive(false)
    shadowOf(connectivity).setActiveNetworkInfo(null)
    // With no active network the identity is an empty string.
    assertEquals("", call { platform.networkIdentity(it) }.value)
  }

  @Test
  fun accessibilityAndDiagnosticsComeFromTheDevice() {
    val captioning = app.getSystemService(CaptioningManager::class.java)
    shadowOf(captioning).setEnabled(true)
    shadowOf(captioning).setFontScale(1.25f)
    // Colours go in as ARGB ints and come back as #rrggbbaa, so 0xffffff00 becomes #ffff00ff and
    // 0xb3000000 becomes #000000b3.
    shadowOf(captioning).setUserStyle(0xffffff00.toInt(), 0xb3000000.toInt(), CaptionStyleCompat.EDGE_TYPE_OUTLINE, 0xff000000.toInt(), 0, null)
    val preferences = map { platform.accessibilityPreferences(it) }
    assertEquals(
      listOf(true, 1.25, "#ffff00ff", "#000000b3", 1),
      listOf("enabled", "scale", "color", "backgroundColor", "edgeType").map { preferences[it] },
    )

    val activities = app.getSystemService(ActivityManager::class.java)
    // Six exit records with reason 2 are added, and diagnostics returns five of them.
    repeat(6) { shadowOf(activities).addApplicationExitInfo(app.packageName, 100 + it, 2, 0) }
    val reports = (call { platform.diagnostics(it) }.value as WritableArray).toArrayList()
    assertEquals(5, reports.size)
    assertEquals(2, (reports[0] as WritableMap).toHashMap()["reason"])
  }
}
