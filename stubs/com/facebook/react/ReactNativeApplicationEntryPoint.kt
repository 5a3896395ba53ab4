// React Native stand-in (React Native cannot run on the JVM): its native libraries do not exist
// here, so loading only records that the application asked for it.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var isLoaded = false
    private set

  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    isLoaded = true
  }
}
