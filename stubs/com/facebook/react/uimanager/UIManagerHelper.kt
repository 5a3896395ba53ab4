// React Native stand-in (React Native cannot run on the JVM): a view's react tag is its view id,
// so a tag resolves to the view with that id in the current activity.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UIManager

object UIManagerHelper {
  @JvmStatic
  fun getUIManagerForReactTag(context: ReactContext, @Suppress("UNUSED_PARAMETER") reactTag: Int): UIManager? =
    object : UIManager {
      override fun resolveView(reactTag: Int): View? = context.currentActivity?.findViewById(reactTag)
    }
}
