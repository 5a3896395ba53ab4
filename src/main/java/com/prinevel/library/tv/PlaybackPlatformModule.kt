/*
 * Bridges JavaScript calls from a React Native TV app to Android and Media3 playback features. It
 * covers memory and image-cache handling, persistent downloads, player quality, caption and
 * frame-rate settings, hashed network identity, caption accessibility preferences, D-pad focus
 * linking, track-role labels, process-exit diagnostics and profiling. Methods that touch views or
 * the player hop to the UI queue thread, resolve the React tag to a view and search its subtree
 * for a PlayerView. Download and diagnostics work runs one task at a time on a private executor.
 * initialize must run before memory callbacks arrive, and invalidate undoes that registration,
 * closes the profiler and stops the executor.
 */
package com.prinevel.library.tv

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.CaptioningManager

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerHelper

import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Implementing ComponentCallbacks2 lets the module itself receive system memory-pressure callbacks
 * once initialize registers it.
 */
@OptIn(UnstableApi::class)
class PlaybackPlatformModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  ComponentCallbacks2 {
  /**
   * Created lazily by profiling, and only on API 36 and above; closeProfiler resets it to null so
   * a later call builds a fresh one.
   */
  private var profiler: PerformanceProfiler? = null
  /**
   * A single worker runs download and diagnostics tasks strictly in submission order, keeping disk
   * and system calls off the calling thread; the profiler is handed the same executor.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val downloads = PersistentDownloads(context)

  override fun getName() = "PrinevelPlaybackPlatform"

  private fun captionManager() = context.getSystemService(CaptioningManager::class.java)

  /**
   * Values are sampled at the moment the constants are built; totalMem is converted to Double
   * because bridge maps carry no Long type.
   */
  override fun getConstants(): Map<String, Any> {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memory = ActivityManager.MemoryInfo()
    manager.getMemoryInfo(memory)
    return mapOf(
      "isLowRamDevice" to manager.isLowRamDevice,
      "totalMemoryBytes" to memory.totalMem.toDouble(),
      "is64Bit" to Process.is64Bit(),
    )
  }

  override fun initialize() {
    super.initialize()
    // Paired with unregisterComponentCallbacks in invalidate; without it onTrimMemory and
    // onLowMemory never fire.
    context.registerComponentCallbacks(this)
  }

  @ReactMethod
  fun clearImageMemory() {
    // The guard makes a call before Fresco is set up a no-op instead of touching an uninitialized
    // pipeline.
    if (Fresco.hasBeenInitialized()) Fresco.getImagePipeline().clearMemoryCaches()
  }

  override fun onTrimMemory(level: Int) {
    // Only the more severe levels clear the cache: TRIM_MEMORY_RUNNING_MODERATE (5) is ignored,
    // while RUNNING_LOW (10), RUNNING_CRITICAL (15) and UI_HIDDEN (20) all clear it.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) clearImageMemory()
  }

  override fun onLowMemory() = clearImageMemory()
  override fun onConfigurationChanged(newConfig: Configuration) = Unit

