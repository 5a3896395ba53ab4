/*
 * Intercepts D-pad events on leanback devices while focus sits inside a React Native scroll view,
 * called a list here. Directional presses are offered to RemoteNavigationPacer. A nonzero delay
 * holds the press back, and flush later replays the keycode that pacer.drain returns as a fresh
 * down/up pair. A global focus listener tracks the owning list. When focus leaves it without
 * RemoteFocusPolicy calling the exit intentional, the listener schedules a recovery attempt on the
 * next animation frame that refocuses a view inside the list. While recovery keeps failing,
 * directional and select presses are swallowed.
 */
package com.prinevel.library.tv

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.facebook.react.R
import com.facebook.react.views.scroll.ReactHorizontalScrollView
import com.facebook.react.views.scroll.ReactScrollView

class RemoteNavigationGuard(private val activity: Activity, private val dispatch: (KeyEvent) -> Boolean) {
  /**
   * On non-TV devices no listener is installed and consume returns false, so handle only forwards
   * to dispatch.
   */
  private val tv = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
  private val handler = Handler(Looper.getMainLooper())
  private val pacer = RemoteNavigationPacer()
  private var scope: View? = null
  /**
   * Copy of the held-back press. flush reuses its meta state, device, scan code, flags and source.
   */
  private var pending: KeyEvent? = null
  private var lastFocus: View? = null
  private val lastBounds = Rect()
  private var lastDirection = 0
  /**
   * The current recovery attempt. It is compared by identity so frame callbacks from older
   * attempts do nothing.
   */
  private var recovery: (() -> Boolean)? = null
  /**
   * Down time of a swallowed tap, or -1, so that tap's ACTION_UP is swallowed too.
   */
  private var swallowedTapTime = -1L
  private var swallowedSelectTime = -1L

