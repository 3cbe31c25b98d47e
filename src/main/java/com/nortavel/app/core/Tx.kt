/*
 * Builds, signs and reads back the segwit-style transactions that carry SQZ transfers and pay their
 * fee in SOQ. The serialization is: version (4 B LE), marker 0x00 and flag 0x01, the inputs (count,
 * then per input the 32-byte txid, vout 4 B LE, an empty scriptSig and sequence 4 B), the outputs
 * (count, then value 8 B LE and a length-prefixed script), one witness per input with two items
 * (the ML-DSA-44 signature and the public key, each compact-size prefixed), and locktime (4 B LE).
 * weight = base size × 4 + the witness bytes (marker, flag and witnesses), vsize = ceil(weight / 4).
 *
 * Signature hash: sha256 over the serialization without marker, flag and witnesses, followed by
 * each spent coin's value (8 B LE) in input order. Every input carries the same signature, which so
 * commits to all outpoints, all outputs and the amounts being spent.
 * Txid: lowercase hex of sha256d over that same serialization without witnesses. An input names
 * the coin it spends by the txid's bytes in the order its hex reads (no byte reversal).
 *
 * build and the node's checks share parse, verify and lockScript, so both sides agree on the rules.
 */
package com.nortavel.app.core

import java.io.ByteArrayOutputStream

import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner

/** Segwit-style transactions spending witness-v1 coins owned by one ML-DSA-44 key. */
object Tx {
    private const val VERSION = 2L
    private const val SEQUENCE = 0xffffffffL
    private const val SIG_SIZE = 2420
    private const val PUB_SIZE = 1312

    /** One spent outpoint with the witness that unlocks it. */
    class Input(val txid: String, val vout: Int, val signature: ByteArray, val publicKey: ByteArray)

    /**
     * A transaction read back by [parse]. [unsigned] is the serialization without marker, flag
     * and witnesses, the part the txid and the signature hash cover.
     */
    class Parsed(
        val txid: String,
        val vsize: Int,
        val inputs: List<Input>,
        val outputs: List<TxOut>,
        internal val unsigned: ByteArray,
    )

    /** Script that locks a coin to [program]: OP_1, push 32, program (witness v1). */
    fun lockScript(program: ByteArray): ByteArray = byteArrayOf(0x51, 0x20) + program

    /**
     * Spend all of [coins] (owned by [keys]) to [outputs], followed by a change output back to the
     * sender. The fee is [feeRate] shors per vbyte; throws IllegalArgumentException when the coins
     * do not cover the outputs and the fee.
     */
    fun build(keys: Keys, coins: List<Coin>, outputs: List<TxOut>, feeRate: Long): BuiltTx {
        require(coins.isNotEmpty()) { "no coin to spend" }
        require(coins.all { it.txid.isHex(64) && it.vout >= 0 && it.value >= 0 }) { "a coin is malformed" }
        require(outputs.all { it.value >= 0 }) { "an output value is negative" }
        require(feeRate >= 0) { "the fee rate is negative" }
        val change = lockScript(keys.program)
        // The change value is always 8 bytes, so a zero placeholder gives the final sizes, and an
        // ML-DSA-44 signature always has SIG_SIZE bytes.
        val base = unsigned(coins, outputs + TxOut(0, change)).size
        val witnessBytes = 2 + coins.size * witness(ByteArray(SIG_SIZE), keys.publicKey).size
        val vsize = vsize(base, witnessBytes)
        val fee = feeRate * vsize
        val have = coins.sumOf { it.value }
        val need = outputs.sumOf { it.value } + fee
        require(have >= need) { "not enough SOQ: the coins hold $have shors but the outputs and fee need $need" }
        val body = unsigned(coins, outputs + TxOut(have - need, change))
        // One signature covers every input, so each input gets the same witness.
        val w = witness(keys.sign(sighash(body, coins.map { it.value })), keys.publicKey)
        val raw = ByteArrayOutputStream()
        raw.write(body, 0, 4)
        raw.write(byteArrayOf(0x00, 0x01))
        raw.write(body, 4, body.size - 8)
        repeat(coins.size) { raw.write(w) }
        raw.write(body, body.size - 4, 4)
        return BuiltTx(raw.toByteArray().hex(), sha256d(body).hex(), fee, vsize)
    }

