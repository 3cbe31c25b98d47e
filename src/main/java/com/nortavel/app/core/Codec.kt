/*
 * Byte helpers for the codec and transaction code: lowercase hex in and out, SHA-256 over
 * concatenated parts, fixed-width integer encodings and unsigned byte-array ordering.
 */
package com.nortavel.app.core

import java.security.MessageDigest

// Byte/hex helpers and hashing.

fun ByteArray.hex(): String {
    val hex = "0123456789abcdef"
    val out = CharArray(size * 2)
    for (i in this.indices) {
        val v = this[i].toInt() and 0xff
        out[i * 2] = hex[v ushr 4]
        out[i * 2 + 1] = hex[v and 15]
    }
    return String(out)
}

/**
 * len counts characters, not bytes, and either letter case is accepted.
 */
fun String.isHex(len: Int? = null): Boolean =
    (len == null || length == len) && length % 2 == 0 &&
        all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

fun String.unhex(): ByteArray {
    // Throws IllegalArgumentException on odd length or non-hex characters.
    require(isHex()) { "not hex" }
    return ByteArray(length / 2) { ((Character.digit(this[it * 2], 16) shl 4) or
            Character.digit(this[it * 2 + 1], 16)).toByte() }
}

fun sha256(vararg parts: ByteArray): ByteArray {
    val md = MessageDigest.getInstance("SHA-256")
    // The parts are hashed as one concatenated stream.
    for (p in parts) md.update(p)
    return md.digest()
}

fun sha256d(b: ByteArray): ByteArray = sha256(sha256(b))

/** n bytes big-endian. */
fun be(v: Long, n: Int): ByteArray = ByteArray(n) { (v ushr (8 * (n - 1 - it))).toByte() }

/** n bytes little-endian. */
fun le(v: Long, n: Int): ByteArray = ByteArray(n) { (v ushr (8 * it)).toByte() }

/** CompactSize varint. */
fun compactSize(n: Int): ByteArray = when {
    n < 253 -> byteArrayOf(n.toByte())
    // For example, 253 is not below 253, so it is encoded as fd fd 00.
    n <= 0xffff -> byteArrayOf(0xfd.toByte()) + le(n.toLong(), 2)
    else -> byteArrayOf(0xfe.toByte()) + le(n.toLong(), 4)
}

/** Unsigned lexicographic byte comparison (first byte most significant): is `a` < `b`? */
fun lessThan(a: ByteArray, b: ByteArray): Boolean {
    // Compares only over a's length, so b must be at least as long; equal arrays give false.
    for (i in a.indices) {
        val x = a[i].toInt() and 0xff; val y = b[i].toInt() and 0xff
        if (x != y) return x < y
    }
    return false
}
