/*
 * Starts the app process and builds a React Native host through Expo's factory. onCreate installs
 * the crash handler before React Native loads, so failures during startup are recorded. It then
 * sets the new-architecture release level, loads React Native and notifies Expo's lifecycle
 * dispatcher, which also receives configuration changes. The ReactHost is built lazily on first
 * access from the autolinked package list plus four app-local packages.
 */
package com.prinevel.library.tv

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          add(QualityOfLifePackage())
          add(VoiceSearchPackage())
          add(PlaybackPlatformPackage())
          add(PrinevelCrashPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    PrinevelCrashReporter.install(this)
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // valueOf needs the exact enum constant name, hence the uppercase call; an unknown name
        // throws IllegalArgumentException and falls back to STABLE.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
