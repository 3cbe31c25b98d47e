/*
 * Checks a send request and turns it into a SendPlan, and also supplies a masked single-line
 * password field. planSend runs its checks in a fixed order and throws on the first failure: a
 * valid address, not your own, a positive amount, a loaded balance and enough funds. It then
 * compares the target with saved recipients and your own address to flag a lookalike.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.nortavel.app.core.Bech32m
import com.nortavel.app.core.hex
import com.nortavel.app.data.Store

import org.json.JSONObject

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

fun planSend(ctx: Context, me: Store.Me, to: String, amountText: String, json: JSONObject?): SendPlan {
    val to32: ByteArray = checkNotNull(Bech32m.decode("sq", to)) { "that is not an sq1p address (check every character)" }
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
    val dust: String? = (book + me.address).firstOrNull { a -> a != to && looksLike(a, to) }
    // The fourth argument is true for a recipient not yet saved. Dust is null when no similar
    // address exists.
    return SendPlan(to, to32, amount, to !in book, dust)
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
