/*
 * The start: does the phone's part and no more. It serves the node stand-in on 127.0.0.1, points
 * the app's server setting at it, gives the phone a battery, builds MainActivity with Robolectric,
 * composes what its onCreate set, and for each tab writes target/start/tab-N.png and prints the
 * text the tab shows. Run it with `mvn test -Dtest=Start` (it is not one of the tests).
 */
package com.nortavel.app

import android.os.Looper
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.nortavel.node.NodeStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createComposeRule()

    @Test
    fun run() {
        val node = NodeStub().start()
        battery(tenthsC = 310)
        compose.launch(node)
        // What each tab shows once the node has answered.
        val ready = listOf("REWARD PER FIND", "SOQ FOR FEES", "Nobody has mined yet.", "SETTINGS")
        val out = File("target/start").apply { mkdirs() }
        for ((i, tab) in listOf("我的", "钱包", "热荐", "设置").withIndex()) {
            compose.onNodeWithText(tab).performClick()
            runCatching { compose.waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodesWithText(ready[i], substring = true).fetchSemanticsNodes().isNotEmpty()
            } }
            val png = File(out, "tab-$i.png")
            ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", png)
            println("== tab $i ($tab): $png")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
        node.stop()
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.children.flatMap { texts(it) }
}
