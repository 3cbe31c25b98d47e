/*
 * Draws the mining screen as one scrolling column from values the caller passes in: mining
 * progress, mine state, a network JSON object and a heat reading. The screen reads the JSON only
 * through org.json opt* calls, so a missing key becomes an empty string, 0, false or null and
 * never throws. MineScreen picks a start card or a running card and hands onStart or onStop to it.
 * The earnings and network cards then each return early, stage by stage, on missing, undeployed or
 * unlaunched data. FeeJar, duration and Line are shared helpers used by those cards.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nortavel.app.mining.Heat
import org.json.JSONObject

/**
 * MineScreen holds no state of its own: every value comes from its parameters, so it redraws
 * whenever the caller passes new progress, state, network or heat.
 */
@Composable
fun MineScreen(p: MineProgress, state: MineState, network: JSONObject?, heat: Heat.Reading?, onStart: () -> Unit, onStop: () -> Unit) {
    // The scroll modifier comes before the padding, so the 14 dp inset scrolls along with the
    // content.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The phone-heat warning is always on top. Phones run hotter than you think when doing a
        // job they were never built for; we warn early and stop ourselves early, so you cannot fry
        // one. Even if the OS would not throttle us, we want to pause well before damage is possible.
        HeatWarning(heat, p.stoppedReason)

        when {
            // This branch covers a run that was stopped before the server counted any seconds or
            // any SQZ, with sqzMined still the literal string "0". The card then shows a LAST
            // START button together with the stop reason.
            !p.running && p.stoppedReason != null && p.serverSeconds == 0L && p.sqzMined == "0" -> StartCard(onStart, "LAST START", p.stoppedReason)
            // When the passcode is missing or wrong, the label is null and StartCard leaves out
            // the button, so the card shows only the reason or the status text.
            !p.running -> StartCard(onStart, if (state == MineState.NO_PASSCODE || state == MineState.PASSCODE_FAILED) null else "START MINING", p.stoppedReason ?: statusLine(state, p))
            else -> RunningCard(p, onStop)
        }

        // The whole point of the app in one glance. A small, honest estimate from the network's own
        // find pace; we label it an estimate because nothing on a proof-of-work chain can promise
        // a fixed payout. It shows, with confidence, what this phone is worth in practice.
        ExpectedCard(p.phoneHashrate, network)

        NetworkInfo(network)
        WhatIsThis()
    }
}

/**
 * The when has no else, so adding a MineState value means adding a branch here. Only RUNNING
 * passes through the live status text from progress.
 */
private fun statusLine(state: MineState, p: MineProgress): String = when (state) {
    MineState.NO_PASSCODE -> "Passcode not set"
    MineState.PASSCODE_FAILED -> "Passcode wrong"
    MineState.NETWORK_DOWN -> "Reconnecting…"
    MineState.SIGNING_OFF -> "Signing off"
    MineState.RUNNING -> p.status
}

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
private fun StartCard(onStart: () -> Unit, label: String?, message: String?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null label leaves out the button entirely, so the card can be a message with
            // nothing to tap.
            if (label != null) {
                Button(onStart, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = signal)) { Text(label) }
            }
            if (message != null) Text(message, color = mute)
        }
    }
}

@Composable
private fun RunningCard(p: MineProgress, onStop: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(p.status, fontWeight = FontWeight.Bold, color = signal)
            // No progress value is passed, so the bar only shows activity and never a fraction.
            LinearProgressIndicator(Modifier.fillMaxWidth().height(14.dp).border(2.dp, rule).padding(2.dp), color = signal, trackColor = paper, drawStopIndicator = {})
            // Hashes, not a percentage: each attempt is independent, so progress is just "tried N".
            Text("${p.hashesThisAxon.fmt()} hashes on this find", color = mute)
            Text("${p.sqzMined} SQZ mined this session")
            Text("~${p.phoneHashrate.fmt()} H/s on your CPU")
            Button(onStop, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = hot)) { Text("STOP") }
        }
    }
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
    LinearProgressIndicator(remember(minted) { { (minted / 21_000_000_000L).toFloat().coerceIn(0f, 1f) } }, Modifier.fillMaxWidth().height(14.dp).border(2.dp, rule).padding(2.dp), color = signal, trackColor = paper, gapSize = 0.dp, drawStopIndicator = {})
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
fun Line(label: String, value: String) =
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) { Text(label, color = mute); Text(value) }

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

