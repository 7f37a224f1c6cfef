/*
 * Network callback that turns the strip request's outcome into a result for the suspended connect
 * call. It keeps manager.stripNetwork in step with the network that was joined.
 */
package com.jallevan.app.mttl

import android.net.ConnectivityManager
import android.net.Network

import com.jallevan.app.data.Diag

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class StripNetworkCallback(
    private val manager: MTTLProvisioningManager,
    private val cont: CancellableContinuation<Network>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Diag.log("strip network available: $network")
        manager.stripNetwork = network
        // The isActive check keeps a repeat callback after success or cancellation from resuming
        // twice, which would throw.
        if (cont.isActive) cont.resume(network)
    }

    override fun onUnavailable() {
        Diag.log("strip network request unavailable (user rejected?)")
        if (cont.isActive)
            cont.resumeWithException(ProvisionException("USER_CANCELLED_WIFI_JOIN", "join rejected"))
    }

    override fun onLost(network: Network) {
        Diag.log("strip network lost")
        // The field is cleared only when the lost network is the stored one, so a newer network is
        // kept.
        if (manager.stripNetwork == network) manager.stripNetwork = null
    }
}
