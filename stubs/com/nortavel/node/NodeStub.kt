/*
 * Stand-in for the node/indexer the app talks to (ui ServerDialog: "Anyone can run the open-source
 * indexer"), which no registry serves. It answers the app's JSON endpoints over HTTP on 127.0.0.1
 * from an in-memory chain (Chain.kt) that does the real work: it checks Argon2id finds against its
 * target, credits SQZ, hands out fee SOQ and verifies and applies signed transfers. Tests and the
 * start run it in-process; main serves it on its own until the process is killed.
 */
package com.nortavel.node

import com.nortavel.app.core.isHex
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A quarter of all hashes pass, so a find takes about four Argon2id hashes. */
private const val EASY_TARGET = "3fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"

/**
 * An in-memory node for network [net] ("main", tag SQZ, or "test", tag SQX) whose finds must hash
 * below [target] (64 hex digits), that launches at block [launchHeight] (0: launched) and credits
 * [reward] SQZ per find. The chain starts at block 0.
 */
class NodeStub(
    target: String = EASY_TARGET,
    net: String = "main",
    launchHeight: Int = 0,
    reward: Long = 1_000,
) {
    private val chain: Chain
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        require(target.isHex(64)) { "target must be 64 hex digits" }
        require(net == "main" || net == "test") { "net must be main or test" }
        require(launchHeight >= 0 && reward > 0) { "launch height must not be negative and reward must be positive" }
        chain = Chain(net, target.lowercase(), launchHeight, reward)
    }

    /** Base URL, http://127.0.0.1:PORT; only while started. */
    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "node stand-in not started" }.address.port}"

    /** Serve on 127.0.0.1:[port] (0 picks a free port). */
    @Synchronized
    fun start(port: Int = 0): NodeStub {
        check(server == null) { "node stand-in already started" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newFixedThreadPool(4)
        s.executor = p
        s.createContext("/api/") { handle(it) }
        s.start()
        server = s; pool = p
        return this
    }

    /** Stop serving; the chain is kept, so the node can be started again. */
    @Synchronized
    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    private fun handle(ex: HttpExchange) {
        val (code, reply) = try {
            200 to route(ex)
        } catch (e: Rejected) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            500 to JSONObject().put("error", "node stand-in failed: $e")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("content-type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val path = ex.requestURI.path.trimEnd('/')
        val get = ex.requestMethod == "GET"
        val post = ex.requestMethod == "POST"
        return when {
            get && path == "/api/status" -> chain.status()
            get && path == "/api/work" -> chain.work()
            get && path.startsWith("/api/address/") -> chain.address(path.substringAfterLast('/'))
            get && path.startsWith("/api/utxos/") -> chain.utxos(path.substringAfterLast('/'))
            get && path == "/api/top" -> {
                val limit = ex.requestURI.query.orEmpty().split('&')
                    .firstOrNull { it.startsWith("limit=") }?.substringAfter('=')?.toIntOrNull() ?: 50
                chain.top(limit.coerceIn(1, 500))
            }
            post && path == "/api/mint" -> {
                val b = body(ex)
                val nonce = b.opt("nonce")?.toString()?.let {
                    try { java.lang.Long.parseUnsignedLong(it) } catch (e: NumberFormatException) { null }
                } ?: throw Rejected(400, "nonce must be an unsigned 64-bit decimal")
                chain.mint(b.optInt("refHeight", -1), nonce, b.optString("address"))
            }
            post && path == "/api/gas" -> chain.gas(body(ex).optString("address"))
            post && path == "/api/broadcast" -> chain.broadcast(body(ex).optString("rawTxHex"))
            else -> throw Rejected(404, "no endpoint ${ex.requestMethod} $path")
        }
    }

    private fun body(ex: HttpExchange): JSONObject = try {
        JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (e: JSONException) {
        throw Rejected(400, "the body is not a JSON object")
    }

}

/**
 * Serves a node stand-in until the process is killed:
 * `--port N --target HEX --net main|test --launch-height N --reward N` (all optional).
 */
fun main(args: Array<String>) {
    val opts = HashMap<String, String>()
    var i = 0
    while (i < args.size) {
        require(args[i] in listOf("--port", "--target", "--net", "--launch-height", "--reward") && i + 1 < args.size) {
            "usage: --port N --target HEX --net main|test --launch-height N --reward N"
        }
        opts[args[i]] = args[i + 1]
        i += 2
    }
    val node = NodeStub(
        opts["--target"] ?: EASY_TARGET,
        opts["--net"] ?: "main",
        opts["--launch-height"]?.toInt() ?: 0,
        opts["--reward"]?.toLong() ?: 1_000,
    ).start(opts["--port"]?.toInt() ?: 0)
    println("node stand-in serving ${node.url}")
    Thread.currentThread().join()
}
