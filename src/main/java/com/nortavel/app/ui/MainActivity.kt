/*
 * The app's one activity. onCreate starts Look from what Store saved and sets the content: the
 * theme around the main scaffold. It keeps the security settings in force: FLAG_SECURE while
 * screenshots are blocked, a lock after the chosen minutes without a tap, and a lock 60 s after
 * the app is left or the screen goes off.
 */
package com.nortavel.app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store

class MainActivity : FragmentActivity() {
    // One timer for every instance: the next activity replaces it, and one that has ended (Back)
    // leaves it running.
    private companion object {
        val handler = Handler(Looper.getMainLooper())
        val lock = Runnable { Session.lock() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Look.theme.value = Store.theme(this)
        Look.blockCapture.value = Store.blockCapture(this)
        val main = MainScaffoldContent(this)
        setContent {
            val theme by Look.theme.collectAsState()
            val block by Look.blockCapture.collectAsState()
            DisposableEffect(block) {
                if (block) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                onDispose { }
            }
            NortavelTheme(theme) { main() }
        }
    }

    // Every tap restarts the idle timer.
    override fun onUserInteraction() {
        super.onUserInteraction()
        lockAfter(Store.autoLockMinutes(this).toLong() * 60_000)
    }

    override fun onStart() {
        super.onStart()
        lockAfter(Store.autoLockMinutes(this).toLong() * 60_000)
    }

    // Leaving the app, or the screen going off, stops the activity.
    override fun onStop() {
        super.onStop()
        if (Store.lockOnLeave(this)) lockAfter(60_000)
    }

    private fun lockAfter(ms: Long) {
        handler.removeCallbacks(lock)
        handler.postDelayed(lock, ms)
    }
}
