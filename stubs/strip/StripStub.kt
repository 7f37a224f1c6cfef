// A stand-in for the strip device: its TCP setup service (notes/core.md §1.3) on 127.0.0.1, which the
// app reaches through the mttl.setup.host / mttl.setup.port settings. Once it accepts the home network's
// credentials it "comes online" through onConfigured (wire it to BackendStub.stripOnline).
package com.jallevan.stubs

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class StripStub(
    val homeSsid: String,
    val homePassword: String,
    var macSuffix: String = "A1B2C3D",
    val outlets: Int = 4,
    private val givenPort: Int = 0,
    var onConfigured: (macSuffix: String, outlets: Int) -> Unit = { _, _ -> },
) {
    /** The strip's own access point, as the phone's scan shows it. */
    val ssid get() = "TONLY_TAP_$macSuffix"
    /** Every command line received, in order. */
    val commands = CopyOnWriteArrayList<String>()
    @Volatile var gatewayIp: String? = null
        private set
    @Volatile var configured = false
        private set
    private var server: ServerSocket? = null
    private var acceptor: Thread? = null
    val port: Int get() = server?.localPort ?: givenPort

    fun start(): StripStub {
        val s = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), givenPort))
        }
        server = s
        acceptor = thread(isDaemon = true, name = "strip-stub") {
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(c) }
            }
        }
        return this
    }

    fun stop() {
        runCatching { server?.close() }
        acceptor?.join(2000) // the port is closed once its accept loop has ended
        server = null
    }

    // One command a connection; a connection that sends nothing (the app's probes) is just closed.
    private fun serve(c: Socket) {
        var online = false
        c.use {
            it.soTimeout = 10_000
            val line = runCatching { it.getInputStream().bufferedReader(Charsets.UTF_8).readLine() }.getOrNull()
                ?.trimEnd('\r') ?: return
            commands += line
            val reply = when {
                line.startsWith("up:ip:") -> { gatewayIp = line.removePrefix("up:ip:"); "up:ip:ip_ok" }
                line.startsWith("up:connect:") -> {
                    val rest = line.removePrefix("up:connect:")
                    online = rest.substringBefore(':') == homeSsid && rest.substringAfter(':', "") == homePassword
                    if (online) "up:connect:connect_ok" else "up:connect:connect_fail"
                }
                else -> "up:error"
            }
            it.getOutputStream().apply { write("$reply\n".toByteArray(Charsets.UTF_8)); flush() }
        }
        if (online) { configured = true; onConfigured(macSuffix, outlets) }
    }
}
