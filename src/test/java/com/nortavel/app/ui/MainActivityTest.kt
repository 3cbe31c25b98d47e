package com.nortavel.app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.nortavel.app.data.Store
import com.nortavel.node.NodeStub
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createComposeRule()
    private val node = NodeStub().start()

    @After fun stop() = node.stop()

    @Test
    fun launchesAndSwitchesThroughTheFourTabs() {
        Store.setApiUrl(RuntimeEnvironment.getApplication(), node.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        compose.setContent { activity.content!!() }
        compose.onNodeWithText("START MINING").assertExists()
        compose.onNodeWithText("钱包").performClick()
        compose.onNodeWithText("YOUR ADDRESS").assertExists()
        compose.onNodeWithText(Store.me(activity).address).assertExists()
        compose.onNodeWithText("热荐").performClick()
        compose.onNodeWithText("TOP").assertExists()
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("SECURITY").assertExists()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("NETWORK").assertExists()
    }
}
