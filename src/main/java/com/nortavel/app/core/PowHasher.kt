/*
 * Computes Argon2id hashes with 1 iteration, MEM_KIB KiB of memory, one lane and the protocol
 * salt, reusing one generator for every input.
 */
package com.nortavel.app.core

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/** Argon2id PoW hasher. Built once and reused for each candidate; the output buffer is shared. */
class PowHasher {
    private val gen = Argon2BytesGenerator().apply {
        init(
            Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations(1).withMemoryAsKB(Rules.MEM_KIB).withParallelism(1)
                .withSalt(Rules.SALT).build()
        )
    }
    private val out = ByteArray(32)

    /**
     * Returns the same buffer on every call, so keep a copy before hashing again.
     */
    fun hash(input: ByteArray): ByteArray { gen.generateBytes(input, out); return out }
}
