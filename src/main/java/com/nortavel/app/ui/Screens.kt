/*
 * Text formatters and small Compose building blocks for the app's screens. The private helpers
 * turn raw values into display strings: shortened IDs, grouped whole numbers, four-decimal amounts
 * and human-readable durations. Panel, Line and Solid are the shared layout pieces, using the
 * package's `rule`, `signal`, `fg`, `mute` and `mono` styling.
 */
@file:JvmName("ScreensKt")

package com.nortavel.app.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.nortavel.app.core.Bech32m
import com.nortavel.app.core.Keys
import com.nortavel.app.core.Rules
import com.nortavel.app.core.Tx
import com.nortavel.app.core.TxOut
import com.nortavel.app.core.hex
import com.nortavel.app.data.Bio
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store
import com.nortavel.app.mining.Heat
import com.nortavel.app.mining.MinerService
import com.nortavel.app.mining.MinerState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val FEE_RATE = 1500L
internal const val FIND_FEE_SHORS = 1629000L

// Long IDs/addresses are shortened to their first 10 and last 6 characters.
internal fun short(a: String) = if (a.length > 20) "${a.take(10)}…${a.takeLast(6)}" else a

// Whole number with thousands separators, or a dash if the text is not a number.
internal fun sqz(v: String?): String {
    // A null or non-numeric value returns the dash early; otherwise "1234567" becomes "1,234,567",
    // with the separator taken from the default locale.
    val n = v?.toLongOrNull() ?: return "–"
    return String.format("%,d", n)
}

// Amount in shors shown with four decimals (1e8 shors per unit).
internal fun soq(shors: Long): String = String.format("%.4f", shors / 1e8)

/**
 * Bordered full-width column with 8 dp between children; the index is zero-padded, so 3 shows as
 * "[03] ", and it appears only when a title is given.
 */
@Composable
fun Panel(title: String? = null, index: Int? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().border(2.dp, rule).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (title != null) {
            Row {
                if (index != null) Text(
                    String.format("[%02d] ", index),
                    style = MaterialTheme.typography.labelMedium, color = signal,
                )
                Text(title.uppercase(), style = MaterialTheme.typography.labelMedium, color = fg)
            }
        }
        content()
    }
}

/**
 * The weighted label is measured after the value, so a long label shrinks while the value keeps
 * its full width.
 */
@Composable
fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        Text(label.uppercase(), style = MaterialTheme.typography.labelSmall, color = mute,
            modifier = Modifier.weight(1f, fill = false).padding(end = 12.dp))
        Text(value, fontFamily = mono, fontSize = 13.sp, color = fg)
    }
}

/**
 * Material Button with square corners, passing the other arguments through unchanged.
 */
@Composable
fun Solid(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
          content: @Composable RowScope.() -> Unit) {
    Button(onClick, modifier = modifier, enabled = enabled, shape = RectangleShape, content = content)
}

/*
 * Shared Compose building blocks for screens: a square-cornered outlined button whose border dims
 * when disabled, a private full-size column that scrolls vertically with fixed padding and
 * spacing, and an uppercase heading. The heading can show a label between two rules, and it always
 * shows a blinking block cursor after the title.
 */
// Bordered ghost button, a scrolling screen frame and a heading with an animated cursor.
@Composable
fun Ghost(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Only the border reacts to enabled, switching from rule to mute; contentColor is fixed to fg,
    // so disabled text uses the library's default disabled color.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RectangleShape,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = fg,
        ),
        border = BorderStroke(2.dp, if (enabled) rule else mute),
        content = content,
    )
}
/**
 * The caller's modifier goes first, so its size or padding wraps the whole frame. Padding comes
 * after verticalScroll, so the margins scroll with the content. The scroll gives children
 * unbounded height, so fillMaxHeight or weight inside cannot fill the screen.
 */
@Composable
private fun Screen(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
@Composable
fun Title(title: String, label: String? = null) {
    Column {
        // With a null label the rules and the 10.dp spacer are skipped, so the title sits at the
        // top of the column.
        if (label != null) {
            HorizontalDivider(thickness = 2.dp, color = rule)
            Text(
                label.uppercase(),
                color = mute,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            HorizontalDivider(thickness = 2.dp, color = rule)
            Spacer(Modifier.height(10.dp))
        }
        // Each Title runs its own transition. Over 1000 ms the easing returns 0 until the halfway
        // point, so opacity holds at 1 for 500 ms, then jumps to 0 for 500 ms, and the default
        // restart snaps it back to 1.
        val blink = rememberInfiniteTransition(label = "cursor")
        // Step easing: the cursor is either fully visible or hidden, giving a hard blink.
        val opacity by blink.animateFloat(
            initialValue = 1f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(
                animation = tween(1000, easing = remember { Easing { if (it < 0.5f) 0f else 1f } }),
            ),
            label = "cursor",
        )
        // Bottom alignment plus lineHeight equal to fontSize keeps the cursor near the bottom of
        // the letters instead of floating in extra leading.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                title.uppercase(),
                color = fg,
                fontFamily = display,
                fontSize = 34.sp,
                lineHeight = 34.sp,
            )
            // Alpha is applied before background, so the fill blinks.
            Box(
                modifier = Modifier
                    .padding(start = 4.dp, bottom = 6.dp)
                    .size(width = 22.dp, height = 7.dp)
                    .alpha(opacity)
                    .background(signal),
            )
        }
    }
}

/*
 * Private Compose helpers: a row of link buttons that pass a URL to any app accepting a view
 * intent, a formatter that shows a word's uppercase UTF-8 bytes as hex, and a hook that polls a
 * fetch and holds its latest result in Compose state.
 */
// ── helpers ──

@Composable
internal fun ContactLine() {
    val ctx = LocalContext.current
    // Failures (e.g. no app to handle the link) are ignored.
    val open: (String) -> Unit = { url -> runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { open("https://vendor.example") }) { Text("vendor.example", color = fg, fontSize = 12.sp, fontFamily = mono) }
        TextButton(onClick = { open("https://t.me/example_contact") }) { Text("@example_contact", color = signal, fontSize = 12.sp, fontFamily = mono) }
    }
}

/**
 * For example, "ok" becomes "OK", whose bytes 0x4F and 0x4B give "4F 4B"; non-ASCII letters yield
 * several bytes each, and an empty word gives an empty string.
 */
