/*
 * The Settings screen's smaller panels and the backup dialog's labels: the backup panel (show the
 * code, restore another wallet), the theme choice, the about text and the delete button. Restoring
 * and deleting wait until mining has stopped, since both change the address the miner is paid to.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortavel.app.data.Store

@Composable
internal fun ColumnScope.BackupPanel(running: Boolean, hasPass: Boolean, ctx: Context,
                                     onShow: () -> Unit, onRestore: () -> Unit) {
    Line("Backup code", if (Store.backedUp(ctx)) "saved" else "not saved yet")
    Text("The backup code is the wallet: whoever has it can spend from it.", color = mute, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The code is shown only behind the passphrase.
        Ghost(onShow, enabled = hasPass) { Text("SHOW CODE") }
        Ghost(onRestore, enabled = !running) { Text("RESTORE") }
    }
    if (!hasPass) Text("Set a passphrase first; the code is shown after it is typed.", color = mute, fontSize = 12.sp)
    if (running) Text("Stop mining to restore another wallet.", color = mute, fontSize = 12.sp)
}

/** System, light or dark: the chosen one is filled. */
@Composable
internal fun AppearanceMode(theme: String, onChange: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (mode in listOf("system", "light", "dark")) {
            if (mode == theme) Solid({ onChange(mode) }) { Text(mode.uppercase()) }
            else Ghost({ onChange(mode) }) { Text(mode.uppercase()) }
        }
    }
}

internal val aboutContent: @Composable ColumnScope.() -> Unit = {
    Line("Version", "1.0")
    Text("Keys are ML-DSA-44, addresses bech32m (sq1…), and each proof-of-work hash is Argon2id " +
        "over 64 MB. The node only indexes; your key never leaves this phone.", color = mute, fontSize = 12.sp)
}

@Composable
internal fun ColumnScope.DangerPanel(running: Boolean, onDelete: () -> Unit) {
    Text("Deleting removes the wallet from this phone. Only its backup code can bring it back.",
        color = mute, fontSize = 12.sp)
    Ghost(onDelete, enabled = !running) { Text("DELETE WALLET", color = hot) }
    if (running) Text("Stop mining to delete the wallet.", color = mute, fontSize = 12.sp)
}

internal val confirmLabel: @Composable RowScope.() -> Unit = { Text("I'VE WRITTEN IT DOWN") }

internal val copyLabel: @Composable RowScope.() -> Unit = { Text("COPY") }

internal val backupTitle: @Composable () -> Unit = { Text("Backup code", fontFamily = display) }
