/*
 * Suspends until Android joins the named strip access point through a specifier-based Wi-Fi
 * request, returning that Network. The WPA2 passphrase comes from Mttl.apPassword(ssid). The
 * callback is stored in manager.stripCallback before the request is made. A synchronous failure
 * from requestNetwork resumes with a DEVICE_CONNECTION_FAILED ProvisionException. Cancellation
 * releases the strip network through ReleaseStripNetworkOnCancel.
 */
package com.jallevan.app.mttl

import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier

import com.jallevan.app.data.Diag

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException

class ConnectStripWifiRequest(
    private val ssid: String,
    private val manager: MTTLProvisioningManager,
    private val timeoutMs: Long
) {
    suspend fun run(): Network = suspendCancellableCoroutine { cont ->
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(Mttl.apPassword(ssid))
            .build()
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val cb = StripNetworkCallback(manager, cont)
        manager.stripCallback = cb
        try {
            Diag.log("requestNetwork wifi-specifier -> $ssid")
            // The timeout is passed as Int milliseconds, and onUnavailable fires if nothing
            // matches in time.
            manager.cm.requestNetwork(req, cb, timeoutMs.toInt())
        } catch (e: Exception) {
            cont.resumeWithException(
                ProvisionException(
                    "DEVICE_CONNECTION_FAILED", e.message ?: "request failed"
                )
            )
        }
        cont.invokeOnCancellation(ReleaseStripNetworkOnCancel(manager))
    }
}
