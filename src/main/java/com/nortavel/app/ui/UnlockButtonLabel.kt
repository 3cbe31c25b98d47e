/*
 * Shows the unlock button's text.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The button label reads "CHECKING…" while an unlock is running. */
private class UnlockButtonLabel(private val busy: MutableState<Boolean>) {
  @Composable
  operator fun RowScope.invoke() {
    // Reading busy.value here makes the label recompose whenever unlockAttempt toggles it.
    Text(if (busy.value) "CHECKING…" else "UNLOCK")
  }
}
