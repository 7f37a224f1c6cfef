/*
 * Unregisters the internet-wait callback when the wait ends, ignoring any error such as an
 * already-removed callback.
 */
package com.jallevan.app.mttl

class WaitForInternetCleanup(
    private val manager: MTTLProvisioningManager,
    private val cb: WaitForInternetCallback
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try { manager.cm.unregisterNetworkCallback(cb) } catch (_: Throwable) {}
    }
}
