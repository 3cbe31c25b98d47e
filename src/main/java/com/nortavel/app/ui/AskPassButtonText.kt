/*
 * Labels the passphrase button and reads busy, so the text shows CHECKING… while an unlock is
 * running.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AskPassButtonText(busy: MutableState<Boolean>) {
    Text(if (askPassBusy(busy)) "CHECKING…" else "OK")
}
