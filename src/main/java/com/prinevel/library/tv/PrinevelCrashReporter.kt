/*
 * Keeps the latest uncaught exception as a short text summary in private SharedPreferences.
 * install wraps whatever default handler already exists. get and clear read and remove the single
 * stored entry. The handler writes the summary first and then passes the exception to the previous
 * handler.
 */
package com.prinevel.library.tv

import android.content.Context

object PrinevelCrashReporter {
  private const val PREFS = "prinevel_native_crash"
  private const val KEY = "last_crash"

  fun install(context: Context) {
    val current = Thread.getDefaultUncaughtExceptionHandler()
    // The early return stops repeated install calls from chaining the handler onto itself.
    if (current is PrinevelExceptionHandler) return
    val appContext = context.applicationContext
    Thread.setDefaultUncaughtExceptionHandler(PrinevelExceptionHandler(appContext, current))
  }

  fun get(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

  fun clear(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
  }

  private class PrinevelExceptionHandler(
    private val context: Context,
    private val previous: Thread.UncaughtExceptionHandler?
  ) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
      try {
        // Stores a short crash summary with URLs and path tokens redacted.
        val lines = buildString {
          append(throwable.javaClass.simpleName.take(80))
          append(": ")
          append((throwable.message ?: "native process failure").replace(Regex("https?://\\S+"), "[url]").take(240))
          append("\n")
          // Only the top 12 frames are kept, each cut to 180 characters.
          throwable.stackTrace.take(12).forEach { frame ->
            append(frame.toString().take(180))
            append("\n")
          }
        }.replace(Regex("/u/[^/\\s]+"), "/u/[token]").take(2200)
        // commit() is synchronous, so the write completes before control passes on; any error
        // while recording is swallowed so the previous handler still runs.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, lines).commit()
      } catch (_: Throwable) {
      }
      previous?.uncaughtException(thread, throwable)
    }
  }
}
