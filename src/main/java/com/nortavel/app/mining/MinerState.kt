/*
 * Holds the shared MinerUi StateFlow. update applies f atomically and may rerun it on contention.
 */
package com.nortavel.app.mining

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object MinerState {
    val ui = MutableStateFlow(MinerUi())

    fun update(f: (MinerUi) -> MinerUi) {
        ui.update(f)
    }
}
