/*
 * Cancellation handler that releases the manager's strip network, whatever the cause is.
 */
package com.jallevan.app.mttl

class ReleaseStripNetworkOnCancel(private val manager: MTTLProvisioningManager) :
    (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        manager.releaseStripNetwork()
    }
}
