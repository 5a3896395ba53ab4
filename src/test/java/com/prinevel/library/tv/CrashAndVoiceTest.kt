/*
 * Exercises the crash reporter and voice search modules through their promise-based methods.
 * Crashes are thrown on a fresh thread over a recording handler, file digests are compared with a
 * known value, and speech recognition is answered through a Robolectric activity.
 */
package com.prinevel.library.tv

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashAndVoiceTest {
  private val crash get() = module<PrinevelCrashModule>("PrinevelCrashReporter")
  private val voice get() = module<VoiceSearchModule>("PrinevelVoiceSearch")

  @Test
  fun uncaughtExceptionIsRecordedRedactedAndForwarded() {
    val forwarded = mutableListOf<Throwable>()
    Thread.setDefaultUncaughtExceptionHandler { _, error -> forwarded += error }
    PrinevelCrashReporter.install(app)
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    PrinevelCrashReporter.install(app)
    // Installing twice leaves the same handler in place, so a second install does not wrap the
    // first.
    assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())

    val error = IllegalStateException("Player failed on https://cdn.example/v/1.m3u8?key=secret for /u/alice42/home")
    Thread { throw error }.apply { start(); join() }
    assertEquals(listOf<Throwable>(error), forwarded)
    val record = call { crash.getLastCrash(it) }.value as String
    // The whole URL, query included, becomes [url] and the path segment after /u/ becomes [token];
    // the record starts with the simple class name and the message.
    assertTrue(record, record.startsWith("IllegalStateException: Player failed on [url] for /u/[token]/home\n"))
    assertFalse("secret" in record || "alice42" in record)
    crash.clearLastCrash()
    assertNull(call { crash.getLastCrash(it) }.value)
  }

  @Test
  fun updateHashIsTheFilesSha256() {
    val file = File(app.filesDir, "update.bin").apply { writeText("abc") }
    val digest = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
    assertEquals(digest, call { crash.sha256(file.path, it) }.value)
    assertEquals(digest, call { crash.sha256("file://${file.path}", it) }.value)
    assertEquals("hash_failed", call { crash.sha256(File(app.filesDir, "missing.bin").path, it) }.code)
  }

  @Test
  fun voiceSearchResolvesTheFirstMatch() {
    assertEquals("NO_ACTIVITY", call { voice.listen(it) }.code)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Each answer starts one listen and checks that a second is refused while it waits. It then
    // feeds the recognizer result back and returns the first promise's outcome.
    val answer = { result: Int, matches: ArrayList<String>? ->
      val promise = TestPromise().also { voice.listen(it) }
      assertEquals("VOICE_ACTIVE", call { voice.listen(it) }.code)
      val started = shadowOf(activity).nextStartedActivityForResult
      assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
      shadowOf(activity).receiveResult(started.intent, result, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, matches))
      promise.await()
    }
    // The first match is trimmed and cut to 120 characters, so the padded 130-character string
    // yields 120 x's and the second match is ignored.
    assertEquals("x".repeat(120), answer(Activity.RESULT_OK, arrayListOf("  ${"x".repeat(130)} ", "y")).value)
    assertEquals("VOICE_CANCELLED", answer(Activity.RESULT_CANCELED, null).code)
    assertEquals("VOICE_EMPTY", answer(Activity.RESULT_OK, arrayListOf("   ")).code)
  }
}