  @ReactMethod
  fun capabilities(promise: Promise) {
    promise.resolve(Arguments.createMap().apply {
      // These flags mirror the API checks in frameRate (API 30) and profiling (API 36), so
      // JavaScript can hide features those methods would decline.
      putBoolean("frameRate", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      putBoolean("profiling", Build.VERSION.SDK_INT >= 36)
      putInt("api", Build.VERSION.SDK_INT)
    })
  }

  /**
   * Depth-first, pre-order search that returns the first PlayerView found; a null view or a leaf
   * that is not a PlayerView yields null.
   */
  private fun findPlayer(view: android.view.View?): PlayerView? {
    if (view is PlayerView) return view
    if (view is android.view.ViewGroup) {
      for (index in 0 until view.childCount) findPlayer(view.getChildAt(index))?.let { return it }
    }
    return null
  }

  @ReactMethod
  fun downloadEnqueue(
    scope: String,
    id: String,
    type: String,
    title: String,
    url: String,
    wifiOnly: Boolean,
    promise: Promise
  ) {
    // Runs on the executor, so concurrent enqueue, list and remove calls are serialized; the
    // underlying error message is passed to JavaScript when present.
    executor.execute {
      try {
        promise.resolve(downloads.enqueue(scope, id, type, title, url, wifiOnly))
      } catch (error: Exception) {
        promise.reject("DOWNLOAD", error.message ?: "Download could not be started")
      }
    }
  }

  @ReactMethod
  fun downloadList(scope: String, promise: Promise) {
    executor.execute {
      try {
        promise.resolve(downloads.list(scope))
      } catch (error: Exception) {
        promise.reject("DOWNLOAD", "Downloads could not be read")
      }
    }
  }

  @ReactMethod
  fun downloadRemove(scope: String, id: String, promise: Promise) {
    executor.execute {
      try {
        downloads.remove(scope, id)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("DOWNLOAD", "Download could not be removed")
      }
    }
  }

  @ReactMethod
  fun qualityLimit(tag: Int, bitrate: Int, height: Int, promise: Promise) {
    context.runOnUiQueueThread {
      try {
        val manager = UIManagerHelper.getUIManagerForReactTag(context, tag)
        val player = findPlayer(manager?.resolveView(tag))?.player
        // Resolves false rather than rejecting when the tag has no PlayerView or the view has no
        // player attached.
        if (player == null) {
          promise.resolve(false)
          return@runOnUiQueueThread
        }
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
          .setMaxVideoBitrate(if (bitrate <= 0) Int.MAX_VALUE else bitrate)
          .setMaxVideoSize(
            Int.MAX_VALUE,
            if (height <= 0) Int.MAX_VALUE else height,
          )
          .build()
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("QUALITY", "Quality preference could not be applied")
      }
    }
  }

  /**
   * Runs on the calling thread and never rejects: no active network or any exception resolves an
   * empty string.
   */
  @ReactMethod
  fun networkIdentity(promise: Promise) {
    try {
      val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val network = manager.activeNetwork
      if (network == null) {
        promise.resolve("")
        return
      }
      val capabilities = manager.getNetworkCapabilities(network)
      val stableIdentity = when {
        capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
          val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
          @Suppress("DEPRECATION")
          val networkId = wifi?.connectionInfo?.networkId ?: -1
          // On Wi-Fi the saved network id is used when it is non-negative; otherwise the identity
          // falls back to the Network object's string form.
          if (networkId >= 0) "wifi:$networkId" else "connection:$network"
        }
        else -> "connection:$network"
      }
      val digest = MessageDigest.getInstance("SHA-256").digest(stableIdentity.toByteArray(Charsets.UTF_8))
      // Each of the 32 SHA-256 bytes becomes two lowercase hex digits (negative bytes are
      // formatted as unsigned), giving a 64-character string.
      promise.resolve(digest.joinToString("") { "%02x".format(it) })
    } catch (_: Exception) {
      promise.resolve("")
    }
  }

  /**
   * Converts ARGB to CSS #RRGGBBAA by moving alpha to the end, for example 0x80FF0000 becomes
   * "#ff000080".
   */
  private fun cssColor(value: Int) = "#%06x%02x".format(value and 0xffffff, Color.alpha(value))

  @ReactMethod
  fun accessibilityPreferences(promise: Promise) {
    try {
      val manager = captionManager()
      val style = CaptionStyleCompat.createFromCaptionStyle(manager.userStyle)
      val preferences = Arguments.createMap().apply {
        putBoolean("enabled", manager.isEnabled)
        putString("language", manager.locale?.toLanguageTag().orEmpty())
        putDouble("scale", manager.fontScale.toDouble())
        putString("color", cssColor(style.foregroundColor))
        putString("backgroundColor", cssColor(style.backgroundColor))
        putString("windowColor", cssColor(style.windowColor))
        putInt("edgeType", style.edgeType)
        putString("edgeColor", cssColor(style.edgeColor))
        val typeface = style.typeface
        putString(
          "family",
          listOf("monospace", "serif", "sans-serif-condensed", "cursive").firstOrNull {
            typeface != null && Typeface.create(it, typeface.style) == typeface
          } ?: "sans-serif",
        )
        putBoolean("bold", typeface?.isBold == true)
        putBoolean("italic", typeface?.isItalic == true)
        // The SDK check short-circuits, so isAudioDescriptionRequested is read only on API 33 and
        // above.
        putBoolean(
          "description",
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.getSystemService(AccessibilityManager::class.java).isAudioDescriptionRequested,
        )
      }
      promise.resolve(preferences)
    } catch (error: Exception) {
      promise.reject("CAPTIONS", "Could not read TV accessibility settings", error)
    }
  }

