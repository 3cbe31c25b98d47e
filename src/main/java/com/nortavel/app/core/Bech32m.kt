/*
 * Encodes a 32-byte program as an address string and decodes it back, with witness version 1 fixed
 * both ways. encode regroups the bytes into 5-bit values behind the version, adds six checksum
 * symbols from polymod over the expanded hrp, and maps everything through CHARSET. decode undoes
 * each step and returns null on any mismatch.
 */
package com.nortavel.app.core

/** bech32m codec (BIP-350) with a 32-byte witness program. */
object Bech32m {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private const val CONST = 0x2bc830a3
    private val GEN = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    /**
     * Folds each 5-bit value into a 30-bit state; the 5 bits shifted out at the top pick which GEN
     * words are XORed back in.
     */
    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if (((top ushr i) and 1) == 1) chk = chk xor GEN[i]
        }
        return chk
    }

    private fun hrpExpand(hrp: String): IntArray =
        IntArray(hrp.length) { hrp[it].code ushr 5 } + intArrayOf(0) +
                IntArray(hrp.length) { hrp[it].code and 31 }

    /**
     * Regroups from-bit values into to-bit values. With pad, leftover bits are zero-filled into
     * one final value, so 256 bits give 52 five-bit values. Without pad, the leftover must be
     * shorter than from bits and all zero, or the result is null.
     */
    private fun convertBits(data: IntArray, from: Int, to: Int, pad: Boolean): IntArray? {
        var acc = 0; var bits = 0
        val ret = ArrayList<Int>()
        val maxv = (1 shl to) - 1
        for (value in data) {
            if (value < 0 || (value ushr from) != 0) return null
            acc = (acc shl from) or value
            bits += from
            while (bits >= to) { bits -= to; ret.add((acc ushr bits) and maxv) }
        }
        if (pad) {
            if (bits > 0) ret.add((acc shl (to - bits)) and maxv)
        } else if (bits >= from || ((acc shl (to - bits)) and maxv) != 0) return null
        return ret.toIntArray()
    }

    /** Encode a witness program as hrp + bech32m (witness version 1). */
    fun encode(hrp: String, program: ByteArray): String {
        val data = intArrayOf(1) + convertBits(IntArray(program.size) { program[it].toInt() and 255 }, 8, 5, true)!!
        // The six zeros reserve the checksum positions, so XORing the result with CONST gives the
        // symbols that make decode's polymod equal CONST.
        val values = hrpExpand(hrp) + data + IntArray(6)
        val mod = polymod(values) xor CONST
        val checksum = IntArray(6) { (mod ushr (5 * (5 - it))) and 31 }
        return hrp + "1" + (data + checksum).joinToString("") { CHARSET[it].toString() }
    }

    /** Decode a bech32m address ([hrp]1data+checksum) to its 32-byte program, or null. */
    fun decode(hrp: String, address: String): ByteArray? {
        val lower = address.trim().lowercase()
        if (address.trim() != lower && address.trim() != address.trim().uppercase()) return null
        val s = address.trim().lowercase()
        val sep = s.lastIndexOf('1')
        // Needs a nonempty hrp before the last '1' and at least six checksum symbols after it.
        if (sep < 1 || sep + 7 > s.length || s.substring(0, sep) != hrp) return null
        val data = IntArray(s.length - sep - 1) { CHARSET.indexOf(s[sep + 1 + it]) }
        if (data.any { it < 0 }) return null
        if (polymod(hrpExpand(hrp) + data) != CONST) return null
        val payload = data.copyOfRange(0, s.length - sep - 1 - 6)
        if (payload.isEmpty() || payload[0] != 1) return null
        val program = convertBits(payload.copyOfRange(1, payload.size), 5, 8, false) ?: return null
        if (program.size != 32) return null
        return ByteArray(32) { program[it].toByte() }
    }
}
