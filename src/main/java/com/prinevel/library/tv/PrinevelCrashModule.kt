/*
 * Exposes the crash reporter's stored summary to JavaScript and adds a file hashing call.
 * getLastCrash and clearLastCrash read and remove the single record kept by PrinevelCrashReporter.
 * sha256 streams a file through SHA-256 on a new thread and resolves with the lowercase hex
 * digest, or rejects with code hash_failed on any error.
 */
package com.prinevel.library.tv

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * JavaScript sees this module under the name "PrinevelCrashReporter", not the class name.
 */
class PrinevelCrashModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "PrinevelCrashReporter"

  @ReactMethod
  fun getLastCrash(promise: Promise) {
    // Resolves with null when no crash has been stored.
    promise.resolve(PrinevelCrashReporter.get(reactApplicationContext))
  }

  @ReactMethod
  fun clearLastCrash() {
    PrinevelCrashReporter.clear(reactApplicationContext)
  }

  @ReactMethod
  fun sha256(path: String, promise: Promise) {
    Thread {
      try {
        val filePath = if (path.startsWith("file://")) Uri.parse(path).path ?: path else path
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(File(filePath)).use { input ->
          val buffer = ByteArray(1024 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Reads go through a 1 MiB buffer, so memory use stays fixed whatever the file size.
            if (read > 0) digest.update(buffer, 0, read)
          }
        }
        promise.resolve(digest.digest().joinToString("") { "%02x".format(it) })
      } catch (e: Throwable) {
        promise.reject("hash_failed", "The downloaded update could not be verified.", e)
      }
    }.start()
  }
}
