/*
 * Draws the balance block. It shows the SQZ total from the info JSON, an optional settled-amount
 * line, the SOQ fee balance and warnings read from Store flags. When info is null, the total is
 * built from a null string and the settled line is skipped.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.nortavel.app.data.Store
import org.json.JSONObject

internal class WalletBalanceLines(
    private val info: JSONObject?,
    private val soqBalance: Long,
    private val ctx: Context,
    private val hasPass: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("${sqz(info?.optString("balance"))} SQZ", color = fg, fontSize = 28.sp, fontFamily = display)
        val confirmed = info?.optString("confirmedBalance")
        // The settled line appears only when the two fields differ. For example, balance "5" and
        // confirmedBalance "3" show it. When both keys are missing, optString gives equal values
        // for each, so the line is hidden.
        if (confirmed != null && confirmed != info?.optString("balance")) {
            Text("${sqz(confirmed)} SQZ settled (12+ blocks), the rest is recent", color = mute, fontSize = 12.sp)
        }
        Line("SOQ for fees", soq(soqBalance))
        if (Store.walletReplaced(ctx)) {
            Text(
                "Your previous wallet could not be opened on this phone, so a new one was made. If it held SQZ, restore it from its backup code in Settings.",
                color = hot, fontSize = 13.sp
            )
        }
        // The warnings are exclusive. The missing-passphrase warning takes precedence, and the
        // backup reminder shows only once a passphrase exists.
        if (!hasPass) {
            Text("No passphrase yet: anyone holding this phone unlocked could open the wallet. Set one below.", color = warn, fontSize = 13.sp)
        } else if (!Store.backedUp(ctx)) {
            Text("You haven't saved your backup code yet (Settings → Backup). Lose this phone and the coins go with it.", color = warn, fontSize = 13.sp)
        }
    }
}
