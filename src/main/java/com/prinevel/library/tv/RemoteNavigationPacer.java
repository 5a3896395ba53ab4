package com.prinevel.library.tv;

/**
 * Coalesces held TV-remote directions into a steady cadence.
 *
 * Keeps one deferred direction when the same key repeats within the 140 ms interval; a different
 * key dispatches at once and restarts the clock.
 */
public final class RemoteNavigationPacer {
  public static final long INTERVAL_MS = 140L;

  private int lastKey;
  private int pendingKey;
  private long lastDispatch;

  public long offer(int key, long now) {
    if (key != lastKey || now - lastDispatch >= INTERVAL_MS) {
      pendingKey = 0;
      lastKey = key;
      lastDispatch = now;
      return 0L;
    }

    pendingKey = key;
    // This returns the time left until the next slot; a repeat 50 ms after a dispatch returns 90
    // ms.
    return INTERVAL_MS - (now - lastDispatch);
  }

  public int drain(long now) {
    // Zero means nothing is pending. A drained key restarts the interval from now.
    if (pendingKey == 0 || now - lastDispatch < INTERVAL_MS) {
      return 0;
    }

    int key = pendingKey;
    pendingKey = 0;
    lastDispatch = now;
    return key;
  }

  public void cancelPending() {
    pendingKey = 0;
  }

  public void reset() {
    lastKey = 0;
    pendingKey = 0;
    lastDispatch = 0L;
  }
}