  @ReactMethod
  fun linkSettingsPane(railTag: Int, paneTag: Int, enter: Boolean, promise: Promise) {
    context.runOnUiQueueThread {
      try {
        val manager = UIManagerHelper.getUIManagerForReactTag(context, railTag)
        val rail = manager?.resolveView(railTag)
        val pane = manager?.resolveView(paneTag)
        if (rail == null || pane == null) {
          promise.resolve(false)
          return@runOnUiQueueThread
        }
        val destinations = ArrayList<android.view.View>()
        pane.addFocusables(destinations, android.view.View.FOCUS_FORWARD, 0)
        // The destination needs a real id because nextFocus links refer to views by id; hidden,
        // disabled or non-clickable controls are skipped.
        val destination = destinations.firstOrNull {
          it.isShown && it.isEnabled && it.isClickable && it.id != android.view.View.NO_ID
        }
        if (destination == null) {
          promise.resolve(false)
          return@runOnUiQueueThread
        }

        // Link D-pad left/right movement between the rail and the first usable pane control.
        rail.nextFocusRightId = destination.id
        destination.nextFocusLeftId = rail.id
        // When enter is false the links are set without moving focus and the call resolves true;
        // otherwise it resolves whether requestFocus succeeded.
        promise.resolve(!enter || destination.requestFocus())
      } catch (error: Exception) {
        promise.reject("SETTINGS_FOCUS", "Could not focus this settings pane", error)
      }
    }
  }

  @ReactMethod
  fun trackRoles(tag: Int, promise: Promise) {
    context.runOnUiQueueThread {
      try {
        val manager = UIManagerHelper.getUIManagerForReactTag(context, tag)
        val player = findPlayer(manager?.resolveView(tag))?.player
        val roles = Arguments.createMap()
        for (group in player?.currentTracks?.groups.orEmpty()) {
          val kind = when (group.type) {
            C.TRACK_TYPE_AUDIO -> "audio"
            C.TRACK_TYPE_TEXT -> "text"
            else -> continue
          }
          for (index in 0 until group.length) {
            val format = group.getTrackFormat(index)
            // Tracks without a format id, or matching none of the role checks below, are left out
            // of the map.
            val id = format.id ?: continue
            // The first matching check wins: a text track flagged both forced and caption is
            // labelled "Forced", while one also flagged as describing music and sound is labelled
            // "SDH".
            val role = when {
              kind == "audio" && format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0 -> "Audio description"
              format.roleFlags and C.ROLE_FLAG_COMMENTARY != 0 -> "Commentary"
              kind == "text" && format.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND != 0 -> "SDH"
              kind == "text" && format.selectionFlags and C.SELECTION_FLAG_FORCED != 0 -> "Forced"
              kind == "text" && format.roleFlags and C.ROLE_FLAG_CAPTION != 0 -> "Closed captions"
              else -> continue
            }
            roles.putString("$kind:$id", role)
          }
        }
        promise.resolve(roles)
      } catch (error: Exception) {
        promise.reject("TRACKS", "Could not read track roles", error)
      }
    }
  }

