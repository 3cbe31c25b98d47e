/*
 * Derives a wallet identity from a 32-byte seed: the ML-DSA-44 key expands from the seed, the
 * program is the SHA-256 of its public key, and the address is the bech32m encoding of that
 * program. Signing uses the same key, and generate keeps drawing seeds until the public key passes
 * spendable.
 */
package com.nortavel.app.core

import java.security.SecureRandom

import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner

/**
 * A Nortavel wallet identity. One ML-DSA-44 (Dilithium) keypair *is* the address:
 * address = sha256(publicKey), published as bech32m(sq1…, witness v1). The key is
 * generated from a 32-byte [seed]; the seed is the secret.
 */
class Keys(val seed: ByteArray) {
    private val priv: MLDSAPrivateKeyParameters
    /** ML-DSA-44 public key. */
    val publicKey: ByteArray
    /** Witness program = sha256(publicKey) (32 bytes). */
    val program: ByteArray
    /** Wallet address (bech32m). */
    val address: String

    init {
        // Any other seed size throws before key derivation.
        require(seed.size == 32) { "seed must be 32 bytes" }
        priv = MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_44, seed)
        publicKey = priv.publicKey
        program = sha256(publicKey)
        // The same seed always yields the same address.
        address = Bech32m.encode(HRP, program)
    }

    /** True unless the public key starts with 0xff. */
    val spendable: Boolean get() = (publicKey[0].toInt() and 0xff) != 0xff

    /**
     * ML-DSA-44 signature over [message]. Randomized by default; pass
     * [deterministic] for deterministic signing.
     */
    fun sign(message: ByteArray, deterministic: Boolean = false): ByteArray {
        val signer = MLDSASigner()
        val params: CipherParameters =
            if (deterministic) priv else ParametersWithRandom(priv, SecureRandom())
        signer.init(true, params)
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    companion object {
        const val HRP = "sq"

        /** Create a wallet from a fresh random 32-byte seed, retrying until it is spendable. */
        fun generate(): Keys {
            val rng = SecureRandom()
            // Each seed whose public key starts with 0xff is discarded and a new one is drawn.
            while (true) {
                val seed = ByteArray(32); rng.nextBytes(seed)
                val k = Keys(seed)
                if (k.spendable) return k
            }
        }
    }
}
