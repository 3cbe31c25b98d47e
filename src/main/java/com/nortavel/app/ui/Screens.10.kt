/*
 * Gives a wallet app its screen helpers: clipboard copying with timed clearing, a composable that
 * blocks screenshots, the send path that signs and broadcasts a transfer, and a polled
 * leaderboard. copy schedules a check on the main looper that compares the clipboard with the
 * copied text before it clears it. broadcastPlan needs an unlocked Session and server data that
 * carries a magic string, and it spends exactly one coin per transfer. TopScreen fetches the
 * leaderboard again every thirty seconds and highlights the current wallet's score.
 */
package com.nortavel.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nortavel.app.core.Rules
import com.nortavel.app.core.Tx
import com.nortavel.app.core.TxOut
import com.nortavel.app.core.hex
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store
import org.json.JSONObject

// Copy to the clipboard. Sensitive text is flagged so the system hides its preview, and it
// is always cleared a minute later; other text is cleared only when the clipboard wipe
// option is on.
private fun copy(ctx: Context, text: String, sensitive: Boolean = false) {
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
        activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

// Build the transfer, sign it with the unlocked key, and broadcast it. The largest coin
// pays the fee; the transfer itself rides in an OP_RETURN output.
internal fun broadcastPlan(ctx: Context, me: Store.Me, p: SendPlan, c: JSONObject?): String {
    val keys = Session.keys() ?: throw IllegalStateException("the wallet locked; unlock it and try again")
    // A session unlocked for a different program cannot sign for this wallet.
    if (hex(keys.program) != me.programHex)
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
    val tx = Tx.build(keys, listOf(fuel), listOf(burn), 1500L)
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
