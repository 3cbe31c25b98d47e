/*
 * Builds the wallet settings panel as a composable column body that the owning screen runs with
 * its own state cells, so the values survive while this object is rebuilt. Each control reads a
 * cell, writes it on change and persists the choice through Store. Dialog requests are only named
 * in the shared dialog cell, and the screen decides what to show.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortavel.app.data.Bio
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store

/** Content of the settings panel. The screen's state cells are handed in
 *  as parameters, so they stay remembered by the screen itself. */
class SettingsPanelContent(
    private val hasPass: Boolean,
    private val ctx: Context,
    private val bioOn: Boolean,
    private val unlocked: State<Boolean>,
    private val dialog: MutableState<String?>,
    private val tick: MutableIntState,
    private val autoLock: MutableFloatState,
    private val lockOnLeave: MutableState<Boolean>,
    private val wipe: MutableState<Boolean>,
    private val block: State<Boolean>,
) {
    /**
     * A composable ColumnScope member, like the other panel classes: the screen runs it inside a
     * Panel with `with(panel) { invoke() }`.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                    Line("Passphrase", if (hasPass) "set" else "not set")
                    // Reading unlocked.value here and below makes the panel recompose when the
                    // lock state changes.
                    Line("Wallet", if (unlocked.value) "unlocked" else "locked")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Only a key is written ("change" or "set", chosen by whether a passphrase
                        // exists), and the dialog's owner opens the matching dialog.
                        Ghost({ dialog.value = if (hasPass) "change" else "set" }) {
                            Text(if (hasPass) "CHANGE PASSPHRASE" else "SET A PASSPHRASE")
                        }
                        // The lock button appears only while unlocked, so it disappears once the
                        // state flips.
                        if (unlocked.value) Ghost({ Session.lock() }) { Text("LOCK NOW") }
                    }
                    // The whole fingerprint section is hidden when Bio reports no support, and not
                    // just disabled.
                    if (Bio.available(ctx)) {
                        // Opt-in biometric unlock.
                        Text(
                            if (bioOn)
                                "Fingerprint unlock is on. The passphrase always works too."
                            else
                                "Unlock with your fingerprint instead of typing the " +
                                "passphrase. The phone keeps a locked copy of the wallet " +
                                "key that only a strong fingerprint match opens; the " +
                                "passphrase is never stored.",
                            color = mute, fontSize = 12.sp
                        )
                        if (bioOn) {
                            // bioOn is a fixed constructor value, so the panel cannot see this
                            // change by itself; bumping tick writes a state cell the screen can
                            // read to rebuild the panel with a fresh value.
                            Ghost({
                                Bio.disable(ctx); tick.intValue++
                            }) { Text("TURN OFF FINGERPRINT") }
                        } else {
                            // Setup stays disabled until a passphrase exists, matching the message
                            // that the passphrase always keeps working.
                            Ghost(
                                { dialog.value = "bio" },
                                enabled = hasPass
                            ) { Text("SET UP FINGERPRINT UNLOCK") }
                        }
                    }
                    // The label truncates the slider's fractional value, so 7.8 shows as 7.
                    Text(
                        "Lock after ${autoLock.floatValue.toInt()} min without a tap",
                        color = mute, fontSize = 13.sp
                    )
                    // Dragging updates only the in-memory cell, and the value is stored once when
                    // the drag ends, truncated the same way as the label, so 7.8 is saved as 7.
                    Slider(
                        value = autoLock.floatValue,
                        onValueChange = { autoLock.floatValue = it },
                        valueRange = 1f..30f,
                        onValueChangeFinished = {
                            Store.setAutoLockMinutes(
                                ctx,
                                autoLock.floatValue.toInt()
                            )
                        }
                    )
                    // The cell is updated first so the switch moves at once, and then the choice
                    // is persisted.
                    SettingSwitch(
                        label = "Lock 60 s after leaving the app",
                        hint = "Also when the screen goes off",
                        checked = lockOnLeave.value,
                        onChange = { on ->
                            lockOnLeave.value = on; Store.setLockOnLeave(ctx, on)
                        }
                    )
                    SettingSwitch(
                        label = "Clear the clipboard 60 s after copying",
                        hint = "The backup code is always cleared",
                        checked = wipe.value,
                        onChange = { on -> wipe.value = on; Store.setClipboardWipe(ctx, on) }
                    )
                    // block is a read-only State, so this handler does not write it; the switch's
                    // position changes only when the state behind block does, while
                    // Look.blockCapture is set for the app-wide effect.
                    SettingSwitch(
                        label = "Block screenshots",
                        hint = "Of the whole app. The backup code is always blocked.",
                        checked = block.value,
                        onChange = { on ->
                            Store.setBlockCapture(ctx, on)
                            Look.blockCapture.value = on
                        }
                    )
    }
}
