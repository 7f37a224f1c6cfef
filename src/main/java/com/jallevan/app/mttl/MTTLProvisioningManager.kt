package com.jallevan.app.mttl

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.core.content.ContextCompat
import com.jallevan.app.data.Diag
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Provisions MTTL strips: wifi scan, joining the strip's setup AP, the TCP setup
 * service on 192.168.1.1:30300, and the home-wifi credential handoff.
 */
class MTTLProvisioningManager(internal val context: Context) {


    internal val wifi = context.applicationContext.getSystemService(WifiManager::class.java)!!
    internal val cm = context.getSystemService(ConnectivityManager::class.java)!!

    /** The wifi the phone was on before provisioning. */
    var previousWifiSsid: String? = null
        private set

    internal var stripCallback: ConnectivityManager.NetworkCallback? = null

    /** The network handle of the strip's setup AP; strip sockets are bound to it. */
    var stripNetwork: Network? = null
        internal set

    fun wifiEnabled(): Boolean = wifi.isWifiEnabled

    /** Fine location is always needed; API 33+ also needs nearby-wifi-devices. */
    fun hasScanPermission(): Boolean {
        val ctx = context.applicationContext
        // The nearby-wifi-devices permission exists only from API 33, so older versions count it
        // as granted.
        val nearby = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.NEARBY_WIFI_DEVICES) ==
                PackageManager.PERMISSION_GRANTED
        } else true
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return nearby && fine
    }

    @Suppress("DEPRECATION")
    fun rememberCurrentWifi() {
        previousWifiSsid = currentWifiSsid()
    }

    @Suppress("DEPRECATION")
    private fun currentWifiSsid(): String? = runCatching {
        // The system reports the SSID wrapped in double quotes. Its "<unknown ssid>" placeholder
        // maps to null.
        wifi.connectionInfo?.ssid?.removePrefix("\"")?.removeSuffix("\"")
            ?.takeIf { it != "<unknown ssid>" }
    }.getOrNull()

    /**
     * Scans for unprovisioned strip setup APs ("TONLY_TAP_…"). A scan is only needed
     * to find a strip we are NOT attached to; if we already are, the attached path
     * below detects it without the wifi scanner.
     */
    @Suppress("DEPRECATION")
    suspend fun scanForStrips(timeoutMs: Long = 25000L): List<FoundStrip> {
        val initial = currentWifiSsid()
        Diag.log("scanForStrips: current ssid=$initial wifiEnabled=${wifi.isWifiEnabled} locationOn=${locationEnabled()}")

        // Already attached: identify the strip by its setup service, no wifi scanner.
        if (probeStripAttached()) {
            // Recorded so later setup sockets bind to this network.
            stripNetwork = wifiTransportNetwork()
            // The SSID reads as null when the system reports "<unknown ssid>". A fixed strip name
            // is then used, since the probe already proved the attachment.
            val ssid = if (initial?.startsWith(Mttl.SSID_PREFIX) == true) initial else "TONLY_TAP_ATTACHED"
            // With no scan result here, the signal falls back to -50 and the frequency is the
            // fixed 2400.
            val rssi = wifi.connectionInfo?.rssi ?: -50
            return listOf(FoundStrip(ssid, rssi, 2400, true))
        }
        // Already ON a strip AP (e.g. previous join left us there): skip the scan.
        if (initial?.startsWith(Mttl.SSID_PREFIX) == true) {
            Diag.log("already connected to strip AP: $initial")
            val rssi = wifi.connectionInfo?.rssi ?: -50
            return listOf(FoundStrip(initial, rssi, 2400, true))
        }

        val hits = scanWifi(timeoutMs) { (it.SSID ?: "").startsWith(Mttl.SSID_PREFIX) }
        val out = hits.map { FoundStrip(it.SSID, it.level, it.frequency) }.sortedByDescending { it.rssi }
        Diag.log("scan result: ${out.map { it.ssid }}")
        return out
    }

    /**
     * Is the phone already on the strip's setup AP? Proof = the strip's TCP setup
     * service answers at 192.168.1.1:30300 on the wifi transport.
     */
    suspend fun probeStripAttached(timeoutMs: Int = 1500): Boolean = withContext(Dispatchers.IO) {
        val wifiNet = wifiTransportNetwork() ?: run {
            Diag.log("probe: no wifi transport network"); return@withContext false
        }
        try {
            java.net.Socket().use { s ->
                wifiNet.bindSocket(s)
                // A completed connect is the whole proof; no bytes are exchanged.
                s.connect(java.net.InetSocketAddress(Mttl.SETUP_HOST, Mttl.SETUP_PORT), timeoutMs)
            }
            Diag.log("probe: setup port answers — phone is on the strip AP")
            true
        } catch (e: Exception) {
            Diag.log("probe: setup port unreachable (${e.javaClass.simpleName})"); false
        }
    }

    /**
     * Confirms the strip's own AP is on the air: only sightings newer than
     * [sinceElapsedMs] count, and a second scan a few seconds later must see it again.
     */
    @Suppress("DEPRECATION")
    suspend fun stripApVisible(
        suffix: String,
        sinceElapsedMs: Long,
        timeoutMs: Long = 6000L,
    ): Boolean {
        val want = Mttl.SSID_PREFIX + suffix
        // ScanResult.timestamp counts microseconds since boot, so the cutoff is moved back 2 s and
        // scaled by 1000. For example, sinceElapsedMs = 10000 gives sinceUs = 8,000,000.
        val sinceUs = (sinceElapsedMs - 2000L) * 1000L // 2 s slack, in microseconds like ScanResult.timestamp
        fun freshHit(): Boolean {
            val fresh = (wifi.scanResults ?: emptyList()).filter {
                (it.SSID ?: "") == want && it.timestamp > sinceUs
            }
            Diag.log("stripApVisible: fresh=${fresh.size} raw=${wifi.scanResults.size}")
            return fresh.isNotEmpty()
        }
        return try {
            // The first scan must return a sighting newer than the cutoff. Otherwise the AP counts
            // as absent with no confirming scan.
            if (scanWifi(timeoutMs) { (it.SSID ?: "") == want && it.timestamp > sinceUs }.isEmpty()) return false
            Diag.log("stripApVisible: AP sighted — confirming it persists")
            // The confirming scan's result is not awaited. After 4 s, freshHit reads whatever
            // results exist with the same SSID and freshness filter.
            wifi.startScan() // confirming scan
            delay(4000)
            freshHit()
        } catch (e: Exception) {
            Diag.log("stripApVisible scan failed: ${e.message}")
            false
        }
    }

    /** Whether location services are on; false when it cannot be determined. */
    fun locationEnabled(): Boolean = runCatching {
        // A missing service or a thrown exception both read as false.
        context.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
    }.getOrDefault(false)

    /** Scans for candidate HOME wifi networks. */
    suspend fun scanHomeNetworks(timeoutMs: Long = 15000L): List<WifiCandidate> {
        val hits = scanWifi(timeoutMs) {
            val s = it.SSID ?: ""
            s.isNotBlank() && !s.startsWith(Mttl.SSID_PREFIX)
        }
        // distinctBy keeps the first entry found for each SSID, which is not necessarily the
        // strongest. The sort only orders the survivors.
        return hits.distinctBy { it.SSID }
            .sortedByDescending { it.level }
            .map {
                WifiCandidate(it.SSID, it.level, it.frequency, it.capabilities.contains("WPA") || it.capabilities.contains("WEP"))
            }
    }

    /** Registers for scan-results broadcasts and polls until a matching AP is seen or the timeout passes. */
    private suspend fun scanWifi(
        timeoutMs: Long,
        matcher: (ScanResult) -> Boolean,
    ): List<ScanResult> = coroutineScope {
        // These checks throw before the receiver is registered, so nothing needs to be
        // unregistered on those paths.
        if (!hasScanPermission()) throw ProvisionException("PERMISSION_DENIED", "scan permission missing")
        if (!wifi.isWifiEnabled) throw ProvisionException("WIFI_DISABLED", "wifi off")
        val found = LinkedHashMap<String, ScanResult>()
        suspendCancellableCoroutine<List<ScanResult>> { cont ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    // Broadcasts without fresh results are ignored, so cached results from an
                    // older scan are not collected here.
                    if (intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false) != true) return
                    @Suppress("DEPRECATION")
                    val all = runCatching { wifi.scanResults }.getOrElse { emptyList() }
                    for (r in all) {
                        // Results are keyed by BSSID, so several radios sharing one SSID are kept
                        // apart. The SSID is the key only when BSSID is null.
                        if (matcher(r)) found[r.BSSID ?: r.SSID.orEmpty()] = r
                    }
                }
            }
            // The receiver is registered before startScan below, so the first results broadcast
            // cannot be missed.
            context.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            val poller = async {
                val deadline = System.currentTimeMillis() + timeoutMs
                @Suppress("DEPRECATION")
                runCatching { wifi.startScan() }
                // The loop stops at the first snapshot holding any match. Callers therefore get
                // what that pass saw, not everything in range.
                while (System.currentTimeMillis() < deadline && found.isEmpty()) {
                    delay(2000)
                    @Suppress("DEPRECATION")
                    val snapshot = runCatching { wifi.scanResults }.getOrElse { emptyList() }
                    for (r in snapshot) {
                        if (matcher(r)) found[r.BSSID ?: r.SSID.orEmpty()] = r
                    }
                }
                // A finished scan lets go of its receiver, as a cancelled one does below.
                runCatching { context.unregisterReceiver(receiver) }
                if (cont.isActive) cont.resume(found.values.toList())
            }
            cont.invokeOnCancellation {
                poller.cancel()
                runCatching { context.unregisterReceiver(receiver) }
            }
        }
    }

    /** Whether the given home wifi SSID is in range. */
    suspend fun homeNetworkVisible(ssid: String, timeoutMs: Long = 8000L): Boolean = runCatching {
        scanWifi(timeoutMs) { (it.SSID ?: "") == ssid }.isNotEmpty()
    }.getOrDefault(false)

    /**
     * Joins the strip's setup AP and returns its [Network] handle — all strip TCP
     * sockets are bound to it. If the setup port already answers on the known strip
     * network, or the phone is already on [ssid], the existing wifi network is reused.
     */
    @Suppress("DEPRECATION")
    suspend fun connectToStripWifi(ssid: String, timeoutMs: Long = 45000L): Network {
        val current = currentWifiSsid()
        Diag.log("connectToStripWifi: ssid=$ssid current=$current stripNet=$stripNetwork")
        // Already attached: trust the live probe over the reported SSID.
        stripNetwork?.let { sn ->
            if (probeStripAttached()) {
                Diag.log("already attached to strip — reusing $sn")
                return sn
            }
        }
        // A matching SSID alone is not enough. Without a Network handle, setup sockets could not
        // be bound, so this fails rather than proceeding.
        if (current == ssid) {
            val net = wifiTransportNetwork()
                ?: run {
                    Diag.log("already on strip but no wifi Network handle — sockets unbound")
                    throw ProvisionException("DEVICE_CONNECTION_FAILED", "wifi network handle missing")
                }
            Diag.log("already on strip — reusing network $net")
            stripNetwork = net
            return net
        }
        // Network callbacks are registered from the main thread.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(Mttl.apPassword(ssid)).build())
                    .build()
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // This pins all process traffic to the strip network until
                        // releaseStripNetwork clears it.
                        val attached = runCatching { cm.bindProcessToNetwork(network) }.getOrDefault(false)
                        stripNetwork = network
                        Diag.log("strip wifi available $network bind=$attached")
                        if (cont.isActive) cont.resume(network)
                    }

                    override fun onUnavailable() {
                        if (cont.isActive) {
                            cont.resumeWithException(
                                ProvisionException("USER_CANCELLED_WIFI_JOIN", "strip wifi unavailable"),
                            )
                        }
                    }
                }
                // Kept so releaseStripNetwork can unregister it, which lets the system drop the
                // requested network.
                stripCallback = callback
                cont.invokeOnCancellation { runCatching { cm.unregisterNetworkCallback(callback) } }
                // When the timeout passes without a match, onUnavailable fires and the join fails
                // with USER_CANCELLED_WIFI_JOIN.
                cm.requestNetwork(request, callback, timeoutMs.toInt())
            }
        }
    }

    /** The first network with a wifi transport, or null. */
    private fun wifiTransportNetwork(): Network? = cm.allNetworks.firstOrNull { n ->
        cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** Releases the process pin to the strip network and forgets the strip network. */
    fun releaseStripNetwork() {
        // Null clears the process pin, so traffic returns to the default network.
        cm.bindProcessToNetwork(null)
        stripCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        stripCallback = null
        stripNetwork = null
    }

    /** Waits for a wifi network with internet capability and pins process traffic to it; false on timeout. */
    suspend fun waitForInternet(timeoutMs: Long = 30000L): Boolean =
        withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val req = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // This re-pins process traffic from the strip network to the home network.
                    val attached = runCatching { cm.bindProcessToNetwork(network) }.getOrDefault(false)
                    Diag.log("home wifi up $network bind=$attached")
                    if (cont.isActive) cont.resume(true)
                    // The request is released once answered, so repeated waits leave no callbacks behind.
                    runCatching { cm.unregisterNetworkCallback(this) }
                }

                override fun onUnavailable() {
                    if (cont.isActive) cont.resume(false)
                }
            }
            cont.invokeOnCancellation { runCatching { cm.unregisterNetworkCallback(cb) } }
            cm.requestNetwork(req, cb, timeoutMs.toInt())
        }
    }

    // ---- setup service (TCP 192.168.1.1:30300 while on the strip AP) ----

    /**
     * Sends one newline-terminated ASCII command to the strip's setup service and returns the reply line.
     * Socket is bound to the strip wifi Network so traffic cannot fall out the default route.
     */

    private suspend fun setupCommand(cmd: String, expect: String, host: String = Mttl.SETUP_HOST, timeoutMs: Long = 6000L): String =
        withContext(Dispatchers.IO) {
            val wifiNet = stripNetwork ?: wifiTransportNetwork()
            // The connect command carries the wifi password; keep it out of the log.
            val logged = if (cmd.startsWith("up:connect:")) cmd.substringBeforeLast(':') + ":***" else cmd
            Diag.log("setupCommand -> $host:${Mttl.SETUP_PORT}  '$logged'  net=$wifiNet")
            try {
                java.net.Socket().use { s ->
                    wifiNet?.bindSocket(s)
                    s.connect(java.net.InetSocketAddress(host, Mttl.SETUP_PORT), timeoutMs.toInt())
                    s.soTimeout = timeoutMs.toInt()
                    // Commands are terminated with CRLF.
                    s.getOutputStream().write(("$cmd\r\n").toByteArray(Charsets.UTF_8))
                    s.getOutputStream().flush()
                    val buf = StringBuilder()
                    val ins = s.getInputStream()
                    val deadline = System.currentTimeMillis() + timeoutMs
                    // Reading stops at the first newline, at the deadline, at a read timeout or at
                    // end of stream. Whatever arrived by then is treated as the reply.
                    while (System.currentTimeMillis() < deadline && buf.none { it == '\n' }) {
                        val b = ByteArray(1024)
                        val n = try { ins.read(b) } catch (e: java.net.SocketTimeoutException) { break }
                        if (n <= 0) break
                        buf.append(String(b, 0, n, Charsets.UTF_8))
                    }
                    val reply = buf.toString().trim()
                    Diag.log("setupCommand reply: '$reply'")
                    // A substring match is used, so extra text around the expected token is
                    // accepted.
                    if (!reply.contains(expect)) {
                        throw ProvisionException("PROTOCOL_REJECTED", "strip answered '$reply', expected '$expect'")
                    }
                    reply
                }
            } catch (e: ProvisionException) {
                throw e // deliberate protocol rejections are final
            } catch (e: Exception) {
                Diag.log("setupCommand socket FAIL: ${e.javaClass.simpleName}: ${e.message}")
                throw ProvisionException("TCP_30300_FAILED", e.message ?: "setup socket failed")
            }
        }

    /** Blocks until the setup service accepts a connection, retrying every 2 s for up to [waitMs]. */
    suspend fun waitForSetupService(host: String = Mttl.SETUP_HOST, waitMs: Long = 30_000L) {
        withContext(Dispatchers.IO) {
            // With no known network, the socket stays unbound and follows the default route.
            val wifiNet = stripNetwork ?: wifiTransportNetwork()
            val deadline = System.currentTimeMillis() + waitMs
            var attempt = 0
            while (true) {
                try {
                    java.net.Socket().use { s ->
                        wifiNet?.bindSocket(s)
                        s.connect(java.net.InetSocketAddress(host, Mttl.SETUP_PORT), 2000)
                    }
                    Diag.log("setup service reachable after $attempt tries")
                    return@withContext
                } catch (e: Exception) {
                    attempt++
                    if (System.currentTimeMillis() > deadline) {
                        Diag.log("setup service unreachable after $attempt tries: ${e.message}")
                        throw ProvisionException("TCP_30300_FAILED", "setup port unreachable")
                    }
                    delay(2000)
                }
            }
        }
    }

    /** Stage 1: sends our wifi-routable IPv4 to the strip. */
    suspend fun sendServerIp(gatewayIpv4: String): String =
        setupCommand("up:ip:$gatewayIpv4", expect = "up:ip:ip_ok")

    /** Stage 2: hands home-wifi credentials to the strip. */
    suspend fun sendWifiCredentials(ssid: String, password: String): String {
        // Both values are checked before any socket is opened, so a rejected value never reaches
        // the strip.
        for (value in listOf(ssid, password)) {
            if (!Mttl.validateCredential(value)) {
                throw ProvisionException("PROTOCOL_REJECTED", "invalid characters in credentials")
            }
        }
        return setupCommand("up:connect:$ssid:$password", expect = "up:connect:connect_ok")
    }

}