internal fun hexOf(word: String): String = word.uppercase().toByteArray(Charsets.UTF_8).joinToString(" ") { "%02X".format(it) }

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

/*
 * Builds the mining screen from three live sources: miner state collected from MinerState.ui,
 * network status from polled, and a heat reading refreshed in a loop. Thread count and the
 * charging-only flag are seeded from Store and changed through setter lambdas handed to the
 * settings panel. The main button stops a running miner. Otherwise it starts one only after the
 * heat notice has been accepted, and starting first passes a notification-permission check.
 */
@Composable
fun MineScreen(me: Store.Me, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val uiState = MinerState.ui.collectAsState()
    val ui by uiState
    val status = polled(20_000) { Store.api(context).status() }
    // remember keeps these values across recompositions, so Store is read only when the screen
    // enters composition.
    val threads = remember { mutableFloatStateOf(Store.threads(context).toFloat()) }
    val onlyWhenCharging = remember { mutableStateOf(Store.chargingOnly(context)) }

    // The callback ignores the grant result, so the service starts whether the user allows or
    // denies notifications.
    val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        MinerService.start(context)
    }
    val maxThreads = MinerService.maxThreads()
    var heat by remember { mutableStateOf<Heat.Reading?>(Heat.read(context)) }
    val heatNotice = remember { mutableStateOf(false) }
    var showHeatNotice by heatNotice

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

        Panel("Network", 1) { with(NetworkInfoPanel(status)) { invoke() } }
        Panel("This phone", 2) { with(MinerStatsPanel(uiState)) { invoke() } }
        // The health panel appears only while Heat.read returns a non-null reading.
        heat?.let { reading -> Panel("Phone health", 3) { with(HeatPanel(reading)) { invoke() } } }
        Panel("Settings", 4) {
            MineScreenPanel(maxThreads, context, threads, uiState, onlyWhenCharging)
        }

        val onStart: () -> Unit = remember(context, notifyPermission) {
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
        val onClick: () -> Unit = remember(ui, context, onStart) {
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
        Solid(onClick, Modifier.fillMaxWidth().height(56.dp)) { MineScreenToggleLabel(uiState) }

        if (showHeatNotice) {
            AlertDialog(
                onDismissRequest = { showHeatNotice = false },
                confirmButton = { MineScreenHeatConfirmButton(context, onStart, heatNotice) },
                dismissButton = { MineScreenHeatDismissButton(heatNotice) },
                title = { heatNoticeTitle() },
                text = { heatNoticeText() },
            )
        }

        // The Found panel is shown only once at least one submission exists.
        if (ui.submissions.isNotEmpty()) {
            Panel("Found", 5) { with(MinerSubmissionsPanel(uiState)) { invoke() } }
        }
        Text("Address " + short(me.address), color = mute, fontSize = 12.sp)
        ContactLine()
    }
}

@Composable
private fun heatNoticeTitle() = Text("Before you start", fontFamily = display)

@Composable
private fun heatNoticeText() = Text(
    "Mining keeps the processor busy, and the phone gets warm. Nortavel pauses at 42°C until the " +
        "battery is back under 38°C, and stops at 45°C or when Android reports critical heat. Keep " +
        "the phone out of the sun and off cushions. These safeguards are software and could fail.",
    color = mute, fontSize = 13.sp,
)

/*
 * Cards of the mining screen drawn from values the caller passes in: a network JSON object and a
 * heat reading. The network card reads the JSON only through org.json opt* calls, so a missing key
 * becomes an empty string, 0, false or null and never throws, and it returns early, stage by
 * stage, on missing, undeployed or unlaunched data. FeeJar and duration are its helpers.
 */

@Composable
fun heatColour(reading: Heat.Reading): Color = when {
    reading.tooHot || reading.mustStop -> hot
    reading.warm -> warn
    else -> fg
}

@Composable
private fun HeatWarning(reading: Heat.Reading?, stoppedReason: String?) {
    // A stop reason always wins over the live reading. A null reading, or one that is neither warm
    // nor hot, returns before any Card is drawn.
    val (colour, text) = when {
        stoppedReason != null -> hot to
            "Mining stopped for safety: the $stoppedReason. Let the phone cool down " +
                "before starting again."
        reading == null -> return
        // Temperatures are rounded to whole degrees, so 41.6 shows as 42. The degree limits in
        // these messages are fixed text and are not read from the reading.
        reading.mustStop || reading.tooHot -> hot to
            "Too hot: battery at ${"%.0f".format(reading.tempC)}°C. Mining is paused " +
                "until it is back under 38°C and stops completely at 45°C."
        reading.warm -> warn to
            "Getting warm: battery at ${"%.0f".format(reading.tempC)}°C. Mining pauses " +
                "at 42°C. Taking the case off or moving somewhere cooler helps."
        else -> return
    }
    // The background is the warning colour at 15% alpha, and the text uses the same colour at full
    // strength.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = colour.copy(alpha = 0.15f)),
    ) { Text(text, Modifier.padding(14.dp), color = colour, fontWeight = FontWeight.Bold) }
}

