/*
 * Polls Wi-Fi scan results until a filtered match appears, the deadline passes or the continuation
 * stops being active, then resumes it with the matches. Results are keyed by SSID in the shared
 * found map, so a duplicate SSID keeps the latest entry.
 */
package com.jallevan.app.mttl

import android.net.wifi.ScanResult

import com.jallevan.app.data.Diag

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlin.coroutines.resume

class ScanWifiPoll(
    private val timeoutMs: Long,
    private val manager: MTTLProvisioningManager,
    private val cont: CancellableContinuation<List<ScanResult>>,
    private val filter: (ScanResult) -> Boolean,
    private val found: LinkedHashMap<String, ScanResult>
) {
    suspend fun run() {
        val deadline = System.currentTimeMillis() + timeoutMs
        @Suppress("DEPRECATION") val started = manager.wifi.startScan()
        Diag.log("scanWifi: startScan accepted=$started")
        var scans = 0
        while (System.currentTimeMillis() < deadline && cont.isActive) {
            for (r in (manager.wifi.scanResults ?: emptyList())) if (filter(r)) found[r.SSID] = r
            if (found.isNotEmpty()) break
            // Rescans every 1.2 s. The count rises only when startScan is accepted, and the system
            // may throttle scans.
            delay(1_200)
            if (manager.wifi.startScan()) scans++
        }
        Diag.log("scanWifi: done scans=$scans rawResults=${manager.wifi.scanResults.size}")
        // The list is empty if the deadline passed with no match.
        cont.resume(found.values.toList())
    }
}
