/*
 * Contract for a profiler that can be switched on or off and then closed.
 */
package com.prinevel.library.tv

internal interface PerformanceProfiler {
  fun close()

  fun setEnabled(enabled: Boolean)
}
