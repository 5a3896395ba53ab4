package com.prinevel.library.tv

import android.os.Looper
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric started it from the manifest. */
val app get() = RuntimeEnvironment.getApplication() as MainApplication

/** A native module as JS finds it by name through MainApplication's reactHost. */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T = app.reactHost.currentReactContext!!.getNativeModule(name) as T

/** Calls a module method as JS does and waits for its promise. */
fun call(method: (TestPromise) -> Unit) = TestPromise().also(method).await()

/** A JS promise: [await] runs the main looper until the module settles it. */
class TestPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  fun await(seconds: Long = 20): TestPromise {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!settled.await(5, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle()
      if (System.nanoTime() > deadline) fail("The promise was not settled")
    }
    return this
  }
}
