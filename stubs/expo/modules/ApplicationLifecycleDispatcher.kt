// Expo stand-in (Expo's Android code needs React Native's native libraries): passes the
// application's creation and configuration changes to Expo's lifecycle listeners.
package expo.modules

import android.app.Application
import android.content.res.Configuration

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) = Unit

  fun onConfigurationChanged(newConfig: Configuration) = Unit
}

object ApplicationLifecycleDispatcher {
  val listeners = mutableListOf<ApplicationLifecycleListener>()

  @JvmStatic
  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  @JvmStatic
  fun onConfigurationChanged(@Suppress("UNUSED_PARAMETER") application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
