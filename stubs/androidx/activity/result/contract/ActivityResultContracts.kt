/*
 * Stand-in for androidx.activity's ActivityResultContracts.RequestPermission, which no registry
 * reachable here serves: asks for one runtime permission and answers whether it is granted.
 */
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager

object ActivityResultContracts {
    class RequestPermission {
        /** The host's answer: what the package manager holds for this permission now. */
        fun granted(ctx: Context, permission: String): Boolean =
            ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