  private val flush = Runnable {
    val move = pending; pending = null
    if (move == null) return@Runnable
    // If window focus was lost, the list detached or focus moved to another list, the held move is
    // dropped instead of replayed.
    if (!activity.hasWindowFocus() || scope?.isAttachedToWindow != true || listFor(activity.currentFocus) != scope) return@Runnable pacer.reset()
    // A drained code of 0 means nothing is sent.
    val now = SystemClock.uptimeMillis(); val code = pacer.drain(now)
    if (code != 0) {
      dispatch(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, move.metaState, move.deviceId, move.scanCode, move.flags, move.source))
      dispatch(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, move.metaState, move.deviceId, move.scanCode, move.flags, move.source))
    }
  }

  init {
    if (tv) activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { old, new ->
      val owner = scope
      val destination = listFor(new)
      val previous = lastFocus
      if (Log.isLoggable("PrinevelNavigation", Log.VERBOSE))
        Log.v("PrinevelNavigation", "focus ${old?.id} -> ${new?.id}, scope=${owner?.id}, nextScope=${destination?.id}, direction=$lastDirection")
      // With no tracked list or remembered view, the new focus becomes the tracked position. adopt
      // resets first.
      if (owner == null || !owner.isAttachedToWindow || previous == null) return@addOnGlobalFocusChangeListener adopt(new, destination)
      if (new != null && destination == owner) return@addOnGlobalFocusChangeListener remember(new)
      // Attempts made 350 ms or more after this focus change that find no target reset all
      // tracking.
      val deadline = SystemClock.uptimeMillis() + 350L
      // Focus left the list, possibly because a cell was recycled; try to bring it back on the next frame.
      val attempt = attempt@{
        // Gives up if anything changed since the focus change: scope, attachment, window focus,
        // current focus or remembered view.
        if (scope != owner || !owner.isAttachedToWindow || !activity.hasWindowFocus() || activity.currentFocus != new || lastFocus != previous) {
          recovery = null; return@attempt false
        }
        val oldBounds = Rect(); val nextBounds = Rect()
        val oldVisible = old?.isAttachedToWindow == true && old.isShown && old.getGlobalVisibleRect(oldBounds)
        val newVisible = new?.getGlobalVisibleRect(nextBounds) == true
        // Vertical ranges intersect. For example, old 100–200 and new 150–250 give 250 > 100 and
        // 150 < 200, so true.
        val overlaps = nextBounds.bottom > oldBounds.top && nextBounds.top < oldBounds.bottom
        if (RemoteFocusPolicy.isIntentionalExit(lastDirection, oldVisible, newVisible, nextBounds.centerX() - oldBounds.centerX(), nextBounds.centerY() - oldBounds.centerY(), overlaps)) {
          adopt(new, destination)
          return@attempt false
        }
        // Fallbacks in order: the last focused view if it is still usable in this list, then a
        // view in the list with its ID, then the visible focusable in the list nearest to
        // lastBounds.
        val target = lastFocus?.takeIf { it.isAttachedToWindow && it.isFocusable && listFor(it) == owner } ?: lastFocus?.id?.let { owner.findViewById<View>(it) }?.takeIf(View::isFocusable) ?: owner.getFocusables(View.FOCUS_FORWARD).filter {
          it != owner && listFor(it) == owner && it.isShown && it.getGlobalVisibleRect(Rect())
        }.minByOrNull {
          val rect = Rect(); it.getGlobalVisibleRect(rect)
          // Long math keeps the squares from overflowing Int. For example, dx 3 and dy 4 give 25.
          val x = rect.centerX().toLong() - lastBounds.centerX(); val y = rect.centerY().toLong() - lastBounds.centerY()
          x * x + y * y
        }
        // Drops any held move so it is not replayed after refocusing.
        cancelPending()
        if (target != null) {
          recovery = null
          return@attempt target.requestFocus().also { if (it) Log.d("PrinevelNavigation", "Recovered focus after list cell recycling") }
        } else if (SystemClock.uptimeMillis() >= deadline) reset()
        false
      }
      recovery = attempt
      owner.postOnAnimation { if (recovery === attempt) attempt() }
    }
  }

  fun handle(event: KeyEvent) = consume(event) || dispatch(event)

  private fun adopt(view: View?, owner: View?) { reset(); if (view != null && owner != null) { scope = owner; remember(view) } }
  private fun remember(view: View) { lastFocus = view; val rect = Rect(); if (view.getGlobalVisibleRect(rect)) lastBounds.set(rect) }
  /**
   * EditText focus never belongs to a list. The settings rail and detail views, matched by native
   * ID tag, also count as no list.
   */
  private fun listFor(focus: View?) = if (focus is EditText) null else generateSequence(focus, { it.parent as? View }).firstOrNull { it is ReactScrollView || it is ReactHorizontalScrollView }?.takeUnless { it.getTag(R.id.view_tag_native_id) == "prinevel-settings-rail" || it.getTag(R.id.view_tag_native_id) == "prinevel-settings-detail" }

  private fun cancelPending() { handler.removeCallbacks(flush); pending = null; pacer.cancelPending() }

  /**
   * swallowedSelectTime is not cleared here.
   */
  fun reset() { cancelPending(); pacer.reset(); scope = null; lastFocus = null; lastDirection = 0; recovery = null; lastBounds.setEmpty(); swallowedTapTime = -1L }

  private fun consume(event: KeyEvent): Boolean {
    if (!tv) return false
    if (event.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) {
      // Releasing a repeating hold cancels the held move. An up is consumed only when it pairs
      // with a swallowed tap.
      if (event.action == KeyEvent.ACTION_UP) { if ((pending?.repeatCount ?: 0) > 0) cancelPending(); return (event.downTime == swallowedTapTime).also { if (it) swallowedTapTime = -1L } }
      if (event.action != KeyEvent.ACTION_DOWN) return false
      // A successful attempt clears recovery and handling continues. A failed attempt that is
      // still pending swallows the press.
      if (recovery?.let { !it() && recovery != null } == true) return true
      // Focus outside any list resets tracking and lets the press through.
      val owner = listFor(activity.currentFocus) ?: return reset().let { false }
      if (scope !== owner) { reset(); scope = owner }
      lastDirection = event.keyCode
      activity.currentFocus?.let(::remember)
      // A newer press replaces any held one. A delay of 0 passes the event on unchanged.
      val allowed = pacer.offer(event.keyCode, SystemClock.uptimeMillis()); handler.removeCallbacks(flush); pending = null
      if (allowed == 0L) return false
      pending = KeyEvent(event)
      if (event.repeatCount == 0) swallowedTapTime = event.downTime
      handler.postDelayed(flush, allowed); return true
    }
    val select = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
    if (select && event.action == KeyEvent.ACTION_UP && event.downTime == swallowedSelectTime) return true.also { swallowedSelectTime = -1L }
    // A select press during failing recovery is swallowed, along with its matching up.
    if (select && event.action == KeyEvent.ACTION_DOWN && recovery?.let { !it() && recovery != null } == true) { swallowedSelectTime = event.downTime; cancelPending(); return true }
    // Any other key down clears all tracking.
    if (event.action == KeyEvent.ACTION_DOWN) reset()
    return false
  }
}
