// React Native stand-in (React Native cannot run on the JVM): the application's context as the
// native modules see it, with the resumed activity, the activity listeners and the modules that
// JS can look up by name.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    internal set
  internal var modules: Map<String, NativeModule> = emptyMap()
  private val activityEventListeners = mutableListOf<ActivityEventListener>()

  fun getNativeModule(moduleName: String): NativeModule? = modules[moduleName]

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners += listener
  }

  fun runOnUiQueueThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }

  internal fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityEventListeners.toList().forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  internal fun onNewIntent(intent: Intent) = activityEventListeners.toList().forEach { it.onNewIntent(intent) }
}

class ReactApplicationContext(base: Context) : ReactContext(base)
