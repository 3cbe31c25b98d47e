/*
 * Drives MinerService under Robolectric, either from the composed Mine tab or through
 * MinerService.start and stop. Start and stop calls are only recorded by the shadow application,
 * so each test hands them to the service itself with deliver, which builds the service on the
 * first intent and reuses it afterwards. The miner runs on its own threads, so tests poll
 * MinerState.ui in real time while idling the main looper. Sticky battery broadcasts and the
 * shadow PowerManager's thermal status steer the pauses and safety stops, and notifications are
 * read from the shadow NotificationManager by id.
 */
package com.nortavel.app.mining

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.nortavel.app.battery
import com.nortavel.app.data.Store
import com.nortavel.app.launch
import com.nortavel.app.waitForText
import com.nortavel.node.NodeStub
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MiningTest {
    @get:Rule val compose = createComposeRule()
    /**
     * JUnit builds a new instance per test, so each test gets its own node, stopped in stop().
     */
    private val node = NodeStub().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until the first deliver; after that it holds the running service.
     */
    private var service: ServiceController<MinerService>? = null

    /**
     * MinerState outlives a test, so it is reset here; otherwise a status left by an earlier test
     * could satisfy awaitMiner at once.
     */
    @Before fun reset() = MinerState.update { MinerUi() }

    @After fun stop() {
        service?.destroy()
        node.stop()
    }

    /** Android starts what the app asked for: the service with the recorded intent. */
    private fun deliver(intent: Intent = shadowOf(app).nextStartedService) {
        // The first intent creates the service with start id 1; later ones go to the same
        // instance's onStartCommand with id 2, as Android does for a service that is already
        // running.
        val c = service
        if (c == null) service = Robolectric.buildService(MinerService::class.java, intent).create().startCommand(0, 1)
        else c.get().onStartCommand(intent, 0, 2)
    }

    /** Starts the miner as the Mine tab does once the heat notice was accepted. */
    private fun startMining() {
        // The heat notice is accepted first, so the service starts from the state the Mine tab
        // leaves it in.
        Store.acceptHeatNotice(app)
        MinerService.start(app)
        deliver()
        awaitMiner { it.running && it.status == "Mining" }
    }

    /** Waits in real time for the miner's state, running what was posted to the main looper. */
    private fun awaitMiner(ms: Long = 20_000, what: (MinerUi) -> Boolean) {
        // Real clock time, not looper time, because the miner's threads run outside the looper;
        // check throws with the last state once ms have passed.
        val end = System.currentTimeMillis() + ms
        while (!what(MinerState.ui.value)) {
            check(System.currentTimeMillis() < end) { "miner state: ${MinerState.ui.value}" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    /**
     * Null when no notification with that id is posted.
     */
    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun startsAfterTheHeatNoticeAndMintsAnAcceptedFind() {
        battery()
        compose.launch(node)
        compose.waitForText("REWARD PER FIND")
        compose.onNodeWithText("START MINING").performScrollTo().performClick()
        compose.onNodeWithText("Before you start").assertExists()
        compose.onNodeWithText("I understand, start").performClick()
        assertTrue(Store.heatNoticeAccepted(app))
        // Accepting the dialog only records the start intent; the miner runs once it is delivered.
        deliver()
        awaitMiner { it.accepted >= 1 }
        compose.waitForText("+1,000 SQZ")
        assertTrue(notification(7) != null)
        compose.onNodeWithText("STOP MINING").performScrollTo().performClick()
        // The stop button also only records an intent, so it is delivered before the status is
        // read.
        deliver()
        assertEquals("Stopped", MinerState.ui.value.status)
        compose.waitForText("START MINING")
    }

    @Test
    fun theNotificationsStopActionStopsIt() {
        battery()
        Store.setApiUrl(app, node.url)
        startMining()
        // The Stop action's PendingIntent wraps a service intent; savedIntent pulls it out so
        // deliver can hand it over.
        val stop = notification(7)!!.actions.single { it.title == "Stop" }.actionIntent
        deliver(shadowOf(stop).savedIntent)
        assertEquals(false, MinerState.ui.value.running)
        assertNull(notification(7))
    }

    @Test
    fun aStopAndQuickRestartEndsTheOldRunsThreads() {
        // An unplugged phone at 20% makes the miner pause at once with "Battery below 25%", before
        // any find.
        battery(plugged = false, level = 20)
        Store.setApiUrl(app, node.url)
        Store.acceptHeatNotice(app)
        MinerService.start(app); deliver()
        awaitMiner { it.status == "Battery below 25%" }
        // Only the threads whose names start with "nortavel-miner-" that exist during the first
        // run.
        val old = Thread.getAllStackTraces().keys.filter { it.name.startsWith("nortavel-miner-") }
        MinerService.stop(app); deliver()
        MinerService.start(app); deliver()
        // Gives the old run 1.5 s to end its threads before checking them.
        Thread.sleep(1_500)
        assertTrue(old.none { it.isAlive })
    }

    @Test
    fun pausesForChargerBatteryAndHeatWithHysteresis() {
        battery()
        Store.setApiUrl(app, node.url)
        startMining()
        // With charging-only on, unplugging pauses the miner even at 80%.
        Store.setChargingOnly(app, true)
        battery(plugged = false)
        awaitMiner { it.status == "Waiting for a charger" }
        Store.setChargingOnly(app, false)
        battery(plugged = false, level = 20)
        awaitMiner { it.status == "Battery below 25%" }
        // battery() keeps its defaults (plugged, 80%), so only the temperature can explain this
        // pause.
        battery(tenthsC = 430)
        // While cooling the hashrate must drop to exactly 0.0, not just slow down.
        awaitMiner { it.status == "Cooling down (battery 43°C)" && it.hashrate == 0.0 }
        // Under the pause line but not yet under 38 °C: still cooling.
        battery(tenthsC = 390)
        awaitMiner { it.status == "Cooling down (battery 39°C)" }
        // 37 °C is under 38 °C, so mining resumes.
        battery(tenthsC = 370)
        awaitMiner { it.status == "Mining" }
    }

    @Test
    fun stopsForSafetyAtTheStopLineOrCriticalThermalStatus() {
        battery()
        compose.launch(node)
        startMining()
        // 45 °C stops the miner outright instead of pausing it, and a second notification (id 8)
        // reports why.
        battery(tenthsC = 450)
        awaitMiner { !it.running }
        assertEquals("battery reached 45°C", MinerState.ui.value.stoppedFor)
        assertEquals("Nortavel stopped mining", notification(8)!!.extras.getString(Notification.EXTRA_TITLE))
        compose.waitForText("Mining stopped for safety: the battery reached 45°C", substring = true)
        battery()
        startMining()
        // The second stop comes from the phone's thermal status while the battery is normal.
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        awaitMiner { !it.running }
        assertEquals("phone reported critical heat", MinerState.ui.value.stoppedFor)
    }
}
