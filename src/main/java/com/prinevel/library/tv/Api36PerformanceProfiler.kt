/*
 * Starts a system trace through ProfilingManager when enabled, unless a cancellation signal is
 * already held, and cancels it when disabled or closed. Both entry points synchronize on the
 * instance. The result callback runs on the given executor and logs either the saved file path or
 * the error message.
 */
package com.prinevel.library.tv

import android.content.Context
import android.os.CancellationSignal
import android.os.ProfilingManager
import android.os.ProfilingResult
import android.util.Log
import java.util.concurrent.Executor

/**
 * Records a system trace through ProfilingManager while enabled. The result, the trace's file path
 * or its error, is logged on the given executor.
 */
internal class Api36PerformanceProfiler(context: Context, private val executor: Executor) : PerformanceProfiler {
  /**
   * Construction throws UnsupportedOperationException when the service is missing, so callers must
   * be ready for that before using the profiler.
   */
  private val manager = context.getSystemService(ProfilingManager::class.java)
    ?: throw UnsupportedOperationException("ProfilingManager is unavailable")
  private var running: CancellationSignal? = null

  @Synchronized
  override fun setEnabled(enabled: Boolean) {
    if (!enabled) return close()
    if (running != null) return
    val signal = CancellationSignal().also { running = it }
    manager.requestProfiling(ProfilingManager.PROFILING_TYPE_SYSTEM_TRACE, null, "prinevel", signal, executor) { result ->
      synchronized(this) { if (running === signal) running = null }
      if (result.errorCode == ProfilingResult.ERROR_NONE) Log.i(TAG, "System trace saved to ${result.resultFilePath}")
      else Log.w(TAG, "System trace failed: ${result.errorMessage}")
    }
  }

  @Synchronized
  override fun close() {
    running?.cancel()
    running = null
  }

  private companion object {
    const val TAG = "PrinevelProfiling"
  }
}
