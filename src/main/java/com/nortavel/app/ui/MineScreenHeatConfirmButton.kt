/*
 * Confirm button for the heat notice. It records acceptance in Store, hides the notice, and only
 * then calls begin, so mining starts after the acceptance is saved and the notice is closed.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nortavel.app.data.Store

@Composable
/**
 * "I understand, start" stamps the notice and begins mining.
 */
internal fun MineScreenHeatConfirmButton(
    ctx: Context,
    begin: () -> Unit,
    showHeatNotice: MutableState<Boolean>,
) {
    TextButton({
        Store.acceptHeatNotice(ctx)
        showHeatNotice.value = false
        begin()
    }) { Text("I understand, start") }
}
