/*
 * Builds the byte layouts of mint and transfer messages, each starting with a 3-byte magic,
 * version and op. Also converts a PoW target into an expected hash count.
 */
package com.nortavel.app.core

import java.math.BigInteger

/** The live protocol rules. */
object Rules {
    const val VERSION: Byte = 0x01
    const val OP_MINT: Int = 0x4d         // 'M'
    const val OP_TRANSFER: Int = 0x54     // 'T'
    /** Fixed Argon2id salt binding PoW to the protocol. */
    val SALT: ByteArray = "nortavel/v1/pow!".toByteArray(Charsets.US_ASCII)
    const val MEM_KIB: Int = 65536
    const val CAP: Long = 21_000_000_000L
    private val MAX = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE)

    /**
     * Only SQZ and SQX are accepted; any other tag throws.
     */
    fun magicOf(tag: String): ByteArray = when (tag) {
        "SQZ", "SQX" -> tag.toByteArray(Charsets.US_ASCII)
        else -> throw IllegalArgumentException("unknown token tag $tag")
    }

    fun head(magic: ByteArray, op: Int): ByteArray = magic + byteArrayOf(VERSION, op.toByte())

    /** PoW input: magic‖ver‖op + ref + program + nonce(8 BE). */
    fun powInput(magic: ByteArray, refHashHex: String, program: ByteArray, nonce: Long): ByteArray =
        head(magic, OP_MINT) + refHashHex.unhex() + program + be(nonce, 8)

    /** Transfer payload: magic‖ver‖op + amount(8 BE) + recipient program. */
    fun transferPayload(magic: ByteArray, amount: Long, to: ByteArray): ByteArray =
        head(magic, OP_TRANSFER) + be(amount, 8) + to

    /** OP_RETURN script: 6a + pushdata(payload). */
    fun opReturn(payload: ByteArray): ByteArray {
        // With a 32-byte recipient, a transfer payload is 45 bytes, so the script is 47 bytes with
        // one direct push byte.
        require(payload.size <= 75)
        return byteArrayOf(0x6a, payload.size.toByte()) + payload
    }

    /** Expected Argon2id hashes to satisfy a hex target ((2^256 - 1) / target). */
    fun expectedHashes(targetHex: String): Double {
        // Targets below 1 are raised to 1, which avoids division by zero. A target of 2^128 gives
        // 2^128 - 1, about 3.4e38.
        val t = BigInteger(targetHex, 16).max(BigInteger.ONE)
        return MAX.divide(t).toDouble()
    }
}
