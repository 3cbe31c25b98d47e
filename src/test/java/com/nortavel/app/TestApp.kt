/*
 * What the tests share: the host's part (the node stand-in's URL in the app's server setting, the
 * phone's battery, MainActivity built and its content composed), waiting for text that arrives
 * from the node, and a find minted for an address the way MinerService submits one.
 */
package com.nortavel.app

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.nortavel.app.core.Bech32m
import com.nortavel.app.core.PowHasher
import com.nortavel.app.core.Rules
import com.nortavel.app.core.lessThan
import com.nortavel.app.core.unhex
import com.nortavel.app.data.Store
import com.nortavel.app.net.Api
import com.nortavel.app.ui.MainActivity
import com.nortavel.node.NodeStub
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's battery as Android broadcasts it: [tenthsC] tenths of a degree. */
fun battery(tenthsC: Int = 300, level: Int = 80, plugged: Boolean = true) {
    RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, if (plugged) BatteryManager.BATTERY_PLUGGED_AC else 0))
}

/** Points the app at [node], launches MainActivity and composes what its onCreate set. */
fun ComposeContentTestRule.launch(node: NodeStub): MainActivity {
    Store.setApiUrl(RuntimeEnvironment.getApplication(), node.url)
    val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
    setContent { activity.content!!() }
    return activity
}

/** Waits until [text] shows, running what the app posted to the main looper meanwhile. */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false, ms: Long = 15_000) =
    waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

/** Finds a nonce under [node]'s target for [address] and mints it; returns the reply. */
fun mint(node: NodeStub, address: String) = Api(listOf(node.url)).let { api ->
    val work = api.work()
    val program = Bech32m.decode("sq", address)!!
    val target = work.getString("target").unhex()
    val hasher = PowHasher()
    var nonce = 0L
    while (!lessThan(hasher.hash(Rules.powInput(Rules.magicOf(work.getString("magic")), work.getString("refHash"), program, nonce)), target)) nonce++
    api.mint(work.getInt("refHeight"), nonce, address)
}