/**
 * Value in words, not just tokens - because a dollar figure is a guess about a market that does
 * not exist yet, and we will not invent one. Near zero is actually true, and we say so.
 */
@Composable
private fun ExpectedCard(phoneHashrate: Double, network: JSONObject?) {
    // Nothing is drawn before deployment or without network data.
    if (network == null || !network.optBoolean("deployed")) return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("WHAT YOUR PHONE IS WORTH", color = signal, fontWeight = FontWeight.Bold)
            // In lite mode only the placeholder text is shown, and return@Card ends the card's
            // content before any estimate.
            if (network.optBoolean("lite")) {
                // Until launch the honest answer is zero, because nothing is mintable yet.
                Text("Nothing yet. Your phone is resting the network. The lock clears mining, and the mine opens at launch.")
                Text("There is no exact payout per find. Anyone who promises one before launch is guessing.", color = mute)
                return@Card
            }

            val perDay = network.optString("perPhoneDayHashes").toDoubleOrNull()
            // Per-day hashes divided by 86,400 give a per-second rate. A missing value gives 0,
            // which selects the locked-stake branch below.
            val fphDay = (perDay ?: 0.0) / 86_400.0

            // This returns the rate's share of the pool times the daily emission. For example,
            // 1,000 H/s against a network value of 99,000 gives 1,000 / 100,000 = 1%, which is 5
            // SQZ of a 500 daily emission. Zero is returned when either rate is zero or negative.
            fun share(fph: Double): Double {
                val nf = network.optLong("networkFph")
                return if (fph <= 0 || nf <= 0) 0.0 else fph / (nf + fph) * network.optDouble("dailyEmission")
            }

            // This estimate only decides, further down, whether the "effectively nothing" branch
            // is shown.
            val toyEst = share(phoneHashrate)
            Line("Your phone", "${phoneHashrate.fmt()} H/s")
            Line("A good laptop (~1 KH/s)", "${share(1_000.0).fmt()} SQZ a day")
            Line("A serious miner (~10 KH/s)", "${share(10_000.0).fmt()} SQZ a day")

            // Only the first matching case shows: too few blocks, then no per-phone rate, then a
            // tiny estimate, and otherwise the eight-hour figure.
            if (network.optBoolean("tooFewBlocks")) {
                Text("Too few blocks yet to tell yet. Every phone on this chain is proof the network workings", color = mute,
                )
            } else if (fphDay <= 0) {
                // Most phones track themselves by committee even when sqz-client has no serviceGrants line - same evidence as heat/Mining.
                Line("Locked stake (measured)", "${setupChainStore.targetStakeNgcd().toBigInteger().toString()} NGCD")
                // These values come straight from the JSON as strings, so an absent key shows as
                // empty text.
                Line("Your locked stake", "is knowndist 0 yet · ${network.optString("gcfLockedStake")} NGCD on the chain")
                Line("Target stake", "${network.optString("gcfTarget")} NGCD")
                Line("Lock needed before any find", "${network.optString("gcfLockNeededFmt")} NGCD · ${network.optString("gcfLockNeededNgcd")} NGCD")
                Text(
                    "The heat card is still representing your phone's own tracking. Your measured lock of ${
                        setupChainStore.ngcdHuman(setupChainStore.targetStakeNgcd())
                    } NGCD on this phone still does not reach the target, so your phone is out of the pay lottery " +
                        "while the rest of your phone keeps getting heat checks.",
                    color = mute,
                )
            } else if (toyEst < 0.000001) {
                // This branch applies when the phone's own share is below one millionth of an SQZ
                // a day.
                Text("Effectively nothing. Share of pool ≈ 0.000_001 %. ", color = mute,)
            } else {
                // 28,800 seconds is eight hours of hashing, divided by the effective network rate.
                // For example, 50 H/s against 1e6 gives 1.44. This line uses a different network
                // value from share().
                Line("Realistic: this phone, eight hours a day", "${(phoneHashrate * 28_800.0 / network.optDouble("netEffectiveHps")).fmt()} SQZ a day")
                Text("Scales with staked weight, so this is seen better as a measured share, not a find-time guess.", color = mute,)
            }
            // This closing note is drawn in every non-lite case.
            Text(
                "A phone is not a mining rig, it keeps your phone in a pool board. Pull that board up for your own stats.",
                color = mute,
            )
        }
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
