/*
 * Checks the wallet core: keys derived from a seed, bech32m addresses, the transfer payload and
 * OP_RETURN layout, and a transaction from Tx.build read back, verified and sized as the fee
 * constants expect.
 */
package com.nortavel.app.core

import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every test shares one wallet: the seed is the bytes 0, 1, …, 31, so its keys, address and
 * program are the same in each run.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val keys = Keys(ByteArray(32) { it.toByte() })

    @Test
    fun sameSeedGivesSameAddressAndAVerifyingSignature() {
        // A second Keys built from an equal but separate array must give the same address, so the
        // address depends only on the seed's bytes.
        assertEquals(keys.address, Keys(ByteArray(32) { it.toByte() }).address)
        val msg = "hello".toByteArray()
        val sig = keys.sign(msg)
        // The signature is checked with Bouncy Castle's own ML-DSA-44 verifier over
        // keys.publicKey, outside the app's code; init(false, …) selects verifying rather than
        // signing.
        val verifier = MLDSASigner()
        verifier.init(false, MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_44, keys.publicKey))
        verifier.update(msg, 0, msg.size)
        assertTrue(verifier.verifySignature(sig))
    }

    @Test
    fun addressDecodesToItsProgramAndRefusesOneChangedCharacter() {
        assertArrayEquals(keys.program, Bech32m.decode("sq", keys.address))
        // The character ten places from the end is switched between 'q' and 'p', whichever
        // differs, so exactly one character changes and decode must return null.
        val i = keys.address.length - 10
        val other = if (keys.address[i] == 'q') 'p' else 'q'
        assertNull(Bech32m.decode("sq", keys.address.substring(0, i) + other + keys.address.substring(i + 1)))
    }

    @Test
    fun transferPayloadAndOpReturnLayout() {
        val payload = Rules.transferPayload(Rules.magicOf("SQZ"), 258, keys.program)
        // 45 bytes are laid out as a 5-byte fixed header, the 8-byte amount at 5..12 and the
        // 32-byte program at 13..44.
        assertEquals(45, payload.size)
        assertArrayEquals(byteArrayOf(0x53, 0x51, 0x5a, 0x01, 0x54), payload.copyOfRange(0, 5))
        assertArrayEquals(be(258, 8), payload.copyOfRange(5, 13))
        assertArrayEquals(keys.program, payload.copyOfRange(13, 45))
        val script = Rules.opReturn(payload)
        // The script is two bytes longer than the payload: 0x6a, then a one-byte length of 45.
        assertEquals(47, script.size)
        assertArrayEquals(byteArrayOf(0x6a, 45), script.copyOfRange(0, 2))
    }

    @Test
    fun builtTransactionVerifiesAndCostsTheFindFee() {
        // One coin of 5,000,000 at output index 1 of a transaction whose txid is 64 hex
        // characters.
        val coin = Coin("ab".repeat(32), 1, 5_000_000)
        val burn = TxOut(0, Rules.opReturn(Rules.transferPayload(Rules.magicOf("SQZ"), 7, ByteArray(32))))
        val built = Tx.build(keys, listOf(coin), listOf(burn), 1500)
        // The fee is vsize times the rate passed to build: 1086 × 1500 = 1,629,000.
        assertEquals(1086, built.vsize)
        assertEquals(1_629_000L, built.fee)
        val tx = Tx.parse(built.rawHex.unhex())
        assertEquals(built.txid, tx.txid)
        assertEquals(1086, tx.vsize)
        // outputs[0] is the burn and outputs[1] the change: 5,000,000 − 1,629,000 = 3,371,000 back
        // to the wallet.
        assertEquals(5_000_000L - 1_629_000L, tx.outputs[1].value)
        // The change script is 0x51 0x20 followed by the wallet's 32-byte program.
        assertArrayEquals(byteArrayOf(0x51, 0x20) + keys.program, tx.outputs[1].script)
        assertTrue(Tx.verify(tx, listOf(coin.value)))
        // The signature covers the spent value too.
        assertFalse(Tx.verify(tx, listOf(coin.value + 1)))
    }

    /**
     * At 1500 per vbyte, 1,000,000 covers at most 666 vbytes, and the test expects even a
     * burn-less spend to need more, so build must throw IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException::class)
    fun coinsThatCannotPayTheFeeAreRefused() {
        Tx.build(keys, listOf(Coin("ab".repeat(32), 0, 1_000_000)), emptyList(), 1500)
    }
}
