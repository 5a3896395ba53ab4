// React Native stand-in (React Native cannot run on the JVM): the host builds one
// ReactApplicationContext with every package's native modules, initializes Fresco as React Native
// does at start, follows the resumed activity and hands its results to the activity listeners.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactHostImpl(context: Context, packages: List<ReactPackage>) : ReactHost {
  private val reactContext = ReactApplicationContext(context)

  init {
    if (!Fresco.hasBeenInitialized()) Fresco.initialize(context)
    reactContext.modules = packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
    reactContext.modules.values.forEach { it.initialize() }
  }

  override val currentReactContext: ReactContext
    get() = reactContext

  override fun onHostResume(activity: Activity?) {
    reactContext.currentActivity = activity
  }

  override fun onHostPause(activity: Activity?) = Unit

  override fun onHostDestroy(activity: Activity?) {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    reactContext.onActivityResult(activity, requestCode, resultCode, data)

  override fun onNewIntent(intent: Intent) = reactContext.onNewIntent(intent)
}
