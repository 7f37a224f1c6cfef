/*
 * Broadcast receiver that, on each delivery, adds the filtered current scan results to the same
 * SSID-keyed map the poll loop reads, so either path can fill it.
 */
package com.jallevan.app.mttl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult

class ScanWifiReceiver(
    private val manager: MTTLProvisioningManager,
    private val filter: (ScanResult) -> Boolean,
    private val found: LinkedHashMap<String, ScanResult>
) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        for (r in (manager.wifi.scanResults ?: emptyList())) {
            if (filter(r)) found[r.SSID] = r
        }
    }
}
