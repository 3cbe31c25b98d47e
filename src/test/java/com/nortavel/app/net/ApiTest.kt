/*
 * Checks Api's server fallover against node stand-ins on 127.0.0.1: a server that is down is
 * passed over, one that failed recently is tried last, and a 4xx reply with an error body ends the
 * call without trying the other servers.
 */
package com.nortavel.app.net

import com.nortavel.app.core.Keys
import com.nortavel.app.core.PowHasher
import com.nortavel.app.core.Rules
import com.nortavel.app.core.lessThan
import com.nortavel.app.core.unhex
import com.nortavel.node.NodeStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    @Test
    fun movesPastADownServerAndTriesItLastWhileItCools() {
        val port = freePort()
        val down = "http://127.0.0.1:$port"
        val test = NodeStub(net = "test").start()
        try {
            assertEquals("test", Api(listOf(down, test.url)).status().getString("net"))
            // The failed server is back up, but it failed within five minutes, so it goes last.
            val main = NodeStub(net = "main").start(port)
            try {
                assertEquals("test", Api(listOf(down, test.url)).status().getString("net"))
                assertEquals("main", Api(listOf(down)).status().getString("net"))
            } finally {
                main.stop()
            }
        } finally {
            test.stop()
        }
    }

    @Test
    fun aRejectionWithAnErrorBodyIsNotRetriedElsewhere() {
        val strict = NodeStub(target = "0".repeat(63) + "1").start()
        val easy = NodeStub().start()
        try {
            val keys = Keys(ByteArray(32) { 7 })
            val work = Api(listOf(easy.url)).work()
            val target = work.getString("target").unhex()
            val hasher = PowHasher()
            var nonce = 0L
            while (!lessThan(hasher.hash(Rules.powInput(Rules.magicOf("SQZ"), work.getString("refHash"), keys.program, nonce)), target)) nonce++
            try {
                Api(listOf(strict.url, easy.url)).mint(work.getInt("refHeight"), nonce, keys.address)
                fail("the strict node accepted a find above its target")
            } catch (e: ApiException) {
                assertTrue(e.status in 400..499)
            }
            // The easy node was not asked: the same find is still new there.
            assertEquals(0, Api(listOf(easy.url)).status().getInt("mints"))
            assertEquals("1000", Api(listOf(easy.url)).mint(work.getInt("refHeight"), nonce, keys.address).getString("reward"))
        } finally {
            strict.stop(); easy.stop()
        }
    }
}
