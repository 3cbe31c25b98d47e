/*
 * An immutable snapshot of a mining run for the UI, whose defaults describe a stopped, idle miner.
 * Nullable fields stay null until known.
 */
package com.nortavel.app.mining

data class MinerUi(
    val running: Boolean = false,
    val status: String = "Stopped",
    val hashrate: Double = 0.0,
    val hashes: Long = 0L,
    val found: Int = 0,
    val accepted: Int = 0,
    val refHeight: Int? = null,
    val expectedHashes: Double? = null,
    val reward: String? = null,
    val submissions: List<Submission> = emptyList(),
    val stoppedFor: String? = null,      // why the run stopped
    val memoryNote: String? = null,
    val tempC: Double? = null,           // battery temperature
)
