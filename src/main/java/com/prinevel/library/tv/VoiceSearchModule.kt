/*
 * Bridges a JavaScript call to Android's speech recognizer. listen starts the recognition activity
 * and stores the promise in a single pending slot. onActivityResult, registered at construction,
 * then settles that promise with the trimmed top transcript or a coded rejection.
 */
package com.prinevel.library.tv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class VoiceSearchModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), ActivityEventListener {
    /**
     * Non-null only while a recognizer launch awaits its result; it is cleared before settling so
     * no promise is settled twice.
     */
    private var pending: Promise? = null

    init { context.addActivityEventListener(this) }

    override fun getName(): String = "PrinevelVoiceSearch"

    @ReactMethod
    fun listen(promise: Promise) {
        val activity = context.currentActivity ?: return promise.reject("NO_ACTIVITY", "Open Prinevel before using voice search")
        // Rejecting instead of overwriting keeps the first caller's promise from being orphaned.
        if (pending != null) return promise.reject("VOICE_ACTIVE", "Voice search is already listening")
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Search Prinevel")
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        try {
            // Set before launching; the catch clears it so a failed launch cannot block later
            // calls with VOICE_ACTIVE.
            pending = promise
            activity.startActivityForResult(intent, REQUEST)
        } catch (error: ActivityNotFoundException) {
            pending = null
            promise.reject("VOICE_UNAVAILABLE", "Install or enable Android speech recognition", error)
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results carrying other request codes belong to other listeners and are ignored.
        if (requestCode != REQUEST) return
        val promise = pending ?: return
        pending = null
        if (resultCode != Activity.RESULT_OK) return promise.reject("VOICE_CANCELLED", "Voice search was cancelled")
        // Null data, a missing list or an empty list all become "" and reject as VOICE_EMPTY; "
        // jazz " resolves as "jazz".
        val text = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.trim().orEmpty()
        // A 200-character transcript resolves to its first 120 characters.
        if (text.isBlank()) promise.reject("VOICE_EMPTY", "No speech was recognized") else promise.resolve(text.take(120))
    }

    override fun onNewIntent(intent: Intent) = Unit

    private companion object {
        const val REQUEST = 49_282
    }
}
