/*
 * Stand-in for androidx.activity.compose's rememberLauncherForActivityResult, which no registry
 * reachable here serves. launch hands the request to the host (here: the permission state the
 * package manager holds) and calls back with the result.
 */
package androidx.activity.compose

import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class PermissionLauncher(private val ask: (String) -> Unit) {
    fun launch(input: String) = ask(input)
}

@Composable
fun rememberLauncherForActivityResult(
    contract: ActivityResultContracts.RequestPermission,
    onResult: (Boolean) -> Unit,
): PermissionLauncher {
    val ctx = LocalContext.current
    val callback = rememberUpdatedState(onResult)
    return remember(contract) { PermissionLauncher { p -> callback.value(contract.granted(ctx, p)) } }
}
