/*
 * Sends JSON requests to a list of node servers and returns the first usable JSON reply. call
 * walks the servers from ordered, which puts servers with a recent failure last. Each attempt goes
 * through once, which makes a single HTTP exchange. failedAt is shared by every Api instance and
 * records when each base URL last failed. The public endpoint methods only build paths and bodies,
 * and unpack the replies.
 */
package com.nortavel.app.net

import com.nortavel.app.core.Coin
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * HTTP client for a Nortavel node, with server fallover. [call] tries each configured server in
 * order and settles on the first that answers, moving on past one that is unreachable or erroring.
 */
class Api(bases: List<String>) {
    private val bases = bases.map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }.distinct()

    // Cooldown: a server that failed within the last five minutes is tried after the others.
    private val ordered: List<String>
        get() {
            val now = System.currentTimeMillis()
            // partition keeps the configured order inside each group, so for bases A, B, C where
            // only B failed two minutes ago, the order is A, C, B.
            val (cooling, fresh) = bases.partition { failedAt.getOrDefault(it, 0L) > now - 300_000 }
            return fresh + cooling
        }

    private fun once(base: String, method: String, path: String, body: JSONObject?): Pair<Int, JSONObject?> {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 8000
            c.readTimeout = 15000
            c.setRequestProperty("user-agent", "nortavel-android/1")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("content-type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // A null stream gives empty text, which fails to parse below and so counts as an
            // unusable server.
            val text = (if (code >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Any body that is not a JSON object becomes null, which call treats as a failed
            // server.
            return code to try { JSONObject(text) } catch (e: Exception) { null }
        } finally {
            c.disconnect()
        }
    }

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Stays as this error only when no base is configured, because every loop pass replaces
        // it.
        var lastEx: Exception = IOException("no server configured")
        for (base in ordered) {
            try {
                val (code, obj) = once(base, method, path, body)
                // A 4xx or 5xx reply with an "error" field still counts as a working server.
                if (obj == null || (code >= 400 && !obj.has("error"))) {
                    // Not JSON, or an error without a JSON error body: this server is unusable, try the next.
                    failedAt[base] = System.currentTimeMillis()
                    lastEx = IOException("server at $base answered HTTP $code")
                    continue
                }
                failedAt.remove(base)
                // ApiException is not an IOException, so it escapes the loop and the remaining
                // servers are not tried.
                if (code >= 400) throw ApiException(code, obj.optString("error", "HTTP $code"))
                return obj
            } catch (e: IOException) {
                // Network failure: this server is unreachable, try the next one.
                failedAt[base] = System.currentTimeMillis()
                lastEx = e
            }
        }
        // Reports only the last server's failure.
        throw lastEx
    }

    companion object {
        /**
         * Lives in the companion so that cooldowns apply across all Api instances in the process.
         */
        private val failedAt = ConcurrentHashMap<String, Long>()
    }

    fun status(): JSONObject = call("GET", "/api/status")

    fun work(): JSONObject = call("GET", "/api/work")

    fun address(a: String): JSONObject = call("GET", "/api/address/$a")

    /** The leaderboard, limited to the top 50. */
    fun top(): JSONObject = call("GET", "/api/top?limit=50")

    /** Submit a mint found at [refHeight] with [nonce] for [address]. */
    fun mint(refHeight: Int, nonce: Long, address: String): JSONObject = call(
        "POST", "/api/mint",
        JSONObject().put("refHeight", refHeight).put("nonce", java.lang.Long.toUnsignedString(nonce)).put("address", address),
    )

    /** Request gas for `address`. */
    fun gas(address: String): JSONObject = call(
        "POST", "/api/gas",
        JSONObject().put("address", address),
    )

    /** Unspent coins for an address. */
    fun utxos(address: String): List<Coin> {
        val arr = call("GET", "/api/utxos/$address").getJSONArray("utxos")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // value arrives as a string and is parsed to Long, so a non-numeric value throws
            // NumberFormatException.
            Coin(o.getString("txid"), o.getInt("vout"), o.getString("value").toLong())
        }
    }

    /** Broadcast a signed raw tx and return its txid. */
    fun broadcast(rawHex: String): String =
        call("POST", "/api/broadcast", JSONObject().put("rawTxHex", rawHex)).getString("txid")

}
