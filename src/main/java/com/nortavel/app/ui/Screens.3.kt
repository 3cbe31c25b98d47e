/*
 * Private Compose helpers: a row of link buttons that pass a URL to any app accepting a view
 * intent, a formatter that shows a word's uppercase UTF-8 bytes as hex, and a hook that polls a
 * fetch and holds its latest result in Compose state.
 */
package com.nortavel.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// ── helpers ──

@Composable
private fun ContactLine() {
    val ctx = LocalContext.current
    // Failures (e.g. no app to handle the link) are ignored.
    val open: (String) -> Unit = { url -> runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { open("https://vendor.example") }) { Text("vendor.example", color = AccentGreen, fontSize = 12.sp, fontFamily = Mono) }
        TextButton(onClick = { open("https://t.me/example_contact") }) { Text("@example_contact", color = AccentOrange, fontSize = 12.sp, fontFamily = Mono) }
    }
}

/**
 * For example, "ok" becomes "OK", whose bytes 0x4F and 0x4B give "4F 4B"; non-ASCII letters yield
 * several bytes each, and an empty word gives an empty string.
 */
private fun hexOf(word: String): String = word.uppercase().toByteArray(Charsets.UTF_8).joinToString(" ") { "%02X".format(it) }

// Re-fetches on the IO dispatcher every everyMs; a failed fetch keeps the last value.
@Composable
private fun <T> polled(everyMs: Long, key: Any? = Unit, fetch: suspend () -> T): T? {
    // Keyed on key, so a new key resets the value to null until a fetch succeeds.
    val state = remember(key) { mutableStateOf<T?>(null) }
    // A key change cancels and restarts this loop, and delay also follows failed fetches, so
    // errors never spin it.
    LaunchedEffect(key) { while (true) { runCatching { withContext(Dispatchers.IO) { fetch() } }.onSuccess { state.value = it }; delay(everyMs) } }
    return state.value
}
