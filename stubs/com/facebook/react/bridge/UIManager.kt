// React Native stand-in (React Native cannot run on the JVM): finds the native view of a tag.
package com.facebook.react.bridge

import android.view.View

interface UIManager {
  fun resolveView(reactTag: Int): View?
}