@Composable
fun NetworkInfo(network: JSONObject?) {
    // When the network data is null, only a connecting line is drawn and nothing below it.
    if (network == null) return Text("Connecting…", color = mute)
    // On the test network (SQX) the coins mean nothing; say so loudly so nobody expects value.
    network.optString("net").takeIf { it == "test" }?.let { Text("TEST NETWORK (tag SQX): coins here are worthless test coins", color = warn, fontWeight = FontWeight.Bold) }
    // A missing "deployed" key reads as false, so any incomplete object stops here and shows only
    // the indexed block height.
    if (!network.optBoolean("deployed")) {
        Text("Not launched yet. The launch block will be announced.")
        Line("SOQ block", network.optString("indexedHeight"))
        return
    }
    // Deployed but not launched yet: show the launch block and roughly how long until it.
    val launchHeight = network.optJSONObject("genesis")?.optInt("launchHeight") ?: 0
    val soqTip = network.optInt("indexedHeight")
    if (!network.optBoolean("launched")) {
        // Each remaining block is counted as 60 seconds. For example, launch 1000 with tip 880
        // gives 120 × 60 = 7200 s, which duration turns into "120 minutes". A tip already past
        // launch gives a negative value, which shows as "moments".
        val seconds = (launchHeight - soqTip) * 60.0
        Text("Launches at SOQ block $launchHeight, about ${duration(seconds)} from now.")
        return
    }

    // A missing or non-numeric "minted" value counts as 0, so the bar starts empty.
    val minted = network.optString("minted").toDoubleOrNull() ?: 0.0
    // The fill is the minted amount over 21 billion, clamped to 0..1; for example, 2.1e9 minted
    // gives 0.1. The remember keyed on minted keeps the same lambda until that value changes.
    LinearProgressIndicator(remember(minted) { { (minted / Rules.CAP).toFloat().coerceIn(0f, 1f) } }, Modifier.fillMaxWidth().height(14.dp).border(2.dp, rule).padding(2.dp), color = signal, trackColor = paper, gapSize = 0.dp, drawStopIndicator = {})
    Line("Mined", "${sqz(network.optString("minted"))} of 21B")
    Line("Reward per find", "${sqz(network.optString("reward"))} SQZ")
    Line("Finds so far", sqz(network.optString("mints")))
    Line("Holders", sqz(network.optString("holders")))

    // Expected hashes per find, divided by 60, as an estimate of the network's hash rate.
    network.optString("expectedHashesPerMint").toDoubleOrNull()?.let { hps ->
        Line("Network speed (est.)", "${"%,.0f".format(hps / 60)} H/s")
    }
    // This shows the indexed height that was read as an int above, so a missing key shows 0.
    Line("SOQ block", "$soqTip")
    // The fee jar row draws only when a relay object with an integer balance is present.
    FeeJar(network)
}

@Composable
private fun FeeJar(network: JSONObject) {
    // Without a relay object, the row is left out.
    val relay = network.optJSONObject("relay") ?: return
    // A balance that is missing or not an integer also leaves the row out.
    val balance = relay.optString("balance").toLongOrNull() ?: return
    // Base units the relay spends per day.
    val perDay = 2.34576e9
    // The runway is the balance divided by the fixed daily spend above.
    val daysLeft = balance.toDouble() / perDay
    // Two days or more show as a whole number, and less shows one decimal; for example, 1.46
    // becomes "1.5 days".
    val runway = if (daysLeft >= 2) "${"%.0f".format(daysLeft)} days" else "${"%.1f".format(daysLeft)} days"
    // The balance is divided by 1e8 to give SOQ and is shown with grouping separators and one
    // decimal.
    Line("Fee jar", "${"%,.1f".format(balance / 1e8)} SOQ · $runway")
}

/** A span of time in rough words. */
fun duration(seconds: Double): String {
    // Minutes are truncated toward zero. From 2880 minutes up the result is whole days, from 121
    // to 2879 it is whole hours, from 2 to 120 it is minutes, and anything lower is "moments". For
    // example, 2160 minutes gives "36 hours".
    val m = (seconds / 60).toLong()
    return when {
        m >= 1440 * 2 -> "${m / 1440} days"
        m > 120 -> "${m / 60} hours"
        m > 1 -> "$m minutes"
        else -> "moments"
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WhatIsThis() {
    // The card holds only fixed text and does not depend on any parameter.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("NO BLOCKCHAIN ON THIS PHONE", color = signal, fontWeight = FontWeight.Bold)
            Text("Your phone keeps nothing. It talks to a proxy that holds the chain and holds a vote on every other phone, and it counts for nothing without yours. You and this phone only hold the key. There is one state, on the server; your phone only asks and signs. ")
            Text("Two chains, one token: windows are on the Soq chain, finds are the child SQZ chain. This app is turning your phone into a voting node, and to do that it has to show you exactly what it is doing, since you did not likely notice that part.", color = mute,)
            Text("Equal hardware, even sighting each region, no last-lead edge. This is how one huge miner CANNOT bully their way past a thousand small ones. EACH phone sees REGIONS of the other phones activations; the union of all honest reports reconstructs the same global stake map every other phone computes, enough to vote on laws, allocate emission, and put an absurd price on faking it. And none of it keeps a single copy of anyone's stake, capacity, region, or device to forge, steal, or sell.", color = mute,)
            // The chips have empty click handlers, so they act as labels only.
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) { listOf("powering overnight", "charger", "wifi", "not thermal throttling").forEach { AssistChip(onClick = {}, label = { Text(it) }) } }
            Text("Found for real: if your phone has been rendered off the average hash share by a thermal leap (≥30 s of sustained ≥10% drift after a warm-up), the phone shows a honest percentile per amount, it is never a claim, because the phone cannot verify SOQ's stake without trusting the node.", color = mute,)
        }
    }
}

/*
 * Shows the locked-wallet prompt with a passphrase field, an Unlock button and, when Bio.enabled
 * allows it, a fingerprint button. Both paths turn a secret into keys through Store and pass them
 * to Session.open. Failures appear as text under the field. The password, error and busy values
 * are remembered Compose state that both buttons read and write.
 */
