package com.zallevik.nativeapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText

/** Waits (up to 15 s of real time) until a node with this text, or containing it, exists. */
fun AndroidComposeTestRule<*, *>.waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Where the node with this text starts below the root's top; unclipped, so off-screen nodes order too. */
fun AndroidComposeTestRule<*, *>.top(text: String) = onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

/** Runs stubs/OllamaStub.java on 127.0.0.1 (a free port unless given) holding these models, until closed. */
class OllamaStubProcess(vararg models: String, val port: Int = java.net.ServerSocket(0).use { it.localPort }) : AutoCloseable {
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder(
        System.getProperty("java.home") + "/bin/java", "stubs/OllamaStub.java", port.toString(), *models,
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        val deadline = System.currentTimeMillis() + 30_000
        while (runCatching { java.net.Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "Ollama stand-in did not start" }
            Thread.sleep(100)
        }
    }

    override fun close() {
        process.destroy()
    }
}

/**
 * Answers every request on 127.0.0.1 with NDJSON: the first line at once, the rest once [firstSeen]
 * is counted down. [restWaitedForFirst] tells whether it was, or 20 s passed first, as when the
 * client buffers the body before it hands on anything.
 */
class HeldBackNdjsonServer(first: String, vararg rest: String) : AutoCloseable {
    val firstSeen = java.util.concurrent.CountDownLatch(1)
    @Volatile var restWaitedForFirst = false
    private val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/x-ndjson")
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { out ->
                out.write("$first\n".toByteArray())
                out.flush()
                restWaitedForFirst = firstSeen.await(20, java.util.concurrent.TimeUnit.SECONDS)
                rest.forEach { out.write("$it\n".toByteArray()) }
            }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
