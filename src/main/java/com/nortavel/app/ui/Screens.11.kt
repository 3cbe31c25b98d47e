/*
 * Builds the settings screen: it reads the security, appearance and backup state from Store, Bio,
 * Session, MinerState and Look, then lays it out as numbered panels. Actions in the panels never
 * act directly; they set the single dialog string, and the when block at the end shows the
 * matching dialog. Dialogs that change stored settings bump tick, which makes the values read
 * through remember load again. A passphrase check can fill shownSeed, which opens a separate
 * backup-code alert on top of the screen.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortavel.app.core.hex
import com.nortavel.app.data.Bio
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store
import com.nortavel.app.mining.MinerState

@Composable
fun SettingsScreen(me: Store.Me, onWalletChanged: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val unlocked by Session.unlocked.collectAsState()
    // Only the running flag is used; it goes to BackupPanel and DangerPanel.
    val running = MinerState.ui.collectAsState().value.running

    var tick by remember { mutableIntStateOf(0) } // bumped to re-read stored settings after changes
    // Keyed on both tick and unlocked, so this reloads after a passphrase dialog finishes and
    // whenever the session locks or unlocks.
    val hasPass = remember(tick, unlocked) { Store.hasPassphrase(ctx) }
    // Keyed only on tick, so a change to fingerprint unlock shows up only once a callback bumps
    // tick.
    val bioOn = remember(tick) { Bio.enabled(ctx) }
    var dialog by remember { mutableStateOf<String?>(null) } // which dialog is open, or null
    var note by remember { mutableStateOf<String?>(null) }  // feedback line under the panels
    // These three remember calls have no keys, so they read Store once; after that, only the
    // setter lambdas passed to SecurityPanel update them, and bumping tick leaves them alone.
    var autoLock by remember { mutableFloatStateOf(Store.autoLockMinutes(ctx)) }
    var lockOnLeave by remember { mutableStateOf(Store.lockOnLeave(ctx)) }
    var wipe by remember { mutableStateOf(Store.clipboardWipe(ctx)) }
    val block by Look.blockCapture.collectAsState()
    val theme by Look.theme.collectAsState()
    var shownSeed by remember { mutableStateOf<String?>(null) }

    Screen(modifier) {
        Title("Settings", hexOf("SETTINGS"))

        // 01 Security
        Panel("Security", 1) {
            // The arguments are positional, so their order must match the SecurityPanel signature:
            // open the fingerprint dialog, bump tick, lock, the three setting pairs, the capture
            // block flag, then the change and set passphrase dialogs.
            SecurityPanel(hasPass, ctx, bioOn, unlocked, { dialog = "bio" }, { tick++ },
                { Session.lock() }, autoLock, { autoLock = it },
                lockOnLeave, { lockOnLeave = it },
                wipe, { wipe = it },
                block,
                { dialog = "change" }, { dialog = "set" })

        }

        // 02 Backup
        Panel("Backup", 2) {
            BackupPanel(running, hasPass, ctx, { dialog = "show" }, { dialog = "restore" })

        }
        // 03 Appearance

        Panel("Appearance", 3) {
            // The new theme goes to Look.setTheme; the theme value above updates when the Look
            // flow emits it.
            AppearanceMode(theme) { Look.setTheme(ctx, it) }

        }

        // 05 About
        Panel("About", 5, aboutContent)

        // 06 Danger
        Panel("Danger", 6) {
            // Deletion only sets the dialog; DeleteDialog receives hasPass as hasBackup.
            DangerPanel(running, { dialog = "delete" })
        }

        // Shared feedback line
        note?.let { Text(it, color = signal) }
    }

    // A null dialog, or any string not listed here, shows no dialog.
    when (dialog) {
        "set" -> PassphraseDialog(
            changing = false,
            onDone = { dialog = null; tick++ },
        )
        "change" -> PassphraseDialog(
            changing = true,
            onDone = { dialog = null; tick++ },
        )
        "delete" -> DeleteDialog(
            hasBackup = hasPass,
            onDismiss = { dialog = null },
            onDeleted = {
                Session.lock()
                onWalletChanged()
                note = "Wallet deleted. A new, empty one was made."
                tick++
            },
        )
        "server" -> ServerDialog(onDismiss = { dialog = null })
        "bio" -> AskPassDialog(
            title = "Turn fingerprint unlock on",
            onDismiss = { dialog = null },
            onPassphrase = { pass ->
                onBioUnlocked(ctx, { dialog = it }, { note = it }, { tick++ }, pass)
            },
        )
        "show" -> AskPassDialog(
            title = "Show the backup code",
            onDismiss = { dialog = null },
            onPassphrase = { u ->
                shownSeed = hex(u.keys.seed)
                dialog = null
            },
        )
        "restore" -> RestoreDialog(
            hasBackup = hasPass,
            onDismiss = { dialog = null },
            onRestored = {
                Session.lock()
                onWalletChanged()
                note = "Wallet restored."
                tick++
            },
        )
    }

    // Backup code reveal + backed-up confirmation
    shownSeed?.let { seed ->
        SecureWhileShown()
        // Only the confirm button marks the wallet as backed up; a tap outside clears shownSeed
        // without recording it. The copy button leaves the alert open.
        AlertDialog(
            onDismissRequest = { shownSeed = null },
            confirmButton = {
                TextButton(onClick = { Store.setBackedUp(ctx); shownSeed = null }, content = confirmLabel)
            },
            dismissButton = {
                TextButton(onClick = {
                    copy(ctx, seed, sensitive = true)
                    note = "Backup code copied. It clears from the clipboard in 60 s."
                }, content = copyLabel)
            },
            title = backupTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The code is split into groups of four characters for easier copying by hand,
                    // e.g. "a1b2c3d4e5" shows as "a1b2 c3d4 e5".
                    Text(seed.chunked(4).joinToString(" "), fontFamily = mono)
                    Text(
                        "Write it down exactly. Never type it into a website or send it to anyone, including the people behind Nortavel.",
                        color = mute,
                        fontSize = 12.sp,
                    )
                }
            },
        )
    }
}
