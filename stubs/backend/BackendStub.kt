// Stand-in for the app's backend server (the server that commands the strips), not the real one.
// A plain HTTP server on 127.0.0.1 (the JDK's own com.sun.net.httpserver) serving every route the
// app calls under <baseUrl> = http://127.0.0.1:PORT/api/v1, with its state in memory, so each answer
// is computed from what the app sent. Billing answers unpaid; a password-reset code (the SMS) is
// printed to System.out. Point the app at it with System.setProperty("api.base", stub.baseUrl).
package com.jallevan.stubs

import com.jallevan.stubs.backend.Call
import com.jallevan.stubs.backend.Dev
import com.jallevan.stubs.backend.Fail
import com.jallevan.stubs.backend.Incident
import com.jallevan.stubs.backend.Model
import com.jallevan.stubs.backend.NO_CONTENT
import com.jallevan.stubs.backend.Note
import com.jallevan.stubs.backend.route
import com.jallevan.stubs.backend.uid
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import org.json.JSONObject

class BackendStub {
    /** One API call as it arrived: [path] below the base, [bearer] null when no token was sent. */
    data class Request(val method: String, val path: String, val bearer: String?)

    private val m = Model()
    private val log = mutableListOf<Request>()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: error("backend stand-in not started")
    /** The app's API base: put it into System.setProperty("api.base", ...). */
    val baseUrl: String get() = "http://127.0.0.1:$port$BASE_PATH"

    /** Binds 127.0.0.1 on [port] (0 = a free one) and starts serving. */
    fun start(port: Int = 0): BackendStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // ── for the strip stand-in ──
    /**
     * A configured strip joins the cloud: the device with this MAC suffix comes online (it is created,
     * with [outlets] outlets, for the user whose provisioning session is open), and the latest open
     * session moves to device_online with the device's uuid. Returns the device's uuid.
     */
    fun stripOnline(macSuffix: String, outlets: Int): String = synchronized(m) {
        val s = m.sessions.lastOrNull { !it.done }
        val mac = m.macOf(macSuffix)
        val d = m.devices.firstOrNull { it.mac == mac }
            ?: Dev(s?.user ?: error("no open provisioning session"), "Strip ${macSuffix.uppercase()}", mac, outlets).also { m.devices += it }
        m.setOnline(d, true)
        if (s != null && s.user === d.owner) { s.state = "device_online"; s.deviceUuid = d.uuid; s.suffix = s.suffix ?: macSuffix.uppercase() }
        d.uuid
    }

    // ── for tests ──
    /** App-config: the latest and minimum Android version codes (0 = none published). */
    var latestAndroidCode: Int by m::latestCode
    var latestAndroidName: String by m::latestName
    var minimumAndroidCode: Int by m::minCode
    val lastResetCode: String? get() = synchronized(m) { m.lastResetCode }
    /** (install id, line) pairs posted to diagnostics. */
    val diagLines: List<Pair<String, String>> get() = synchronized(m) { m.diag.toList() }
    /** Registered push tokens → the phone of the user who registered them. */
    val pushTokens: Map<String, String> get() = synchronized(m) { m.pushTokens.toMap() }
    /** Every API call received, in order ([Request.method] after any X-HTTP-Method-Override). */
    val requests: List<Request> get() = synchronized(m) { log.toList() }
    /** Claimed handoff token or code → device uuid. */
    val handoffClaims: Map<String, String> get() = synchronized(m) { m.claims.toMap() }

    fun addUser(phone: String, password: String, name: String = "Test User") { synchronized(m) { m.addUser(name, phone, null, password) } }

    /** A strip already set up for the user with this phone; returns its uuid. */
    fun addDevice(phone: String, macSuffix: String, outlets: Int = 4): String = synchronized(m) {
        Dev(user(phone), "Strip ${macSuffix.uppercase()}", m.macOf(macSuffix), outlets).also { m.devices += it }.uuid
    }

    /** A device as its owner's app sees it (the DEV object of GET /devices), or null. */
    fun device(uuid: String): JSONObject? = synchronized(m) { m.devices.firstOrNull { it.uuid == uuid }?.let { m.devJson(it, it.owner) } }

    fun setOnline(uuid: String, online: Boolean) { synchronized(m) { m.setOnline(dev(uuid), online) } }

    /** A load reading: the strip draws [watts] from [at] until the next reading. */
    fun addSample(uuid: String, watts: Double, at: Instant = Instant.now()) {
        synchronized(m) { dev(uuid).samples.apply { add(at to watts); sortBy { it.first } } }
    }

    /** An outage incident of the device; [minutes] null = still ongoing. */
    fun addOutage(uuid: String, startedAt: Instant, minutes: Long?) {
        synchronized(m) { m.incidents += Incident(uid(), dev(uuid), startedAt, minutes?.let { startedAt.plusSeconds(it * 60) }, "LIKELY_SITE_POWER_OUTAGE") }
    }

    /** An in-app notification for the user with this phone. */
    fun notify(phone: String, title: String, body: String, link: String? = null) {
        synchronized(m) { m.notes += Note(m.next(), user(phone), "system", title, body, link) }
    }

    private fun user(phone: String) = m.user(phone) ?: error("no user $phone")
    private fun dev(uuid: String) = m.devices.firstOrNull { it.uuid == uuid } ?: error("no device $uuid")

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase()?.takeIf { ex.requestMethod == "POST" } ?: ex.requestMethod
        var type = "application/json"
        val (status, text) = try {
            when {
                path.startsWith("/pay/") -> { type = "text/html"; 200 to "<html><body>Payment ${path.substringAfterLast('/')}: pending (billing stand-in, never paid)</body></html>" }
                path.startsWith("$BASE_PATH/") -> {
                    val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { throw Fail(400, "BAD_JSON", "The body is not JSON") }
                    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                        .associate { q -> q.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
                    val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                    val c = Call(method, normalize(path.removePrefix(BASE_PATH)), query, body, bearer, "http://127.0.0.1:$port")
                    val r = synchronized(m) { log += Request(method, path.removePrefix(BASE_PATH), bearer); m.tick(); m.route(c) }
                    if (r === NO_CONTENT) 204 to "" else 200 to r.toString()
                }
                else -> throw Fail(404, "NOT_FOUND", "No route for $path")
            }
        } catch (f: Fail) {
            f.status to JSONObject().put("error", JSONObject().put("code", f.code).put("message", f.message)).toString()
        } catch (e: Exception) {
            500 to JSONObject().put("error", JSONObject().put("code", "SERVER_ERROR").put("message", e.toString())).toString()
        }
        if (status >= 400) println("[backend stand-in] $method $path -> $status $text")
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val BASE_PATH = "/api/v1"
        /** Paths the app's two versions of a call spell differently, folded onto one route. */
        val ALIAS = listOf(
            "/provisioning-sessions" to "/provisioning/sessions", "/iot/provisioning-config" to "/provisioning/config",
            "/provisioning-handoffs" to "/provisioning/handoffs", "/tickets" to "/support/tickets", "/energy-budget" to "/energy/budget",
            "/energy-report/monthly" to "/energy/report", "/diagnostics" to "/diag", "/push-token" to "/me/push-tokens",
        )

        fun normalize(p: String): String {
            val s = if (p.startsWith("/mobile/")) p.removePrefix("/mobile") else p
            return ALIAS.firstOrNull { (a, _) -> s == a || s.startsWith("$a/") }?.let { (a, b) -> b + s.removePrefix(a) } ?: s
        }
    }
}
