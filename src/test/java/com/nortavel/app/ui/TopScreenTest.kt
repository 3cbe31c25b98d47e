/*
 * Checks, in a Robolectric run against a local node stub, that the leaderboard ranks wallets by
 * amount and marks the wallet's own row in bold. The stub is started per test, funded through mint
 * and stopped in @After.
 */
package com.nortavel.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import com.nortavel.app.core.Keys
import com.nortavel.app.data.Store
import com.nortavel.app.launch
import com.nortavel.app.mint
import com.nortavel.app.waitForText
import com.nortavel.node.NodeStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopScreenTest {
    @get:Rule val compose = createComposeRule()
    private val node = NodeStub().start()

    @After fun stop() = node.stop()

    /**
     * Reads the weight the text was actually laid out with: the GetTextLayoutResult action fills
     * the list, and single() fails unless exactly one layout comes back.
     */
    private fun weight(text: String): FontWeight? {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.fontWeight
    }

    @Test
    fun listsTheLeaderboardWithTheWalletsOwnRowMarked() {
        val activity = compose.launch(node)
        val me = Store.me(activity).address
        // A fixed key from 32 bytes of 3 gives a second address to rank against ours.
        val other = Keys(ByteArray(32) { 3 }).address
        mint(node, other)
        // Two mints for us against one for the other put our row first; the bold check below
        // expects 2000 on our row and 1000 on theirs.
        mint(node, me); mint(node, me)
        compose.onNodeWithText("热荐").performClick()
        // Rows read as rank, the first 6 and last 4 characters of the address, and an ellipsis
        // between; waiting covers the load after the tab tap.
        compose.waitForText("1. ${me.take(6)}…${me.takeLast(4)}")
        compose.onNodeWithText("2. ${other.take(6)}…${other.takeLast(4)}").assertExists()
        assertEquals(FontWeight.Bold, weight("2000"))
        assertNotEquals(FontWeight.Bold, weight("1000"))
    }
}
