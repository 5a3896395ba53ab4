package com.prinevel.library.tv

import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity

/**
 * The launcher activity that hosts the React Native app. Every key event passes through
 * RemoteNavigationGuard, which paces held D-pad moves and restores lost list focus on TV.
 */
class MainActivity : ReactActivity() {
  private lateinit var navigationGuard: RemoteNavigationGuard

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    navigationGuard = RemoteNavigationGuard(this) { super.dispatchKeyEvent(it) }
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean = navigationGuard.handle(event)
}
