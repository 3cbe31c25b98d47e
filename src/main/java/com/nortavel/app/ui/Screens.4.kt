/*
 * Builds the mining screen from three live sources: miner state collected from MinerState.ui,
 * network status from polled, and a heat reading refreshed in a loop. Thread count and the
 * charging-only flag are seeded from Store and changed through setter lambdas handed to the
 * settings panel. The main button stops a running miner. Otherwise it starts one only after the
 * heat notice has been accepted, and starting first passes a notification-permission check.
 */
package com.nortavel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortavel.app.data.Store
import com.nortavel.app.mining.Heat
import com.nortavel.app.mining.MinerService
import com.nortavel.app.mining.MinerState
import kotlinx.coroutines.delay

@Composable
fun MineScreen(me: Store.Me, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val ui by MinerState.ui.collectAsState()
    val status = polled(20_000) { Store.api(context).status() }
    // remember keeps these values across recompositions, so Store is read only when the screen
    // enters composition.
    var threads by remember { mutableFloatStateOf(Store.threads(context)) }
    var onlyWhenCharging by remember { mutableStateOf(Store.chargingOnly(context)) }

    // The callback ignores the grant result, so the service starts whether the user allows or
    // denies notifications.
    val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        MinerService.start(context)
    }
    val maxThreads = MinerService.maxThreads()
    var heat by remember { mutableStateOf<Heat.Reading?>(Heat.read(context)) }
    var showHeatNotice by remember { mutableStateOf(false) }

    // Re-read the phone's heat every three seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // The loop ends only when LaunchedEffect's coroutine is cancelled as the screen leaves
        // composition, which interrupts the cancellable delay.
        while (true) {
            heat = Heat.read(context)
            delay(3_000)
        }
    }

    Screen(modifier) {
        Title("Nortavel", hexOf("NORTAVEL") + "  ·  SQZ")
        Text("Mined on phones. Recorded on Soqucoin.", color = mute)
        HeatWarning(heat, ui.stoppedFor)

        Panel("Network", 1) { networkContent(status) }
        Panel("This phone", 2) { thisPhoneContent(ui) }
        // The health panel appears only while Heat.read returns a non-null reading.
        heat?.let { reading -> Panel("Phone health", 3) { phoneHealthContent(reading) } }
        Panel("Settings", 4) {
            settingsContent(maxThreads, context, threads, { threads = it }, ui, onlyWhenCharging, { onlyWhenCharging = it })
        }

        val onStart = remember(context, notifyPermission) {
            {
                // POST_NOTIFICATIONS is a runtime permission from API 33 on. Older devices, or
                // devices that already grant it, start the service directly.
                if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else MinerService.start(context)
            }
        }
        // Keyed on ui so the lambda sees the current running flag. Otherwise a stale false could
        // start a miner that is already running.
        val onClick = remember(ui, context, onStart) {
            {
                if (ui.running) {
                    MinerService.stop(context)
                } else if (Store.heatNoticeAccepted(context)) {
                    onStart()
                } else {
                    // The dialog's confirm handler receives onStart, so accepting the notice
                    // continues into the same permission check.
                    showHeatNotice = true
                }
            }
        }
        Solid(onClick, Modifier.fillMaxWidth().height(56.dp)) { solidContent(ui) }

        if (showHeatNotice) {
            AlertDialog(
                onDismissRequest = { showHeatNotice = false },
                confirmButton = { heatNoticeConfirm(context, onStart, { showHeatNotice = it }) },
                dismissButton = { heatNoticeDismiss({ showHeatNotice = it }) },
                title = { heatNoticeTitle() },
                text = { heatNoticeText() },
            )
        }

        // The Found panel is shown only once at least one submission exists.
        if (ui.submissions.isNotEmpty()) {
            Panel("Found", 5) { foundContent(ui) }
        }
        Text("Address " + short_(me.address), color = mute, fontSize = 12.sp)
        ContactLine()
    }
}
