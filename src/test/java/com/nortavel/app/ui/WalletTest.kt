/*
 * Drives the Wallet tab under Robolectric against a local node stub: setting and changing the
 * passphrase, unlocking and locking, asking for fee SOQ, sending with its refusals and
 * confirmation dialog, and copying and sharing the address. Each test starts through wallet(),
 * which prepares the stored keys, an optional passphrase and session, and any node state before
 * switching to the tab. Tests check both the visible text and the state kept in Store and Session.
 * @After locks the session and stops the stub, so an unlocked session does not reach the next
 * test.
 */
package com.nortavel.app.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.nortavel.app.core.Bech32m
import com.nortavel.app.core.unhex
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store
import com.nortavel.app.launch
import com.nortavel.app.mint
import com.nortavel.app.net.Api
import com.nortavel.app.waitForText
import com.nortavel.node.NodeStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule val compose = createComposeRule()
    private val node = NodeStub().start()
    /**
     * Getters, so each use reads the current application and the identity Store returns at that
     * moment.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val me get() = Store.me(ctx)
    private val pass = "river stone lamp"

    @After fun stop() { Session.lock(); node.stop() }

    /**
     * Matches only nodes that accept text input, so a field is told apart from a button or caption
     * with the same words.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * tap clicks the node where it is; click scrolls it into view first, for controls that may sit
     * below the visible part of the screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Launches the app on the Wallet tab, with [pass] set (and the wallet opened) when asked. */
    private fun wallet(sealed: Boolean = false, open: Boolean = false, setup: () -> Unit = {}): Activity {
        // Called for its effect only, before unprotectedKeys is read; the !! fails the test if
        // that returns null.
        Store.me(ctx)
        val keys = Store.unprotectedKeys(ctx)!!
        // sealed stores the seed under pass, so the tab opens locked; open also puts the keys into
        // the session.
        if (sealed) Store.setPassphrase(ctx, keys.seed, pass.toCharArray())
        if (open) Session.open(keys)
        val activity = compose.launch(node)
        // setup runs after launch but before the tab switch, so what it changes on the node or in
        // the store is in place when the tab loads.
        setup()
        tap("钱包")
        return activity
    }

    @Test
    fun setsAndChangesThePassphrase() {
        wallet()
        click("Set passphrase")
        field("New passphrase").performTextInput("too short")
        field("Repeat it").performTextInput("too short")
        // "too short" has 9 characters and the hint asks for 1 more, so the length checked here is
        // 10; pass has 16.
        compose.onNodeWithText("1 more characters").assertExists()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field("New passphrase").performTextReplacement(pass)
        compose.onNodeWithText("The two don't match yet").assertExists()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field("Repeat it").performTextReplacement(pass)
        tap("Save")
        // Saving a passphrase leaves the wallet locked.
        compose.waitForText("The wallet is locked.", substring = true)
        assertTrue(Store.hasPassphrase(ctx))

        tap("设置")
        click("CHANGE PASSPHRASE")
        field("Current passphrase").performTextInput("not the passphrase")
        field("New passphrase").performTextInput("cloud paper fish")
        field("Repeat it").performTextInput("cloud paper fish")
        tap("Save")
        compose.waitForText("The current passphrase isn't right")
        field("Current passphrase").performTextReplacement(pass)
        tap("Save")
        // Up to 15 s for the change dialog to close; the new passphrase must then unlock the
        // stored keys.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Change the passphrase").fetchSemanticsNodes().isEmpty() }
        assertNotNull(Store.unlock(ctx, "cloud paper fish".toCharArray()))
    }

    @Test
    fun unlocksWithThePassphraseAndLocks() {
        wallet(sealed = true)
        field("Passphrase").performTextInput("not the passphrase")
        click("Unlock")
        compose.waitForText("Wrong passphrase")
        assertFalse(Session.unlocked.value)
        field("Passphrase").performTextReplacement(pass)
        click("Unlock")
        // The send form's To field is drawn only once the wallet is unlocked, so its label marks
        // success.
        compose.waitForText("To (sq1…)")
        assertTrue(Session.unlocked.value)
        click("Lock")
        compose.waitForText("The wallet is locked.", substring = true)
        assertFalse(Session.unlocked.value)
    }

    @Test
    fun getsFeeSoq() {
        wallet(sealed = true, open = true) { mint(node, me.address) }
        // The minted 1,000 SQZ shows, with 0.0000 fee SOQ before the request and 0.0500 after it.
        compose.waitForText("1,000 SQZ")
        compose.onNodeWithText("0.0000").assertExists()
        click("Get fee SOQ")
        compose.waitForText("0.0500 SOQ for fees is on its way", substring = true)
        compose.waitForText("0.0500")
        // Before the 30 s poll: the retry bump after the request loaded the coins again.
        assertTrue(compose.mainClock.currentTime < 30_000)
        // Once fee SOQ is held, the request button gives way to an estimate of the sends it
        // covers.
        compose.onNodeWithText("You have SOQ for about 3 sends.", substring = true).assertExists()
        compose.onNodeWithText("Get fee SOQ").assertDoesNotExist()
    }

    @Test
    fun sendsSqz() {
        // Its last program byte differs from ours: a look-alike of our own address.
        val other = Bech32m.encode("sq", me.programHex.unhex().also { it[31] = (it[31] + 1).toByte() })
        wallet(sealed = true, open = true) {
            mint(node, me.address)
            // Api.gas goes straight to the stub at node.url, before the app's own node address is
            // pointed away.
            Api(listOf(node.url)).gas(me.address)
            // Nothing answers on port 1: the balance stays unloaded until the node is set back.
            Store.setApiUrl(ctx, "http://127.0.0.1:1")
        }
        // Fills both fields, taps Send and expects the "Not sent:" line with the given reason.
        fun refused(to: String, amount: String, why: String) {
            field("To (sq1…)").performTextReplacement(to)
            field("Amount (SQZ)").performTextReplacement(amount)
            click("Send")
            compose.onNodeWithText("Not sent: $why").assertExists()
        }
        refused("sq1pnotanaddress", "5", "that is not an sq1p address (check every character)")
        refused(me.address, "5", "that is your own address")
        refused(other, "", "enter an amount")
        refused(other, "5", "balance not loaded yet")
        // Pointing the app back at the stub and advancing 60 s lets the polls load the balance
        // again.
        Store.setApiUrl(ctx, node.url)
        // The 60 s status poll (the magic broadcastPlan needs) runs again too.
        compose.mainClock.advanceTimeBy(60_000)
        compose.waitForText("1,000 SQZ")
        // 5000 is more than the 1,000 SQZ held.
        refused(other, "5000", "you have 1,000 SQZ")

        field("Amount (SQZ)").performTextReplacement("5")
        click("Send")
        val send = compose.onAllNodesWithText("Send")[1] // the dialog's
        // The dialog's Send stays disabled after the toggle alone and enables only once the
        // recipient's last 6 characters are also typed.
        send.assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        send.assertIsNotEnabled()
        field("last 6 characters").performTextInput(other.takeLast(6))
        send.assertIsEnabled().performClick()
        compose.waitForText("Sent: ", substring = true)
        // The only unspent output left for our address is taken as the send's change, so its txid
        // names the send.
        val txid = Api(listOf(node.url)).utxos(me.address).single().txid
        compose.onNodeWithText("Sent: ${short(txid)}. It counts once it is in a block.").assertExists()
        assertTrue(other in Store.recipients(ctx))
        // 1,000 minus the 5 sent leaves 995.
        compose.waitForText("995 SQZ")
        compose.onNodeWithText("SENT TO ${short(other).uppercase()} · 1 CONF").assertExists()
        compose.onNodeWithText("-5").assertExists()
        // The recipient's side on the node: a balance of 5 and a transfer as the first history
        // entry.
        val theirs = Api(listOf(node.url)).address(other)
        assertEquals("5", theirs.getString("balance"))
        assertEquals("transfer", theirs.getJSONArray("history").getJSONObject(0).getString("type"))
    }

    @Test
    fun copiesAndSharesTheAddress() {
        val activity = wallet()
        click("Copy")
        val clipboard = ctx.getSystemService(ClipboardManager::class.java)!!
        assertEquals(me.address, clipboard.primaryClip!!.getItemAt(0).text)
        compose.onNodeWithText("Address copied. The clipboard clears itself in 60 s.").assertExists()
        // Advancing the main looper 60 s runs the scheduled clear, so the clipboard is empty
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertFalse(clipboard.hasPrimaryClip())

        click("Share")
        // Share starts a chooser that wraps an ACTION_SEND intent whose text is our address.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(me.address, share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
