/*
 * Shows the locked-wallet prompt with a passphrase field, an Unlock button and, when Bio.enabled
 * allows it, a fingerprint button. Both paths turn a secret into keys through Store and pass them
 * to Session.open. Failures appear as text under the field. The password, error and busy values
 * are remembered Compose state that both buttons read and write.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.nortavel.app.data.Bio
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store
import kotlinx.coroutines.launch

@Composable
fun UnlockPanel() {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Text(
        "The wallet is locked. Mining carries on regardless.",
        color = Mute,
        fontSize = 13.sp,
    )
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text("Passphrase") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
    error?.let { Text(it, color = Hot, fontSize = 13.sp) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Solid(
            onClick = {
                scope.launch {
                    // Setting busy first disables both buttons and swaps in the spinner. Clearing
                    // error removes any message left from an earlier attempt.
                    busy = true; error = null
                    try {
                        val k = Store.unlock(ctx, password)
                        Session.open(k)
                    } catch (e: Throwable) {
                        // The ifBlank covers an empty or whitespace message, and the elvis covers
                        // a null one. Both fall back to "Unlock failed.".
                        error = e.localizedMessage?.ifBlank { "Unlock failed." } ?: "Unlock failed."
                    }
                    // This sits after the try/catch, so it runs after both success and failure and
                    // the button becomes usable again.
                    busy = false
                }
            },
            enabled = !busy && password.isNotEmpty(),
        ) {
            // While busy, the button shows a 16dp spinner and "Deriving key" in place of "Unlock".
            if (busy) {
                CircularProgressIndicator(strokeWidth = 2.dp, color = BgDeep, modifier = Modifier.height(16.dp).width(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("Deriving key")
            } else { Text("Unlock") }
        }
        if (Bio.enabled(ctx)) {
            // The click does nothing if the context is not a FragmentActivity. If the callback has
            // neither a key nor an err, the current error is left unchanged.
            Ghost(
                onClick = {
                    val activity = ctx as? FragmentActivity ?: return@Ghost
                    Bio.unlock(activity) { key, err ->
                        if (key != null) {
                            // runCatching turns a thrown exception into null. A throw and a null
                            // result therefore show the same fallback message.
                            val keys = runCatching { Store.unlockWithKey(ctx, key) }.getOrNull()
                            if (keys != null) Session.open(keys)
                            else error = "Fingerprint unlock failed. Use the passphrase."
                        } else if (err != null) error = err
                    }
                },
                enabled = !busy,
            ) { Text("Use fingerprint") }
        }
    }
}
