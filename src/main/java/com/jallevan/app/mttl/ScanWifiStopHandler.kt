/*
 * Completion handler for a scan: it unregisters the receiver, ignoring any failure, and cancels
 * the polling job.
 */
package com.jallevan.app.mttl

import kotlinx.coroutines.Deferred

class ScanWifiStopHandler(
    private val poll: Deferred<Unit>,
    private val manager: MTTLProvisioningManager,
    private val receiver: ScanWifiReceiver
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        runCatching { manager.context.unregisterReceiver(receiver) }
        poll.cancel()
    }
}
