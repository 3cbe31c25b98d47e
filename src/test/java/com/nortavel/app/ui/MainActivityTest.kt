package com.nortavel.app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.nortavel.app.data.Store
import com.nortavel.app.launch
import com.nortavel.node.NodeStub
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createComposeRule()
    /**
     * One node per test instance, started here and stopped after the test.
     */
    private val node = NodeStub().start()

    @After fun stop() = node.stop()

    @Test
    fun launchesAndSwitchesThroughTheFourTabs() {
        // launch points the server setting at the node and composes the activity's content.
        val activity = compose.launch(node)
        // The Mine tab shows first, with no click.
        compose.onNodeWithText("START MINING").assertExists()
        compose.onNodeWithText("钱包").performClick()
        compose.onNodeWithText("YOUR ADDRESS").assertExists()
        // The address shown must equal the one Store.me gives for the activity.
        compose.onNodeWithText(Store.me(activity).address).assertExists()
        compose.onNodeWithText("热荐").performClick()
        compose.onNodeWithText("TOP").assertExists()
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("SECURITY").assertExists()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("NETWORK").assertExists()
    }
}