@Composable
fun UnlockPanel() {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Text(
        "The wallet is locked. Mining carries on regardless.",
        color = mute,
        fontSize = 13.sp,
    )
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text("Passphrase") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
    error?.let { Text(it, color = hot, fontSize = 13.sp) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Solid(
            onClick = {
                scope.launch {
                    // Setting busy first disables both buttons and swaps in the spinner. Clearing
                    // error removes any message left from an earlier attempt.
                    busy = true; error = null
                    try {
                        // The key is derived off the main thread; a wrong passphrase gives null.
                        val k = withContext(Dispatchers.Default) { Store.unlock(ctx, password.toCharArray()) } ?: error("Wrong passphrase")
                        Session.open(k.keys)
                    } catch (e: Throwable) {
                        // The ifBlank covers an empty or whitespace message, and the elvis covers
                        // a null one. Both fall back to "Unlock failed.".
                        error = e.localizedMessage?.ifBlank { "Unlock failed." } ?: "Unlock failed."
                    }
                    // This sits after the try/catch, so it runs after both success and failure and
                    // the button becomes usable again.
                    busy = false
                }
            },
            enabled = !busy && password.isNotEmpty(),
        ) {
            // While busy, the button shows a 16dp spinner and "Deriving key" in place of "Unlock".
            if (busy) {
                CircularProgressIndicator(strokeWidth = 2.dp, color = onSignal, modifier = Modifier.height(16.dp).width(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("Deriving key")
            } else { Text("Unlock") }
        }
        if (Bio.enabled(ctx)) {
            // The click does nothing if the context is not a FragmentActivity. If the callback has
            // neither a key nor an err, the current error is left unchanged.
            Ghost(
                onClick = {
                    val activity = ctx as? FragmentActivity ?: return@Ghost
                    Bio.unlock(activity) { key, err ->
                        if (key != null) {
                            // runCatching turns a thrown exception into null. A throw and a null
                            // result therefore show the same fallback message.
                            val keys = runCatching { Store.unlockWithKey(ctx, key) }.getOrNull()
                            if (keys != null) Session.open(keys)
                            else error = "Fingerprint unlock failed. Use the passphrase."
                        } else if (err != null) error = err
                    }
                },
                enabled = !busy,
            ) { Text("Use fingerprint") }
        }
    }
}

/*
 * Shows a dialog that either sets a first passphrase or changes an existing one for the wallet.
 * The three text fields write into remembered state, and that state decides whether Save is
 * enabled. Save starts a coroutine that calls passphraseKeys off the main thread. It closes the dialog on
 * success. On failure it shows an error line and unlocks the buttons again. While busy, Save,
 * Cancel and outside taps are all blocked.
 */
@Composable
private fun PassphraseDialog(change: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val oldState = remember {
        mutableStateOf("")
    }
    val p1State = remember {
        mutableStateOf("")
    }
    var old by oldState
    var p1 by p1State
    var p2 by remember {
        mutableStateOf("")
    }
    var err by remember {
        mutableStateOf<String?>(null)
    }
    var busy by remember {
        mutableStateOf(false)
    }
    // Save needs at least 10 characters, both entries equal, and a current passphrase when
    // changing; for example, "abcdefghij" typed twice passes in set mode but not in change mode
    // while old is empty.
    val ok = p1.length >= 10 && p1 == p2 && (!change || old.isNotEmpty())
    // A dismiss request is ignored while busy, so the dialog stays up until the wallet call
    // returns.
    AlertDialog(onDismissRequest = {
        if (!busy) onClose()
    }, confirmButton = {
        TextButton(onClick = {
            scope.launch {
                // Setting busy first disables both buttons before the wallet call starts, and
                // clearing err removes the previous failure's message.
                busy = true
                err = null
                try {
                    // The wallet call runs on Dispatchers.Default rather than the UI thread;
                    // onClose runs back in the caller's context afterwards.
                    withContext(Dispatchers.Default) {
                        // The old field appears only in change mode, so in set mode old stays
                        // empty and the unprotected keys are sealed.
                        passphraseKeys(change || old.isNotEmpty(), context, oldState, p1State)
                    }
                    onClose()
                } catch (e: Exception) {
                    val m = e.message.orEmpty()
                    // The exception message is matched by substring, so any message mentioning
                    // "incorrect" or "passphrase" becomes the wrong-passphrase text.
                    err = when {
                        "incorrect" in m || "passphrase" in m ->
                            "The current passphrase isn't right"
                        m.startsWith("the passphrase") -> m
                        else -> "Couldn't change the passphrase"
                    }
                    // busy is cleared only on failure; on success the dialog closes instead.
                    busy = false
                }
            }
        }, enabled = ok && !busy) {
            if (busy) CircularProgressIndicator(
                Modifier.size(14.dp),
                color = signal,
                strokeWidth = 2.dp
            )
            else Text("Save")
        }
    }, dismissButton = {
        TextButton(onClick = onClose, enabled = !busy) { Text("Cancel") }
    }, title = {
        Text(
            if (change) "Change the passphrase" else "Set a passphrase",
            fontFamily = display
        )
    }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "At least 10 characters. A few unrelated words are easier to remember than symbols. It can't be recovered: if you forget it, restore the wallet from its backup code.",
                color = mute,
                fontSize = 13.sp
            )
            if (change) {
                PassField(
                    old,
                    "Current passphrase"
                ) { old = it }
            }
            PassField(
                p1,
                "New passphrase"
            ) { p1 = it }
            PassField(
                p2,
                "Repeat it"
            ) { p2 = it }
            // The hint counts down to the minimum, so a 7-character entry shows "3 more
            // characters".
            if (p1.isNotEmpty() && p1.length < 10) Text(
                "${10 - p1.length} more characters",
                color = mute,
                fontSize = 12.sp
            )
            if (p2.isNotEmpty() && p1 != p2) Text(
                "The two don't match yet",
                color = mute,
                fontSize = 12.sp
            )
            err?.let {
                Text(
                    it,
                    color = hot,
                    fontSize = 13.sp
                )
            }
        }
    })
}

/*
 * Checks a send request and turns it into a SendPlan, and also supplies a masked single-line
 * password field. planSend runs its checks in a fixed order and throws on the first failure: a
 * valid address, not your own, a positive amount, a loaded balance and enough funds. It then
 * compares the target with saved recipients and your own address to flag a lookalike.
 */
@Composable
private fun PassField(value: String, label: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}

internal fun planSend(ctx: Context, me: Store.Me, to: String, amountText: String, json: JSONObject?): SendPlan {
    val to32: ByteArray = checkNotNull(Bech32m.decode(Keys.HRP, to)) { "that is not an sq1p address (check every character)" }
    // Compares decoded bytes rather than address text.
    require(to32.hex() != me.programHex) { "that is your own address" }
    val amount: Long = checkNotNull(amountText.toLongOrNull()) { "enter an amount" }
    require(amount > 0L) { "enter an amount" }
    // A null json, a missing balance or a non-numeric balance all fail here.
    val bal: Long = checkNotNull(json?.optString("balance")?.toLongOrNull()) { "balance not loaded yet" }
    // For example, a balance of 1234567 appears as "1,234,567", using the default locale's
    // grouping.
    require(amount <= bal) { "you have ${String.format("%,d", bal)} SQZ" }
    val book: Set<String> = Store.recipients(ctx)
    // A known address (other than the target) that looks confusingly similar to the target
    val lookalike: String? = (book + me.address).firstOrNull { a -> a != to && looksLike(a, to) }
    // The fourth argument is true for a recipient not yet saved. lookalike is null when no similar
    // address exists.
    return SendPlan(to, to32, amount, to !in book, lookalike)
}

