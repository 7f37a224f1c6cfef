/*
 * Wraps the strip Wi-Fi request in withTimeout, so expiry cancels it and fires its release
 * handler.
 */
package com.jallevan.app.mttl

import android.net.Network

import kotlinx.coroutines.withTimeout

class ConnectStripWifiTimed(
    private val timeoutMs: Long,
    private val ssid: String,
    private val manager: MTTLProvisioningManager
) {
    suspend fun run(): Network =
        withTimeout(timeoutMs) { ConnectStripWifiRequest(ssid, manager, timeoutMs).run() }
}
