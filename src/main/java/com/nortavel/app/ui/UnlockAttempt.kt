/*
 * Checks the passphrase on Dispatchers.Default and reports through the shared states. busy spans
 * the whole attempt, and err gets the failure message.
 */
package com.nortavel.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.nortavel.app.data.Session
import com.nortavel.app.data.Store

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Try to unlock the store with the entered passphrase. A null result from
 * [com.nortavel.app.data.Store.unlock] is reported as a wrong passphrase.
 */
internal suspend fun unlockAttempt(
  context: Context,
  busy: MutableState<Boolean>,
  err: MutableState<String?>,
  pass: MutableState<String>
) {
  // busy is set before any work starts, so the UI shows the attempt is running.
  busy.value = true
  // Clears any stale message from an earlier try.
  err.value = null
  // Run the unlock off the main thread.
  runCatching { withContext(Dispatchers.Default) { Store.unlock(context, pass.value.toCharArray()) } }
    .onSuccess { session ->
      if (session != null) {
        Session.open(session.keys)
        // The entered passphrase is cleared only after a successful unlock.
        pass.value = ""
      } else err.value = "Wrong passphrase"
    }
    .onFailure { err.value = it.message }
  // This runs after success, a wrong passphrase and a thrown error alike, because runCatching
  // absorbs the exception.
  busy.value = false
}
