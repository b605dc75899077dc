package com.valrador.iptv

import org.junit.rules.ExternalResource
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Runs one stand-in from stubs/ on a free loopback port for the test's lifetime. */
class StubServer(private val script: String, private vararg val args: String) : ExternalResource() {
    val port: Int = ServerSocket(0).use { it.localPort }
    val url: String get() = "http://127.0.0.1:$port"
    private var proc: Process? = null
    private val out = File.createTempFile("stub", ".log").apply { deleteOnExit() }

    /** The requests the stand-in has logged so far, one line each. */
    fun log(): String = out.readText()

    override fun before() {
        proc = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "$port") + args)
            .redirectErrorStream(true).redirectOutput(out).start()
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
