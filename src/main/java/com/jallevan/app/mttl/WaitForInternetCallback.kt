/*
 * Resumes the wait with true once hasInternet(manager) holds. It checks on both availability and
 * capability changes, because either may arrive first. The isActive checks prevent a second
 * resume. The network arguments themselves are ignored.
 */
package com.jallevan.app.mttl

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class WaitForInternetCallback(
    private val cont: CancellableContinuation<Boolean>,
    private val manager: MTTLProvisioningManager
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
        if (hasInternet(manager) && cont.isActive) cont.resume(true)
    }
    override fun onAvailable(network: Network) {
        if (hasInternet(manager) && cont.isActive) cont.resume(true)
    }
}