  @ReactMethod
  fun captionStyle(
    tag: Int,
    scale: Double,
    yellow: Boolean,
    background: Boolean,
    system: Boolean,
    promise: Promise
  ) {
    context.runOnUiQueueThread {
      try {
        val manager = UIManagerHelper.getUIManagerForReactTag(context, tag)
        val subtitleView = findPlayer(manager?.resolveView(tag))?.subtitleView
        if (subtitleView == null) {
          promise.resolve(false)
          return@runOnUiQueueThread
        }
        // Turning off embedded styles makes the style set below override any styling carried in
        // the subtitle stream.
        subtitleView.setApplyEmbeddedStyles(false)
        // In system mode the user's caption style and font scale are used, and the scale, yellow
        // and background arguments are ignored.
        if (system) {
          val accessibility = captionManager()
          subtitleView.setStyle(CaptionStyleCompat.createFromCaptionStyle(accessibility.userStyle))
          subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * accessibility.fontScale)
        } else {
          subtitleView.setFractionalTextSize(
            SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * scale.coerceIn(0.85, 1.5).toFloat(),
          )
          subtitleView.setStyle(
            CaptionStyleCompat(
              if (yellow) Color.YELLOW else Color.WHITE,
              if (background) 0xb3000000.toInt() else Color.TRANSPARENT,
              Color.TRANSPARENT,
              CaptionStyleCompat.EDGE_TYPE_OUTLINE,
              Color.BLACK,
              null,
            ),
          )
        }
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("CAPTIONS", "Subtitle style could not be applied")
      }
    }
  }

  @ReactMethod
  fun captionInset(tag: Int, controlsVisible: Boolean, promise: Promise) {
    context.runOnUiQueueThread {
      try {
        val manager = UIManagerHelper.getUIManagerForReactTag(context, tag)
        val subtitles = findPlayer(manager?.resolveView(tag))?.subtitleView
        if (subtitles == null) {
          promise.resolve(false)
          return@runOnUiQueueThread
        }
        // Padding is a fraction of the view height, raising captions to 30% when player controls
        // are visible and dropping them to 8% otherwise.
        subtitles.setBottomPaddingFraction(if (controlsVisible) 0.30f else 0.08f)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("CAPTION_INSET", "Caption position could not be updated", error)
      }
    }
  }

  @ReactMethod
  fun frameRate(tag: Int, enabled: Boolean, promise: Promise) {
    context.runOnUiQueueThread {
      try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          promise.resolve(false)
          return@runOnUiQueueThread
        }
        val manager = UIManagerHelper.getUIManagerForReactTag(context, tag)
        // Frame-rate strategy is an ExoPlayer method, so any other Player implementation resolves
        // false.
        val player = findPlayer(manager?.resolveView(tag))?.player as? ExoPlayer
        if (player == null) {
          promise.resolve(false)
          return@runOnUiQueueThread
        }
        // ONLY_IF_SEAMLESS lets the display switch refresh rate only when the switch is seamless;
        // OFF leaves the display rate unchanged.
        player.setVideoChangeFrameRateStrategy(
          if (enabled) C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
          else C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF,
        )
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("FRAME_RATE", "Frame-rate preference could not be applied", error)
      }
    }
  }

  @ReactMethod
  fun diagnostics(promise: Promise) {
    executor.execute {
      try {
        val reports = Arguments.createArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
          // pid 0 matches every process of this package, and at most the 5 most recent exit
          // records are returned; timestamp is in milliseconds and pss in kilobytes.
          for (entry in manager.getHistoricalProcessExitReasons(context.packageName, 0, 5)) {
            reports.pushMap(Arguments.createMap().apply {
              putDouble("time", entry.timestamp.toDouble())
              putInt("reason", entry.reason)
              putDouble("memoryKb", entry.pss.toDouble())
            })
          }
        }
        promise.resolve(reports)
      } catch (error: Exception) {
        promise.reject("DIAGNOSTICS", "Device diagnostics could not be read", error)
      }
    }
  }

  @ReactMethod
  fun profiling(enabled: Boolean, promise: Promise) {
    // Below API 36 the call resolves false without creating a profiler.
    if (Build.VERSION.SDK_INT < 36) {
      promise.resolve(false)
      return
    }
    try {
      // Disabling when no profiler exists is a successful no-op, so no profiler is built just to
      // turn it off.
      if (!enabled && profiler == null) {
        promise.resolve(true)
        return
      }
      val current = profiler ?: Api36PerformanceProfiler(context, executor).also {
        profiler = it
      }
      current.setEnabled(enabled)
      promise.resolve(true)
    } catch (error: Exception) {
      closeProfiler()
      promise.reject("PROFILING", "Performance profiling is unavailable on this device", error)
    } catch (error: LinkageError) {
      closeProfiler()
      promise.reject("PROFILING", "Performance profiling is unavailable on this device", error)
    }
  }

  /**
   * Close failures are swallowed so the field is always cleared, even when the profiler cannot
   * shut down cleanly.
   */
  private fun closeProfiler() {
    try {
      profiler?.close()
    } catch (_: Exception) {
    } catch (_: LinkageError) {
    }
    profiler = null
  }

  /**
   * The profiler is closed before the shared executor is shut down. shutdown lets queued tasks
   * finish, but any task submitted afterwards is rejected.
   */
  override fun invalidate() {
    context.unregisterComponentCallbacks(this)
    closeProfiler()
    executor.shutdown()
    super.invalidate()
  }
}
