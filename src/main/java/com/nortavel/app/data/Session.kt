/*
 * Holds the unlocked wallet keys in memory while the wallet is open. unlocked tells the screens
 * whether keys are held; lock drops them, and keys hands them to whoever signs.
 */
package com.nortavel.app.data

import com.nortavel.app.core.Keys
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Session {
    @Volatile private var held: Keys? = null
    private val state = MutableStateFlow(false)

    /** True while keys are held. */
    val unlocked: StateFlow<Boolean> = state

    fun open(keys: Keys) { held = keys; state.value = true }

    fun lock() { held = null; state.value = false }

    /** The unlocked keys, or null while locked. */
    fun keys(): Keys? = held
}