    /** Read a serialized transaction back; throws IllegalArgumentException if it is malformed. */
    fun parse(raw: ByteArray): Parsed {
        val r = Reader(raw)
        val version = r.take(4)
        require(r.take(2).contentEquals(byteArrayOf(0x00, 0x01))) { "not a segwit transaction" }
        val bodyStart = r.pos
        val outpoints = List(r.count().also { require(it > 0) { "no inputs" } }) {
            val txid = r.take(32).hex()
            val vout = r.uint(4)
            require(vout <= Int.MAX_VALUE) { "vout out of range" }
            require(r.count() == 0) { "scriptSig must be empty" }
            r.take(4)
            txid to vout.toInt()
        }
        val outputs = List(r.count()) {
            val value = r.uint(8)
            require(value >= 0) { "output value out of range" }
            TxOut(value, r.take(r.count()))
        }
        val bodyEnd = r.pos
        val inputs = outpoints.map { (txid, vout) ->
            require(r.count() == 2) { "a witness must hold a signature and a public key" }
            val sig = r.take(r.count())
            val pub = r.take(r.count())
            require(pub.size == PUB_SIZE) { "the public key is not ML-DSA-44" }
            Input(txid, vout, sig, pub)
        }
        val unsigned = version + raw.copyOfRange(bodyStart, bodyEnd) + r.take(4)
        require(r.pos == raw.size) { "trailing bytes after the transaction" }
        return Parsed(sha256d(unsigned).hex(), vsize(unsigned.size, raw.size - unsigned.size), inputs, outputs, unsigned)
    }

    /**
     * True when every input's signature verifies, under its own witness public key, over the
     * signature hash with [spentValues] (the spent coins' values in input order).
     */
    fun verify(tx: Parsed, spentValues: List<Long>): Boolean {
        require(spentValues.size == tx.inputs.size) { "one value per input" }
        val msg = sighash(tx.unsigned, spentValues)
        return tx.inputs.all { input ->
            val signer = MLDSASigner()
            signer.init(false, MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_44, input.publicKey))
            signer.update(msg, 0, msg.size)
            signer.verifySignature(input.signature)
        }
    }

    private fun sighash(unsigned: ByteArray, spentValues: List<Long>): ByteArray =
        sha256(unsigned, *spentValues.map { le(it, 8) }.toTypedArray())

    private fun vsize(base: Int, witnessBytes: Int): Int = (base * 4 + witnessBytes + 3) / 4

    private fun unsigned(coins: List<Coin>, outputs: List<TxOut>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(le(VERSION, 4))
        out.write(compactSize(coins.size))
        for (c in coins) {
            out.write(c.txid.unhex()); out.write(le(c.vout.toLong(), 4))
            out.write(compactSize(0)); out.write(le(SEQUENCE, 4))
        }
        out.write(compactSize(outputs.size))
        for (o in outputs) {
            out.write(le(o.value, 8)); out.write(compactSize(o.script.size)); out.write(o.script)
        }
        out.write(le(0, 4))
        return out.toByteArray()
    }

    private fun witness(sig: ByteArray, pub: ByteArray): ByteArray =
        compactSize(2) + compactSize(sig.size) + sig + compactSize(pub.size) + pub

    /** Reads fields in order; any read past the end throws IllegalArgumentException. */
    private class Reader(val b: ByteArray) {
        var pos = 0

        fun take(n: Int): ByteArray {
            require(n >= 0 && n <= b.size - pos) { "transaction is truncated" }
            return b.copyOfRange(pos, pos + n).also { pos += n }
        }

        /** Unsigned little-endian integer of n bytes (at most 8; 8 bytes may come back negative). */
        fun uint(n: Int): Long = take(n).foldIndexed(0L) { i, acc, v -> acc or ((v.toLong() and 0xff) shl (8 * i)) }

        /** A compact-size count, which must fit in the bytes left. */
        fun count(): Int {
            val first = uint(1).toInt()
            val n = when (first) {
                0xfd -> uint(2)
                0xfe -> uint(4)
                0xff -> uint(8)
                else -> first.toLong()
            }
            require(n in 0..(b.size - pos).toLong()) { "count out of range" }
            return n.toInt()
        }
    }
}
