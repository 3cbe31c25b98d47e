/*
 * The in-memory chain behind the node stand-in (NodeStub.kt): the SOQ coins, the SQZ balances
 * with their history, the relay's fee jar and the block tip. Every state change (a mint, a fee
 * grant, a transfer) goes into a new block at tip + 1, and each block's hash is derived from its
 * height. Each endpoint has one synchronized method here that checks the request with the app's own
 * core code (PowHasher, Rules, Bech32m, Tx), applies it and returns the JSON reply body; a refused
 * request throws Rejected, which NodeStub turns into a 4xx {"error"} reply.
 */
package com.nortavel.node

import com.nortavel.app.core.Bech32m
import com.nortavel.app.core.Keys
import com.nortavel.app.core.PowHasher
import com.nortavel.app.core.Rules
import com.nortavel.app.core.Tx
import com.nortavel.app.core.be
import com.nortavel.app.core.hex
import com.nortavel.app.core.lessThan
import com.nortavel.app.core.sha256
import com.nortavel.app.core.sha256d
import com.nortavel.app.core.unhex
import org.json.JSONArray
import org.json.JSONObject

/** A request the node refuses, answered with HTTP [code] and {"error": message}. */
internal class Rejected(val code: Int, message: String) : Exception(message)

/** The node's state for one network ("main", tag SQZ, or "test", tag SQX), changed only through its methods. */
internal class Chain(
    private val net: String,
    private val target: String,
    private val launchHeight: Int,
    private val reward: Long,
) {
    private val tag = if (net == "test") "SQX" else "SQZ"
    private val magic = Rules.magicOf(tag)
    private val targetBytes = target.unhex()
    private val hasher = PowHasher()

    private class Utxo(val txid: String, val vout: Int, val value: Long, val script: ByteArray)
    private class Entry(val type: String, val height: Int, val from: String?, val to: String, val amount: Long)

    private var tip = 0
    private var relay = RELAY_START
    private var mints = 0
    private var minted = 0L
    /** Unspent SOQ coins by "txid:vout". */
    private val coins = LinkedHashMap<String, Utxo>()
    /** SQZ balance (whole units) by program hex. */
    private val sqz = HashMap<String, Long>()
    private val history = ArrayList<Entry>()
    /** Accepted finds as "refHeight:program:nonce", so a find counts once. */
    private val finds = HashSet<String>()
    private val miners = HashSet<String>()
    private val fed = HashSet<String>()

    private fun refHash(height: Int): String = sha256(magic, "block".toByteArray(), be(height.toLong(), 8)).hex()

    private fun newBlock(): Int = ++tip

    private fun programOf(address: String): ByteArray =
        Bech32m.decode(Keys.HRP, address) ?: throw Rejected(400, "not an address: $address")

    private fun balance(p: String): Long = sqz.getOrDefault(p, 0L)

    /** GET /api/status. */
    @Synchronized
    fun status(): JSONObject = JSONObject()
        .put("net", net).put("magic", tag).put("deployed", true).put("launched", tip >= launchHeight)
        .put("genesis", JSONObject().put("launchHeight", launchHeight))
        .put("indexedHeight", tip).put("minted", minted.toString()).put("reward", reward.toString())
        .put("mints", mints).put("holders", sqz.values.count { it > 0 })
        .put("expectedHashesPerMint", Rules.expectedHashes(target))
        .put("relay", JSONObject().put("balance", relay))

    /** GET /api/work: the tip block to hash on, or why there is none yet. */
    @Synchronized
    fun work(): JSONObject =
        if (tip < launchHeight) JSONObject().put("ready", false).put("launchHeight", launchHeight)
            .put("reason", "Launches at SOQ block $launchHeight")
        else JSONObject().put("ready", true).put("magic", tag).put("refHeight", tip)
            .put("refHash", refHash(tip)).put("target", target).put("reward", reward.toString())

    /**
     * POST /api/mint: credit [reward] SQZ to [address] for a nonce whose Argon2id hash over a
     * recent block is below the target. The relay pays the find's fee from its jar.
     */
    @Synchronized
    fun mint(refHeight: Int, nonce: Long, address: String): JSONObject {
        val program = programOf(address)
        if (tip < launchHeight) throw Rejected(403, "not launched yet: launches at block $launchHeight")
        if (refHeight > tip || refHeight < maxOf(launchHeight, tip - RECENT))
            throw Rejected(400, "block $refHeight is not a recent block (tip $tip)")
        val key = "$refHeight:${program.hex()}:${java.lang.Long.toUnsignedString(nonce)}"
        if (key in finds) throw Rejected(409, "this find was already counted")
        if (minted + reward > Rules.CAP) throw Rejected(403, "all SQZ has been mined")
        val input = Rules.powInput(magic, refHash(refHeight), program, nonce)
        if (!lessThan(hasher.hash(input), targetBytes)) throw Rejected(400, "proof of work is above the target")
        if (relay < FIND_FEE) throw Rejected(503, "the relay has no SOQ left for fees")
        finds += key; miners += program.hex()
        relay -= FIND_FEE; mints++; minted += reward
        sqz[program.hex()] = balance(program.hex()) + reward
        history += Entry("mint", newBlock(), null, program.hex(), reward)
        return JSONObject().put("txid", sha256d(input).hex()).put("reward", reward.toString())
    }

    /**
     * GET /api/address: the SQZ balance, the part of it settled 12+ blocks deep (the balance less
     * what came in more recently), and the history newest first.
     */
    @Synchronized
    fun address(address: String): JSONObject {
        val p = programOf(address).hex()
        val mine = history.filter { it.to == p || it.from == p }
        val recentIn = mine.filter { it.to == p && tip - it.height + 1 < SETTLED }.sumOf { it.amount }
        val list = JSONArray()
        for (e in mine.asReversed()) {
            val o = JSONObject().put("type", e.type).put("height", e.height).put("to", e.to).put("amount", e.amount.toString())
            if (e.from != null) o.put("from", e.from)
            list.put(o)
        }
        return JSONObject().put("balance", balance(p).toString())
            .put("confirmedBalance", maxOf(0L, balance(p) - recentIn).toString())
            .put("tipHeight", tip).put("history", list)
    }

    /** GET /api/utxos: the SOQ coins locked to the address's program. */
    @Synchronized
    fun utxos(address: String): JSONObject {
        val script = Tx.lockScript(programOf(address))
        val list = JSONArray()
        for (c in coins.values) if (c.script.contentEquals(script))
            list.put(JSONObject().put("txid", c.txid).put("vout", c.vout).put("value", c.value.toString()))
        return JSONObject().put("utxos", list)
    }

    /** POST /api/gas: a one-off GAS-shor coin from the relay for an address that has mined. */
    @Synchronized
    fun gas(address: String): JSONObject {
        val program = programOf(address)
        val p = program.hex()
        if (p !in miners) throw Rejected(403, "fee SOQ is for addresses that have mined at least once")
        if (p in fed) throw Rejected(409, "this address already had its fee SOQ")
        if (relay < GAS) throw Rejected(503, "the relay has no SOQ left for fees")
        val height = newBlock()
        val txid = sha256d("gas".toByteArray() + program + be(height.toLong(), 8)).hex()
        coins["$txid:0"] = Utxo(txid, 0, GAS, Tx.lockScript(program))
        fed += p; relay -= GAS
        return JSONObject().put("amount", GAS)
    }

    /**
     * POST /api/broadcast: accept a transaction from Tx.build that spends unspent coins of one
     * program with valid signatures, pays at least FEE_RATE per vbyte and carries a transfer of
     * at most the sender's SQZ in its OP_RETURN output.
     */
    @Synchronized
    fun broadcast(rawHex: String): JSONObject {
        val tx = try {
            Tx.parse(rawHex.trim().unhex())
        } catch (e: IllegalArgumentException) {
            throw Rejected(400, "malformed transaction: ${e.message}")
        }
        val keys = tx.inputs.map { "${it.txid}:${it.vout}" }
        if (keys.toSet().size != keys.size) throw Rejected(400, "an input is spent twice")
        val spent = keys.map { coins[it] ?: throw Rejected(409, "input $it is not an unspent coin") }
        val program = sha256(tx.inputs[0].publicKey)
        for ((i, input) in tx.inputs.withIndex()) {
            val pub = sha256(input.publicKey)
            if (!pub.contentEquals(program) || !spent[i].script.contentEquals(Tx.lockScript(pub)))
                throw Rejected(400, "input ${keys[i]} is not owned by the witness public key")
        }
        if (!Tx.verify(tx, spent.map { it.value })) throw Rejected(400, "bad signature")
        val fee = spent.sumOf { it.value } - tx.outputs.sumOf { it.value }
        if (fee < FEE_RATE * tx.vsize) throw Rejected(400, "fee $fee is below ${FEE_RATE * tx.vsize} shors")
        val data = tx.outputs.filter { it.script.isNotEmpty() && it.script[0] == 0x6a.toByte() }
        if (data.size != 1) throw Rejected(400, "a transfer needs exactly one OP_RETURN output")
        val s = data[0].script
        val head = Rules.head(magic, Rules.OP_TRANSFER)
        if (s.size != 2 + 45 || s[1].toInt() != 45 || !s.copyOfRange(2, 7).contentEquals(head))
            throw Rejected(400, "the OP_RETURN output is not a $tag transfer")
        val amount = s.copyOfRange(7, 15).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
        val to = s.copyOfRange(15, 47).hex()
        val from = program.hex()
        if (amount <= 0) throw Rejected(400, "the transfer amount must be positive")
        if (amount > balance(from)) throw Rejected(400, "amount $amount is more than the ${balance(from)} SQZ held")
        keys.forEach { coins.remove(it) }
        for ((vout, o) in tx.outputs.withIndex()) if (o.value > 0)
            coins["${tx.txid}:$vout"] = Utxo(tx.txid, vout, o.value, o.script)
        sqz[from] = balance(from) - amount
        sqz[to] = balance(to) + amount
        history += Entry("transfer", newBlock(), from, to, amount)
        return JSONObject().put("txid", tx.txid)
    }

    /** GET /api/top: the [limit] largest SQZ balances. */
    @Synchronized
    fun top(limit: Int): JSONObject {
        val list = JSONArray()
        sqz.entries.filter { it.value > 0 }.sortedWith(compareBy({ -it.value }, { it.key })).take(limit).forEach {
            list.put(JSONObject().put("address", Bech32m.encode(Keys.HRP, it.key.unhex())).put("score", it.value))
        }
        return JSONObject().put("top", list)
    }

    private companion object {
        /** A find may hash on the tip or one of this many blocks below it. */
        const val RECENT = 24
        const val SETTLED = 12
        const val FEE_RATE = 1_500L
        /** What the relay pays for one find's transaction: FEE_RATE × 1,086 vbytes. */
        const val FIND_FEE = 1_629_000L
        const val GAS = 5_000_000L
        const val RELAY_START = 10 * 100_000_000L
    }
}
