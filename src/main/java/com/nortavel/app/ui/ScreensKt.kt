/*
 * Shows the wallet screen for one address. It polls address info, unspent outputs and node status
 * at 20, 30 and 60 second intervals, keeps form and dialog state in remembered Compose state, and
 * hands it all to WalletScreenContent. A send confirmation dialog shows while a plan is set, and
 * the passphrase dialog shows while changePass is true.
 */
@file:JvmName("ScreensKt")

package com.nortavel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store
import kotlinx.coroutines.launch

@Composable
internal fun WalletScreen(me: Store.Me, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumping retry changes the key given to both address polls and the key of the hasPass
    // remember.
    var retry by remember { mutableIntStateOf(0) }
    val info = polled(20_000, me.address to retry) { Store.api(ctx).address(me.address) }
    val utxos = polled(30_000, me.address to retry) { Store.api(ctx).utxos(me.address) }
    val status = polled(60_000) { Store.api(ctx).status() }
    val unlocked by Session.unlocked.collectAsState()
    var error by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var plan by remember { mutableStateOf<SendPlan?>(null) }
    var changePass by remember { mutableStateOf(false) }
    // The remembered result is reused until retry, unlocked or changePass changes.
    val hasPass = remember(retry, unlocked, changePass) { Store.hasPassphrase(ctx) }
    // Null utxos count as an empty list, so total is then 0.
    val total = (utxos ?: emptyList()).sumOf { it.value }

    Screen(modifier) { WalletScreenContent(info, me, ctx, error, total, hasPass, changePass, unlocked, amount, note, scope, busy, plan, retry) }

    plan?.let { SendConfirmDialog(it, busy, { plan = null }) { scope.launch { sendFromWallet(busy, ctx, me, it, status, amount, note, error, plan, retry) } } }
    // Closing the dialog increments retry, which makes hasPass read the stored passphrase flag
    // again.
    if (changePass) PassphraseDialog(false) { changePass = false; retry++ }
}
