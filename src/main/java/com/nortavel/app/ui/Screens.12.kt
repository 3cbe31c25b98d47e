/*
 * Small helpers read or write the values held in Compose state objects, and a fingerprint handler
 * and a labelled settings switch build on them. The handler checks that the context can host a
 * biometric prompt, passes the vault key to Bio.enable, and reports the callback's result through
 * the shared status and counter states.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.nortavel.app.data.Bio
import com.nortavel.app.data.Store

/**
 * Reads the counter's current int, which the enable callback adds one to.
 */
private fun settingsScreenLambda168(state: MutableIntState): Int {
    return state.intValue
}

private fun settingsScreenLambda173(state: MutableState<String?>): String? {
    return state.value
}

private fun settingsScreenLambda176(state: MutableState<String>): String {
    return state.value
}

private fun settingsScreenLambda179(state: MutableFloatState): Float {
    return state.floatValue
}

private fun settingsScreenLambda182(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the switch's new value straight into the state, so each call replaces the previous one.
 */
private fun settingsScreenLambda183(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun settingsScreenLambda185(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun settingsScreenLambda186(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun settingsScreenLambda190(state: MutableState<String>): String {
    return state.value
}

// Turns on fingerprint unlock for the unlocked vault and reports the outcome.
private fun settingsScreenLambda204Lambda203(
    context: Context,
    errorState: MutableState<String?>,
    statusState: MutableState<String>,
    counterState: MutableIntState,
    unlocked: Store.Unlocked
) {
    // Bio.enable takes a FragmentActivity, so any other Context leaves this null and only a status
    // message is set.
    var activity: androidx.fragment.app.FragmentActivity? = null
    settingsScreenLambda174(errorState, null)
    if (context is androidx.fragment.app.FragmentActivity) {
        activity = context
    }
    if (activity == null) {
        settingsScreenLambda177(statusState, "Fingerprint unlock is not available here.")
    } else {
        // The callback gets null on success and a message otherwise; the message is shown as the
        // status in place of the success text.
        Bio.enable(activity, unlocked.vaultKey) { error ->
            settingsScreenLambda177(statusState, error ?: "Fingerprint unlock is on.")
            // The counter goes up after every result, success or failure, for example from 2 to 3.
            settingsScreenLambda169(counterState, settingsScreenLambda168(counterState) + 1)
        }
    }
}

@Composable
private fun SettingSwitch(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Giving the text column weight 1 lets it take the leftover width, so the switch stays at the
    // row's end and long titles wrap instead of pushing it out.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title)
            // The subtitle is drawn at 12 sp in the getMute colour under the title.
            Text(subtitle, color = getMute(), fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
