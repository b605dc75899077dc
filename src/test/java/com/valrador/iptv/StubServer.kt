package com.valrador.iptv

import org.junit.rules.ExternalResource
import java.net.ServerSocket
import java.net.Socket

/** Runs one stand-in from stubs/ on a free loopback port for the test's lifetime. */
class StubServer(private val script: String, private vararg val args: String) : ExternalResource() {
    val port: Int = ServerSocket(0).use { it.localPort }
    val url: String get() = "http://127.0.0.1:$port"
    private var proc: Process? = null

    override fun before() {
        proc = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "$port") + args)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("stubs/$script did not start")
    }

    override fun after() {
        proc?.destroy()
    }
}
