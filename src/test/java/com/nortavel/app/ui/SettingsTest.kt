/*
 * The Settings tab's jobs, run through the composed app: the security settings and the locks and
 * flags MainActivity keeps in force, the theme, the server, the backup code and restore, deleting
 * the wallet, and fingerprint unlock.
 */
package com.nortavel.app.ui

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.nortavel.app.core.Keys
import com.nortavel.app.core.hex
import com.nortavel.app.data.Bio
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store
import com.nortavel.app.waitForText
import com.nortavel.node.NodeStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createComposeRule()
    private val node = NodeStub().start()
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val pass = "correct horse battery"

    // The Session lives as long as the process, which the tests share.
    @Before fun locked() = Session.lock()
    @After fun stop() = node.stop()

    /** compose.launch, keeping the controller for leaving the app. */
    private fun start(): ActivityController<MainActivity> {
        Store.setApiUrl(ctx, node.url)
        val c = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        compose.setContent { c.get().content!!() }
        compose.onNodeWithText("设置").performClick()
        return c
    }

    /** Sets the passphrase through Store before launch; returns the wallet's seed in hex. */
    private fun withPassphrase(): String {
        // Store.me runs before unprotectedKeys is read, and the !! expects keys to be readable
        // afterwards, even in the restore test, where the saved address is "lost".
        Store.me(ctx)
        val seed = Store.unprotectedKeys(ctx)!!.seed
        Store.setPassphrase(ctx, seed, pass.toCharArray())
        return seed.hex()
    }
    /**
     * Moves the main looper's clock forward and runs what was scheduled in that time, so 60-second
     * timers fire without real waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * click scrolls first for items lower in the Settings list; press doesn't scroll and is used
     * for dialog buttons.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun press(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * The field is the node that takes text and shows label; performTextReplacement swaps its
     * whole content, so typing again overwrites the earlier entry.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /**
     * Unlike assertExists, this returns false when the text is missing, and it matches substrings.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun secure(c: ActivityController<MainActivity>) =
        c.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    private fun clip() = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip
    /**
     * Picks a switch by where its label falls in LEAVE, WIPE, BLOCK, so it relies on the screen's
     * toggleables coming in that order.
     */
    private fun switch(label: String) = compose.onAllNodes(isToggleable())[listOf(LEAVE, WIPE, BLOCK).indexOf(label)]
    /**
     * A single ACTION_DOWN at (1, 1) stands for a tap, which restarts the auto-lock count.
     */
    private fun tap(c: ActivityController<MainActivity>) =
        c.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))

    @Test
    fun autoLockMinutesAreSavedAndLockAfterNoTap() {
        val c = start()
        // The slider is the only node with SetProgress; setting it to 2 must save 2 minutes.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        assertEquals(2f, Store.autoLockMinutes(ctx))
        compose.onNodeWithText("Lock after 2 min without a tap").assertExists()
        Session.open(Store.unprotectedKeys(ctx)!!)
        tap(c)
        // 2 minutes are 120 s after the tap: unlocked at 119 s, locked by 121 s.
        idle(119)
        assertTrue(Session.unlocked.value)
        idle(2)
        assertFalse(Session.unlocked.value)
    }

    @Test
    fun leavingLocksAfterAMinuteUnlessTurnedOff() {
        val c = start()
        Session.open(Store.unprotectedKeys(ctx)!!)
        // Leaving is pause then stop; the lock comes 60 s later, so 59 s keeps it open and 61 s
        // closes it.
        c.pause().stop()
        idle(59)
        assertTrue(Session.unlocked.value)
        idle(2)
        assertFalse(Session.unlocked.value)

        c.restart().resume()
        // Turns locking on leave off; the 120 s wait that follows must leave the session open.
        switch(LEAVE).performScrollTo().performClick()
        assertFalse(Store.lockOnLeave(ctx))
        Session.open(Store.unprotectedKeys(ctx)!!)
        c.pause().stop()
        idle(120)
        assertTrue(Session.unlocked.value)

        // Leaving by Back also ends the activity.
        c.restart().resume()
        // The second click turns locking on leave back on; it needs no scroll, as the switch was
        // already brought into view.
        switch(LEAVE).performClick()
        // Destroying the activity after stop must not cancel the pending lock.
        c.pause().stop().destroy()
        idle(61)
        assertFalse(Session.unlocked.value)
    }

    @Test
    fun clipboardWipeClearsCopiesUnlessTurnedOff() {
        start()
        compose.onNodeWithText("钱包").performClick()
        // Copying from the wallet tab puts the address on the clipboard.
        click("Copy")
        assertEquals(Store.me(ctx).address, clip()?.getItemAt(0)?.text)
        idle(61)
        // After 61 s either no clip is left or its text is empty; the check accepts both.
        assertFalse(clip()?.getItemAt(0)?.text?.isNotEmpty() == true)

        compose.onNodeWithText("设置").performClick()
        // With the wipe turned off, the copied address is still there after 61 s.
        switch(WIPE).performScrollTo().performClick()
        assertFalse(Store.clipboardWipe(ctx))
        compose.onNodeWithText("钱包").performClick()
        click("Copy")
        idle(61)
        assertEquals(Store.me(ctx).address, clip()?.getItemAt(0)?.text)
    }

    @Test
    fun blockScreenshotsSetsFlagSecure() {
        val c = start()
        assertFalse(secure(c))
        switch(BLOCK).performScrollTo().performClick()
        // waitForIdle lets the change reach MainActivity, which sets or clears FLAG_SECURE on its
        // window.
        compose.waitForIdle()
        assertTrue(Store.blockCapture(ctx))
        assertTrue(secure(c))
        switch(BLOCK).performClick()
        compose.waitForIdle()
        assertFalse(secure(c))
    }

    @Test
    fun themeIsSavedAppliedAndReadAtTheNextStart() {
        start()
        // The pixel at (2, 2) of the root shows the screen's background colour.
        fun paper() = compose.onRoot().captureToImage().toPixelMap()[2, 2]
        click("LIGHT")
        compose.waitForIdle()
        assertEquals(LightPalette.paper, paper())
        click("DARK")
        compose.waitForIdle()
        assertEquals("dark", Store.theme(ctx))
        assertEquals(DarkPalette.paper, paper())
        // A new process starts from Look's default (system, light here); a new activity reads
        // what was saved.
        Look.theme.value = "system"
        compose.waitForIdle()
        assertEquals(LightPalette.paper, paper())
        // Only creating a new activity reads the saved "dark" back into Look.theme, and the
        // already composed screen follows it.
        Robolectric.buildActivity(MainActivity::class.java).create()
        compose.waitForIdle()
        assertEquals(DarkPalette.paper, paper())
    }

    @Test
    fun serverIsChangedAndResetFromSettings() {
        val other = NodeStub(net = "test").start()
        try {
            start()
            click("CHANGE SERVER")
            // The server field is found by the URL it currently holds, which is node.url.
            type(node.url, other.url)
            press("Save")
            assertEquals(other.url, Store.apiUrl(ctx))
            compose.onNodeWithText(other.url).assertExists()
            compose.onNodeWithText("我的").performClick()
            // The Mine tab reflects the new node's net as "TEST NETWORK".
            compose.waitForText("TEST NETWORK", substring = true)

            compose.onNodeWithText("设置").performClick()
            click("CHANGE SERVER")
            press("Reset")
            // Reset saves an empty string, and the screen shows "default" in its place.
            assertEquals("", Store.apiUrl(ctx))
            compose.onNodeWithText("default").assertExists()
        } finally { other.stop() }
    }

    @Test
    fun backupCodeIsShownSecuredCopiedAndMarkedSaved() {
        val seed = withPassphrase()
        val c = start()
        compose.onNodeWithText("钱包").performClick()
        // A wallet with a passphrase but an unsaved backup code shows the reminder on the wallet
        // tab.
        assertTrue(shows(REMINDER))
        compose.onNodeWithText("设置").performClick()
        click("SHOW CODE")
        type("Passphrase", pass)
        press("Unlock")
        // The code on screen is the seed's hex in groups of four characters separated by spaces.
        compose.waitForText(seed.chunked(4).joinToString(" "))
        // While the code is shown the window is secure, and entering the passphrase has also
        // unlocked the session.
        assertTrue(secure(c))
        assertTrue(Session.unlocked.value)

        press("COPY")
        // The copy is the raw hex without spaces, and its clip description is flagged sensitive.
        assertEquals(seed, clip()!!.getItemAt(0).text)
        assertTrue(clip()!!.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // The backup code is cleared from the clipboard after 61 s, like other copies.
        idle(61)
        assertFalse(clip()?.getItemAt(0)?.text?.isNotEmpty() == true)

        press("I'VE WRITTEN IT DOWN")
        compose.waitForIdle()
        // Confirming the code was written down hides it, so FLAG_SECURE is cleared and the
        // reminder leaves the wallet tab.
        assertFalse(secure(c))
        compose.onNodeWithText("saved").assertExists()
        compose.onNodeWithText("钱包").performClick()
        compose.onNodeWithText("YOUR ADDRESS").assertExists()
        assertFalse(shows(REMINDER))
    }

    @Test
    fun restoreReplacesTheWalletAndKeepsThePassphrase() {
        // Start from a wallet that can't be opened: its address is kept, its key is gone.
        ctx.getSharedPreferences("nortavel", Context.MODE_PRIVATE).edit().putString("address", "lost").commit()
        withPassphrase()
        start()
        compose.onNodeWithText("钱包").performClick()
        // Because the key behind the saved address is gone, the wallet tab reports the wallet as
        // replaced.
        assertTrue(shows(REPLACED))
        compose.onNodeWithText("设置").performClick()
        val other = Keys.generate()
        click("RESTORE")
        // An undecodable code fails before the passphrase is judged.
        type("Backup code", "not a code")
        type("Current passphrase", pass)
        press("IMPORT")
        compose.waitForText("That code didn't decode. Check it and try again.")
        // The code is typed in the grouped form the screen shows.
        type("Backup code", other.seed.hex().chunked(4).joinToString(" "))
        type("Current passphrase", "not the passphrase")
        press("IMPORT")
        compose.waitForText("The current passphrase isn't right.")
        // A failed import leaves the replaced flag set.
        assertTrue(Store.walletReplaced(ctx))
        type("Current passphrase", pass)
        press("IMPORT")
        compose.waitForText("Wallet restored.")
        // On success the restore dialog closes.
        assertFalse(shows("Restore wallet"))
        compose.onNodeWithText("钱包").performClick()
        compose.onNodeWithText(other.address).assertExists()
        assertFalse(shows(REPLACED))
        // Unlocking with the old passphrase now gives the restored seed, so the passphrase carries
        // over to the new wallet.
        assertEquals(other.seed.hex(), Store.unlock(ctx, pass.toCharArray())!!.keys.seed.hex())
    }

    @Test
    fun deleteNeedsDeleteTypedAndThePassphrase() {
        withPassphrase()
        start()
        val before = Store.me(ctx).address
        click("DELETE WALLET")
        // Lowercase "delete" is refused: the word must match exactly.
        type("Type DELETE", "delete")
        type("Passphrase", pass)
        press("Delete")
        compose.waitForText("Type DELETE exactly to confirm.")
        type("Type DELETE", "DELETE")
        type("Passphrase", "not the passphrase")
        press("Delete")
        compose.waitForText("wrong passphrase")
        // A wrong passphrase leaves the wallet as it was.
        assertEquals(before, Store.me(ctx).address)
        type("Passphrase", pass)
        press("Delete")
        compose.waitForText("Wallet deleted. A new, empty one was made.")
        assertNotEquals(before, Store.me(ctx).address)
        // The new wallet starts without a passphrase.
        assertFalse(Store.hasPassphrase(ctx))
    }

    @Test
    fun fingerprintIsSetUpUnlocksTheWalletAndTurnsOff() {
        withPassphrase()
        start()
        click("SET UP FINGERPRINT UNLOCK")
        type("Passphrase", pass)
        press("Unlock")
        // Setting it up needs the passphrase, and success is confirmed on screen and by
        // Bio.enabled.
        compose.waitForText("Fingerprint unlock is on.")
        assertTrue(Bio.enabled(ctx))

        // After LOCK NOW the wallet tab offers "Use fingerprint"; the wait idles the main looper
        // so the prompt's result can unlock the session.
        click("LOCK NOW")
        compose.onNodeWithText("钱包").performClick()
        click("Use fingerprint")
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); Session.unlocked.value }

        compose.onNodeWithText("设置").performClick()
        click("TURN OFF FINGERPRINT")
        // Turning it off brings the set-up button back.
        compose.onNodeWithText("SET UP FINGERPRINT UNLOCK").assertExists()
        assertFalse(Bio.enabled(ctx))
    }

    /**
     * These must match the screen's text exactly; the first three also give the order switch()
     * relies on.
     */
    private companion object {
        const val LEAVE = "Lock 60 s after leaving the app"
        const val WIPE = "Clear the clipboard 60 s after copying"
        const val BLOCK = "Block screenshots"
        const val REMINDER = "You haven't saved your backup code yet"
        const val REPLACED = "Your previous wallet could not be opened"
    }
}
