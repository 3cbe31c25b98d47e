/*
 * Stand-in for Jetpack Compose's Android-only LocalContext (androidx.compose.ui:ui on Android), which
 * no registry reachable here serves: the Context that ComponentActivity.setContent provides.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
