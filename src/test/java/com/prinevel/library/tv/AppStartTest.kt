/*
 * Starts the app under Robolectric and checks what launch sets up. It covers the crash handler as
 * the default uncaught handler, the React Native new-architecture entry point, the activity as the
 * React context's current activity, and four named native modules. It also checks that
 * configuration changes are forwarded to Expo lifecycle listeners.
 */
package com.prinevel.library.tv

import android.content.res.Configuration
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.bridge.NativeModule
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsFromTheManifestAndHostsTheModules() {
    // The handler is matched by its simple class name, so renaming that class breaks this check.
    assertEquals("PrinevelExceptionHandler", Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.simpleName)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(true, ReactNativeApplicationEntryPoint.isLoaded)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertSame(activity, app.reactHost.currentReactContext!!.currentActivity)
    val names = listOf("PrinevelQualityOfLife", "PrinevelVoiceSearch", "PrinevelPlaybackPlatform", "PrinevelCrashReporter")
    for (name in names) assertEquals(name, module<NativeModule>(name).getName())
    println("${activity.javaClass.simpleName} started; JS can reach ${names.joinToString()}")

    val seen = mutableListOf<Configuration>()
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        seen += newConfig
      }
    }
    val landscape = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.onConfigurationChanged(landscape)
    // singleOrNull requires exactly one listener call for the one change; the static listener list
    // is cleared afterwards so other tests do not inherit it.
    assertNotNull(seen.singleOrNull())
    ApplicationLifecycleDispatcher.listeners.clear()
  }
}
