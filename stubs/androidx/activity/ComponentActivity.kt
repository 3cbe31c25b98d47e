/*
 * Stand-in for androidx.activity's ComponentActivity and its Compose setContent (androidx.activity:
 * activity-compose), which no registry reachable here serves. setContent keeps the content, wrapped
 * so that LocalContext is this activity, for the host to compose.
 */
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

open class ComponentActivity : Activity() {
    /** What onCreate set; the host composes it. */
    var content: (@Composable () -> Unit)? = null
        private set

    fun setContent(body: @Composable () -> Unit) {
        content = { CompositionLocalProvider(LocalContext provides this) { body() } }
    }
}
