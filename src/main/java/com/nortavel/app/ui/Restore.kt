/*
 * Restores a wallet from its backup code, the seed in hex as the backup dialog shows it. The
 * restored wallet replaces the current one and keeps the current passphrase, which must be given
 * when one is set.
 */
package com.nortavel.app.ui

import android.content.Context
import com.nortavel.app.core.Keys
import com.nortavel.app.core.isHex
import com.nortavel.app.core.unhex
import com.nortavel.app.data.Store

object Restore {
    /** Throws with a message for the dialog when the code or the passphrase is wrong. */
    fun decode(ctx: Context, code: String, pass: String) {
        require(code.isHex(64)) { "That code didn't decode. Check it and try again." }
        val keys = Keys(code.unhex())
        if (Store.hasPassphrase(ctx)) {
            checkNotNull(Store.unlock(ctx, pass.toCharArray())) { "The current passphrase isn't right." }
            Store.setPassphrase(ctx, keys.seed, pass.toCharArray())
        } else {
            Store.save(ctx, keys, null)
        }
        // The code it came from is the backup.
        Store.setBackedUp(ctx)
        Store.clearWalletReplaced(ctx)
    }
}
