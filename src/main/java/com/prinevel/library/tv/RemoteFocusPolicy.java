package com.prinevel.library.tv;

public final class RemoteFocusPolicy {
  private RemoteFocusPolicy() {}

  /**
   * Horizontal offset < 0 means left and offset > 0 means right. Vertical offset < 0 means up and
   * offset > 0 means down. Left and right exits also require a horizontal neighbor; any other key
   * counts as an exit.
   */
  public static boolean isIntentionalExit(
      int keyCode,
      boolean hasFocus,
      boolean isActive,
      int horizontalOffset,
      int verticalOffset,
      boolean hasHorizontalNeighbor) {
    // Without focus or while inactive nothing counts as an exit, so every key, including unknown
    // ones, returns false here.
    if (!hasFocus || !isActive) {
      return false;
    }

    switch (keyCode) {
      case android.view.KeyEvent.KEYCODE_DPAD_UP:
        // A zero offset is never an exit, in either direction on either axis.
        return verticalOffset < 0;
      case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
        return verticalOffset > 0;
      case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
        return horizontalOffset < 0 && hasHorizontalNeighbor;
      case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
        return horizontalOffset > 0 && hasHorizontalNeighbor;
      default:
        return true;
    }
  }
}
