/*
 * Checks that at the test runtime's API level profiling cannot be enabled and capabilities report
 * it as unavailable.
 */
package com.prinevel.library.tv

import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilingTest {
  @Test
  fun profilingIsOffBelowApi36() {
    val platform = module<PlaybackPlatformModule>("PrinevelPlaybackPlatform")
    assertEquals(false, call { platform.profiling(true, it) }.value)
    assertEquals(false, (call { platform.capabilities(it) }.value as WritableMap).toHashMap()["profiling"])
  }
}