// True when two addresses share a long common prefix and/or suffix, so one could be mistaken for the other
private fun looksLike(a: String, b: String): Boolean {
    val pa: String = a.removePrefix("sq1p")
    val pb: String = b.removePrefix("sq1p")
    val pre: Int = pa.zip(pb).takeWhile { pf -> pf.first == pf.second }.size
    val suf: Int = pa.reversed().zip(pb.reversed()).takeWhile { pf -> pf.first == pf.second }.size
    // For example, "abcdxyz" against "abcdqrz" gives pre 4 and suf 1, so the result is false.
    return (pre > 3) && (suf > 3) || (pre > 6) || (suf > 6)
}

/*
 * Shows a confirmation dialog before an SQZ send and keeps the Send button disabled until the
 * recipient checks pass. SendConfirmDialog keeps two pieces of local state, the first-send
 * checkbox and the typed suffix, and works out canSend from them and the plan on every
 * recomposition. While busy is true, both buttons and outside dismissal are disabled, so onSend or
 * onCancel cannot fire again during a send.
 */
@Composable
private fun SendConfirmDialog(plan: SendPlan, busy: Boolean, onCancel: () -> Unit, onSend: () -> Unit) {
    // These values are held with remember and no key, so the tick and the typed text reset only
    // when the dialog leaves composition, not when a different plan is passed in.
    var checked by remember { mutableStateOf(false) }
    // For a look-alike recipient, sending stays disabled until the last six characters
    // of the destination address are typed in.
    var typed by remember { mutableStateOf("") }
    val lookalikeCleared = plan.lookalike == null ||
        typed.trim().equals(plan.to.takeLast(6), ignoreCase = true)
    val firstTimeCleared = !plan.firstTime || checked
    // Both gates must hold, and a plan that is neither a first send nor a look-alike can be sent
    // at once.
    val canSend = firstTimeCleared && lookalikeCleared
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = {
            TextButton(onClick = onSend, enabled = canSend && !busy) {
                Text(if (busy) "Sending…" else "Send")
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !busy) { Text("Cancel") }
        },
        title = {
            Text("Send ${"%,d".format(plan.amount)} SQZ?", fontFamily = display)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("To", color = mute, fontSize = 12.sp)
                Text(
                    plan.to.chunked(4).joinToString(" "),
                    fontFamily = mono,
                    fontSize = 13.sp,
                )
                Text(
                    "Network fee about 0.017 SOQ. A send can't be undone.",
                    color = mute,
                    fontSize = 12.sp,
                )
                if (plan.lookalike != null) {
                    // Warn, show the similar known address, and ask for the confirmation characters.
                    Text(
                        "Careful: this looks like an address you know, but it is a different one:",
                        color = hot,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        plan.lookalike.chunked(4).joinToString(" "),
                        fontFamily = mono,
                        fontSize = 12.sp,
                        color = mute,
                    )
                    Text(
                        "Scammers make look-alike addresses. Type the last 6 characters of the " +
                            "address you are sending to, to continue.",
                        color = mute,
                        fontSize = 12.sp,
                    )
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        label = { Text("last 6 characters") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (plan.firstTime) {
                    // A first send to this address needs an explicit confirmation.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking the box changes only local state, which feeds firstTimeCleared
                        // above.
                        Checkbox(checked = checked, onCheckedChange = { checked = it })
                        Text(
                            "You haven't sent to this address before. I've checked it with " +
                                "the person I'm paying.",
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        },
    )
}

/*
 * Gives a wallet app its screen helpers: clipboard copying with timed clearing, a composable that
 * blocks screenshots, the send path that signs and broadcasts a transfer, and a polled
 * leaderboard. copy schedules a check on the main looper that compares the clipboard with the
 * copied text before it clears it. broadcastPlan needs an unlocked Session and server data that
 * carries a magic string, and it spends exactly one coin per transfer. TopScreen fetches the
 * leaderboard again every thirty seconds and highlights the current wallet's score.
 */
// Copy to the clipboard. Sensitive text is flagged so the system hides its preview, and it
// is always cleared a minute later; other text is cleared only when the clipboard wipe
// option is on.
internal fun copy(ctx: Context, text: String, sensitive: Boolean = false) {
    val cm = ctx.getSystemService(ClipboardManager::class.java)
    val clip = ClipData.newPlainText("Nortavel", text)
    if (sensitive) {
        // The flag lives in the clip description's extras, so it must be set before setPrimaryClip
        // hands the clip to the system.
        clip.description.extras =
            PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
    }
    cm.setPrimaryClip(clip)
    if (sensitive || Store.clipboardWipe(ctx)) {
        // The lambda captures the copied text so that the later check can tell whether something
        // else has been copied since.
        Handler(Looper.getMainLooper()).postDelayed({ copyAfterDelay(text, cm) }, 60_000)
    }
}

// Clear the clipboard only if it still holds what was copied, or cannot be read; anything
// copied since is left alone.
private fun copyAfterDelay(s: String, cm: ClipboardManager) {
    try {
        val mine =
            try {
                // A null or a thrown read both become null, and null falls through to clearing.
                cm.primaryClip?.getItemAt(0)?.text?.toString()
            } catch (_: Throwable) {
                null
            }
        // Example: copied "abc" with the clipboard now holding "xyz" returns early, but an
        // unreadable clipboard is cleared.
        if (mine != null && mine != s) return
        // clearPrimaryClip exists from API 28; older versions overwrite the clipboard with an
        // empty clip instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            cm.clearPrimaryClip()
        else cm.setPrimaryClip(ClipData.newPlainText("", ""))
    } catch (_: Throwable) {
        // Clearing is best effort.
    }
}

// While shown, no screenshot and nothing in the recents thumbnail.
@Composable
private fun SecureWhileShown() {
    val activity = LocalContext.current as? Activity ?: return
    // Keyed on Unit, the flag is added once on entry and removed by onDispose when the composable
    // leaves the composition.
    DisposableEffect(Unit) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The app-wide block (Settings) keeps the flag on after the secret is gone.
        onDispose { if (!Look.blockCapture.value) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

// Build the transfer, sign it with the unlocked key, and broadcast it. The largest coin
// pays the fee; the transfer itself rides in an OP_RETURN output.
internal fun broadcastPlan(ctx: Context, me: Store.Me, p: SendPlan, c: JSONObject?): String {
    val keys = Session.keys() ?: throw IllegalStateException("the wallet locked; unlock it and try again")
    // A session unlocked for a different program cannot sign for this wallet.
    if (keys.program.hex() != me.programHex)
        throw IllegalStateException("the unlocked key is not this wallet's")
    val magic = Rules.magicOf(c?.optString("magic") ?: throw IllegalStateException("server not reachable"))
    val api = Store.api(ctx)
    // Only the single largest unspent output becomes an input, and with none at all the send stops
    // here.
    val fuel =
        api.utxos(me.address)
            .maxWithOrNull(compareBy { it.value })
            ?: throw IllegalStateException("you need a little SOQ for the fee: tap Get fee SOQ")
    // The check is strict, so a coin holding exactly this amount is still rejected.
    if (fuel.value <= 3_100_000L)
        throw IllegalArgumentException("not enough SOQ for the fee: tap Get fee SOQ")
    val payload = Rules.transferPayload(magic, p.amount, p.program)
    // This zero-value output is the only output passed to Tx.build.
    val burn = TxOut(0, Rules.opReturn(payload))
    val tx = Tx.build(keys, listOf(fuel), listOf(burn), FEE_RATE)
    return api.broadcast(tx.rawHex)
}

@Composable
fun TopScreen(me: Store.Me, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // top is null until the first result arrives, and a missing array also shows Loading.
    val top = polled(30_000) { Store.api(ctx).top() }
    Screen(modifier) {
        Title("Top", "${hexOf("TOP")}  ·  leaderboard")
        val rows = top?.optJSONArray("top")
        when {
            rows == null -> Text("Loading…", color = mute)
            rows.length() == 0 -> Text("Nobody has mined yet.", color = mute)
            else ->
                Panel {
                    for (i in 0 until rows.length()) {
                        val r = rows.getJSONObject(i)
                        val address = r.getString("address")
                        // With no non-empty name the address is shortened, so "abcdef0123456789"
                        // shows as "abcdef…6789".
                        val name = r.optString("name")?.takeIf { it.isNotEmpty() }
                            ?: (address.take(6) + "…" + address.takeLast(4))
                        val isMe = address == me.address
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The rank is the list position plus one, so the server's order
                            // decides it.
                            Text("${i + 1}. $name", modifier = Modifier.weight(1f))
                            Text(
                                "${r.getDouble("score").toInt()}",
                                color = if (isMe) Color.Unspecified else mute,
                                fontWeight = if (isMe) FontWeight.Bold else null
                            )
                        }
                    }
                }
        }
    }
}

/*
 * Builds the settings screen: it reads the security, appearance and backup state from Store, Bio,
 * Session, MinerState and Look, then lays it out as numbered panels. Actions in the panels never
 * act directly; they set the single dialog string, and the when block at the end shows the
 * matching dialog. Dialogs that change stored settings bump tick, which makes the values read
 * through remember load again. A passphrase check can fill shownSeed, which opens a separate
 * backup-code alert on top of the screen.
 */
@Composable
fun SettingsScreen(me: Store.Me, onWalletChanged: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val unlockedState = Session.unlocked.collectAsState()
    val unlocked by unlockedState
    // Only the running flag is used; it goes to BackupPanel and DangerPanel.
    val running = MinerState.ui.collectAsState().value.running

    val tickState = remember { mutableIntStateOf(0) } // bumped to re-read stored settings after changes
    var tick by tickState
    // Keyed on both tick and unlocked, so this reloads after a passphrase dialog finishes and
    // whenever the session locks or unlocks.
    val hasPass = remember(tick, unlocked) { Store.hasPassphrase(ctx) }
    // Keyed only on tick, so a change to fingerprint unlock shows up only once a callback bumps
    // tick.
    val bioOn = remember(tick) { Bio.enabled(ctx) }
    val dialogState = remember { mutableStateOf<String?>(null) } // which dialog is open, or null
    val noteState = remember { mutableStateOf<String?>(null) }  // feedback line under the panels
    var dialog by dialogState
    var note by noteState
    // These three remember calls have no keys, so they read Store once; after that, only the
    // setter lambdas passed to SecurityPanel update them, and bumping tick leaves them alone.
    val autoLock = remember { mutableFloatStateOf(Store.autoLockMinutes(ctx)) }
    val lockOnLeave = remember { mutableStateOf(Store.lockOnLeave(ctx)) }
    val wipe = remember { mutableStateOf(Store.clipboardWipe(ctx)) }
    val block = Look.blockCapture.collectAsState()
    val theme by Look.theme.collectAsState()
    var shownSeed by remember { mutableStateOf<String?>(null) }

    Screen(modifier) {
        Title("Settings", hexOf("SETTINGS"))

        // 01 Security
        Panel("Security", 1) {
            // The arguments are positional, so their order must match the SettingsPanelContent
            // signature: the dialog and tick cells, then the three setting cells and the capture
            // block flag.
            with(SettingsPanelContent(hasPass, ctx, bioOn, unlockedState, dialogState, tickState,
                autoLock, lockOnLeave, wipe, block)) { invoke() }
        }

        // 02 Backup
        Panel("Backup", 2) {
            // BackupPanel reads the backed-up flag from Store: a new key shows it again after the
            // code is confirmed (shownSeed) or the wallet is restored or deleted (tick).
            key(tick, shownSeed == null) {
                BackupPanel(running, hasPass, ctx, { dialog = "show" }, { dialog = "restore" })
            }
        }
        // 03 Appearance

        Panel("Appearance", 3) {
            // The new theme goes to Look.setTheme; the theme value above updates when the Look
            // flow emits it.
            AppearanceMode(theme) { Look.setTheme(ctx, it) }

        }

        // 04 Server
        Panel("Server", 4) {
            Line("Node", Store.apiUrl(ctx).ifEmpty { "default" })
            Ghost({ dialog = "server" }) { Text("CHANGE SERVER") }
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
            change = false,
            onClose = { dialog = null; tick++ },
        )
        "change" -> PassphraseDialog(
            change = true,
            onClose = { dialog = null; tick++ },
        )
        "delete" -> DeleteDialog(
            hasPass = hasPass,
            onClose = { dialog = null },
            onConfirm = {
                Session.lock()
                onWalletChanged()
                note = "Wallet deleted. A new, empty one was made."
                tick++
            },
        )
        "server" -> ServerDialog(onClose = { dialog = null })
        "bio" -> AskPassDialog(
            title = "Turn fingerprint unlock on",
            onClose = { dialog = null },
            onOpen = { pass ->
                // Clearing the dialog cell closes the dialog.
                enableFingerprint(ctx, dialogState, noteState, tickState, pass)
            },
        )
        "show" -> AskPassDialog(
            title = "Show the backup code",
            onClose = { dialog = null },
            onOpen = { u ->
                shownSeed = u.keys.seed.hex()
                dialog = null
            },
        )
        "restore" -> RestoreDialog(
            hasPass = hasPass,
            onClose = { dialog = null },
            onRestore = {
                dialog = null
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

/*
 * Small helpers read or write the values held in Compose state objects, and a fingerprint handler
 * and a labelled settings switch build on them. The handler checks that the context can host a
 * biometric prompt, passes the vault key to Bio.enable, and reports the callback's result through
 * the shared note and tick states.
 */
/**
 * Reads tick's current int, which the enable callback adds one to.
 */
private fun readTick(state: MutableIntState): Int {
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
private fun enableFingerprint(
    context: Context,
    dialogState: MutableState<String?>,
    noteState: MutableState<String?>,
    tickState: MutableIntState,
    unlocked: Store.Unlocked
) {
    // Bio.enable takes a FragmentActivity, so any other Context leaves this null and only a note is
    // set.
    val activity = context as? FragmentActivity
    setDialog(dialogState, null)
    if (activity == null) {
        setNote(noteState, "Fingerprint unlock is not available here.")
    } else {
        // The callback gets null on success and a message otherwise; the message is shown as the
        // note in place of the success text.
        Bio.enable(activity, unlocked.vaultKey) { error ->
            setNote(noteState, error ?: "Fingerprint unlock is on.")
            // tick goes up after every result, success or failure, for example from 2 to 3.
            setTick(tickState, readTick(tickState) + 1)
        }
    }
}

@Composable
internal fun SettingSwitch(
    label: String,
    hint: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit
) {
    // Giving the text column weight 1 lets it take the leftover width, so the switch stays at the
    // row's end and long titles wrap instead of pushing it out.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(label)
            // The hint is drawn at 12 sp in the mute colour under the label.
            Text(hint, color = mute, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

private fun setTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDialog(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setNote(state: MutableState<String?>, value: String) {
    state.value = value
}

internal fun askPassBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setAskPassBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun askPassText(state: MutableState<String>): String = state.value

internal fun setAskPassError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun deleteDialogTyped(state: MutableState<String>): String = state.value

internal fun deleteDialogPass(state: MutableState<String>): String = state.value

internal fun deleteDialogBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setDeleteDialogBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun deleteDialogError(state: MutableState<String?>): String? = state.value

internal fun setDeleteDialogError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/*
 * A composable confirmation dialog for deleting the wallet. It keeps the typed word, passphrase,
 * error text and busy flag in remembered state, and checks them on the Delete click. The deletion
 * runs off the main thread in a coroutine. onConfirm runs only after every check passes.
 */
// Confirmation dialog for removing the wallet; the user must type DELETE and,
// when a passphrase is set, enter it before onConfirm runs.
@Composable
private fun DeleteDialog(
    hasPass: Boolean,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    val context = LocalContext.current
    // This scope is tied to the dialog's composition, so a pending verification is cancelled if
    // the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    val passState = remember { mutableStateOf("") }
    val errState = remember { mutableStateOf<String?>(null) }
    // While busy is true, both buttons are disabled and outside dismissal is ignored, so a check
    // can't be started twice or dropped midway.
    val busyState = remember { mutableStateOf(false) }
    var pass by passState
    var err by errState
    var busy by busyState
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text("Delete this wallet?", color = hot, fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("This removes the wallet from this phone. Only its backup code can bring it back. Type DELETE to confirm.",
                    color = mute, fontSize = 13.sp)
                OutlinedTextField(typed, { typed = it }, singleLine = true,
                    label = { Text("Type DELETE") }, modifier = Modifier.fillMaxWidth())
                if (hasPass) PassField(pass, "Passphrase") { pass = it }
                err?.let { Text(it, color = hot, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = wrap@{
                    // The comparison is exact and case-sensitive, so "delete" or "DELETE " fails,
                    // and it is checked before the passphrase.
                    if (typed != "DELETE") { err = "Type DELETE exactly to confirm."; return@wrap }
                    val p = pass.toCharArray()
                    // An empty passphrase is accepted only when the wallet has none.
                    if (hasPass && p.isEmpty()) { err = "Enter the passphrase."; return@wrap }
                    busy = true; err = null
                    scope.launch {
                        // deleteDialogRun checks the passphrase when one is set, deletes the
                        // wallet, then closes the dialog and confirms. busy is cleared on both
                        // outcomes, so after a wrong passphrase the fields stay filled and the
                        // user can retry at once.
                        deleteDialogRun(busyState, hasPass, context, passState, errState, onClose, onConfirm)
                    }
                },
                enabled = !busy,
                border = BorderStroke(1.dp, hot),
                colors = ButtonDefaults.buttonColors(containerColor = hot, contentColor = paper),
            ) { Text("Delete", fontWeight = FontWeight.Black) }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text("Cancel") } },
    )
}

/*
 * Shows the wallet screen for one address. It polls address info, unspent outputs and node status
 * at 20, 30 and 60 second intervals, keeps form and dialog state in remembered Compose state, and
 * hands it all to WalletScreenContent. A send confirmation dialog shows while a plan is set, and
 * the passphrase dialog shows while changePass is true.
 */
@Composable
internal fun WalletScreen(me: Store.Me, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumping retry changes the key given to both address polls and the key of the hasPass
    // remember.
    val retryState = remember { mutableIntStateOf(0) }
    var retry by retryState
    val info = polled(20_000, me.address to retry) { Store.api(ctx).address(me.address) }
    val utxos = polled(30_000, me.address to retry) { Store.api(ctx).utxos(me.address) }
    val status = polled(60_000) { Store.api(ctx).status() }
    val unlockedState = Session.unlocked.collectAsState()
    val unlocked by unlockedState
    // The note line under the send panel: copy, fee and send results.
    val error = remember { mutableStateOf<String?>(null) }
    val to = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val planState = remember { mutableStateOf<SendPlan?>(null) }
    val changePassState = remember { mutableStateOf(false) }
    var plan by planState
    var changePass by changePassState
    // The remembered result is reused until retry, unlocked or changePass changes.
    val hasPass = remember(retry, unlocked, changePass) { Store.hasPassphrase(ctx) }
    // Null utxos count as an empty list, so total is then 0.
    val total = (utxos ?: emptyList()).sumOf { it.value }

    Screen(modifier) { with(WalletScreenContent(info, me, ctx, error, total, hasPass, changePassState, unlockedState, to, amount, scope, busy, planState, retryState)) { Content() } }

    plan?.let { SendConfirmDialog(it, busy.value, { plan = null }) { scope.launch { sendPlanFlow(busy, ctx, me, it, status, to, amount, error, planState, retryState) } } }
    // Closing the dialog increments retry, which makes hasPass read the stored passphrase flag
    // again.
    if (changePass) PassphraseDialog(false) { changePass = false; retry++ }
}

/*
 * Shows a modal passphrase prompt that unlocks the store on a coroutine and passes the unlocked
 * result to the caller. The typed text, the last error and a busy flag live in remembered Compose
 * state and drive which buttons are enabled.
 */
/**
 * onOpen is called only after Store.unlock returns keys and the Session is open. A wrong
 * passphrase or an exception from either call is shown as the error instead.
 */
@Composable
private fun AskPassDialog(
    title: String,
    onClose: () -> Unit,
    onOpen: (Store.Unlocked) -> Unit,
) {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    AlertDialog(
        // The dialog cannot be dismissed while an unlock is running.
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // Set before the suspending call so both buttons disable, which prevents a
                        // second unlock from starting at the same time.
                        busy = true
                        // Clears the previous failure so it is not shown during a retry.
                        err = null
                        try {
                            val u = withContext(Dispatchers.Default) { Store.unlock(ctx, pass.toCharArray()) }
                                ?: error("Wrong passphrase")
                            Session.open(u.keys)
                            onOpen(u)
                        } catch (e: Exception) {
                            err = e.message ?: "Wrong passphrase"
                        } finally {
                            // Runs on both success and failure. Without it, the dialog could never
                            // be dismissed again.
                            busy = false
                        }
                    }
                },
                enabled = pass.isNotEmpty() && !busy,
            ) {
                Text(if (busy) "Unlocking…" else "Unlock")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) {
                Text("Cancel")
            }
        },
        title = { Text(title, fontFamily = display) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every edit writes back to pass, and Unlock becomes enabled once pass is
                // non-empty.
                PassField(pass, "Passphrase") { pass = it }
                err?.let {
                    Text(it, color = hot, fontSize = 13.sp)
                }
            }
        },
    )
}

/*
 * Shows a dialog that takes a backup code and, when hasPass is set, the current passphrase. It
 * runs Restore.decode away from the main thread, then calls onRestore on success or shows the
 * error inline.
 */
@Composable
private fun RestoreDialog(hasPass: Boolean, onClose: () -> Unit, onRestore: () -> Unit) {
    val context = LocalContext.current
    // The scope is tied to the dialog's composition, so a decode still running is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // When hasPass is false no passphrase field is shown, so decode receives the empty string.
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    // True while a decode runs. It disables both buttons and the outside-tap dismissal, so no
    // second attempt or close can start mid-restore.
    var busy by remember { mutableStateOf(false) }
    // Backup code with all whitespace removed, lowercased
    val normalized = code.filterNot { it.isWhitespace() }.lowercase(Locale.ROOT)
    // IMPORT enables only for a non-empty normalized code and, if hasPass, a non-empty passphrase;
    // a code of only spaces normalizes to empty and stays disabled. Any exception from decode
    // shows its message or a fallback and clears busy so the user can retry. On success busy is
    // left true and onRestore is called.
    AlertDialog(onDismissRequest = { if (!busy) onClose() }, title = { Text("Restore wallet", maxLines = 1, overflow = TextOverflow.Ellipsis) }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("This replaces the wallet on this phone. Save its backup code first if it holds anything." + if (hasPass) " The restored wallet keeps your current passphrase." else "", color = mute, fontSize = 13.sp); OutlinedTextField(value = code, onValueChange = { code = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Backup code") }, minLines = 2); if (hasPass) PassField(pass, "Current passphrase") { pass = it }; err?.let { Text(it, color = hot, fontSize = 13.sp) } } }, confirmButton = { TextButton(enabled = !busy && normalized.isNotEmpty() && (!hasPass || pass.isNotEmpty()), onClick = { busy = true; err = null; scope.launch { try { withContext(Dispatchers.Default) { Restore.decode(context, normalized, pass) }; onRestore() } catch (e: Exception) { err = e.message ?: "That code didn't decode. Check it and try again."; busy = false } } }) { Text(if (busy) "Restoring" else "IMPORT") } }, dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("CANCEL") } })
}

/*
 * Lets the user edit the server address kept in Store through a dialog. The text field holds a
 * local copy that is written back only when Save or Reset is pressed, and both buttons then call
 * onClose, leaving the caller to stop showing the dialog.
 */
/**
 * Dismissing by tapping outside calls onClose alone, so unsaved edits are dropped.
 */
@Composable
private fun ServerDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Store is read once on first composition, and remember keeps the typed text across
    // recompositions.
    var url by remember { mutableStateOf(Store.apiUrl(ctx)) }
    // Reset writes null directly, so it clears the address whatever the field holds.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Server") },
        text = {
            Column {
                Text(
                    "Anyone can run the open-source indexer. Leave empty for " +
                        "the default.",
                    color = mute,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Each keystroke replaces url, and any text that is not entirely blank is saved
                // exactly as typed, surrounding spaces included.
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // A blank address falls back to the default server.
                    Store.setApiUrl(ctx, url.takeIf { it.isNotBlank() })
                    onClose()
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    Store.setApiUrl(ctx, null)
                    onClose()
                },
            ) { Text("Reset") }
        },
    )
}
