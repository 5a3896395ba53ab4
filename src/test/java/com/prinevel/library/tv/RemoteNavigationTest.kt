/*
 * Sends D-pad key events through MainActivity's dispatchKeyEvent over a React scroll view of four
 * focusable rows, with the leanback system feature on or off. On TV a held repeat is expected to
 * wait for its slot; off TV each event moves focus at once.
 */
package com.prinevel.library.tv

import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.facebook.react.views.scroll.ReactScrollView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteNavigationTest {
  /** MainActivity showing a React scroll view of four focusable rows, the first focused. */
  private fun list(tv: Boolean): Pair<MainActivity, List<View>> {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
    // Window focus is granted so that requestFocus and key dispatch act as on a focused window.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
    val rows = List(4) { View(activity).apply { id = it + 1; isFocusable = true; minimumHeight = 200 } }
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; rows.forEach(::addView) }
    activity.findViewById<FrameLayout>(android.R.id.content).addView(ReactScrollView(activity).apply { addView(column) })
    shadowOf(Looper.getMainLooper()).idle()
    // Robolectric's activity reports the focus it is told of, where a device reads the window's.
    activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, new -> shadowOf(activity).setCurrentFocus(new) }
    rows[0].requestFocus()
    return activity to rows
  }

  private fun down(activity: MainActivity, repeat: Int, downTime: Long): Boolean {
    val now = SystemClock.uptimeMillis()
    // A non-zero repeat count together with the first event's downTime marks the key as held.
    return activity.dispatchKeyEvent(KeyEvent(downTime, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, repeat))
  }

  @Test
  fun heldMovesInAReactListArePacedOnTv() {
    val (activity, rows) = list(tv = true)
    val start = SystemClock.uptimeMillis()
    down(activity, 0, start)
    assertTrue(rows[1].isFocused)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    // The repeat 50 ms later is held back and sent when its 140 ms slot comes.
    assertTrue(down(activity, 1, start))
    assertTrue(rows[1].isFocused)
    // The first move was at start, so the 140 ms slot arrives after 50 + 89 + 1 ms; one
    // millisecond short of it, focus has not moved.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(89))
    assertTrue(rows[1].isFocused)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertTrue(rows[2].isFocused)
  }

  @Test
  fun keysPassStraightThroughOffTv() {
    val (activity, rows) = list(tv = false)
    val start = SystemClock.uptimeMillis()
    down(activity, 0, start)
    down(activity, 1, start)
    // Off TV both events move focus at once, from row 0 to row 2.
    assertTrue(rows[2].isFocused)
  }
}
