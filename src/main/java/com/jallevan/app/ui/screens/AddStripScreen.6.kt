package com.jallevan.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.jallevan.app.data.Api
import com.jallevan.app.data.ApiException
import com.jallevan.app.data.Diag
import com.jallevan.app.mttl.MTTLProvisioningManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@Composable
fun AddStripScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = context.getSharedPreferences("provisioning_session", android.content.Context.MODE_PRIVATE)
    val manager = remember { MTTLProvisioningManager(context) }
    var step by remember { mutableStateOf<Step>(Step.Scan) }
    var gatewayIp by remember { mutableStateOf("203.0.113.2") }
    var sessionUuid by remember { mutableStateOf<String?>(null) }
    var sessionFailed by remember { mutableStateOf(false) }
    var pendingSsid by remember { mutableStateOf<String?>(null) }
    val transitionLock = remember { Mutex() }
    var queue by remember { mutableStateOf<List<QueueItem>>(emptyList()) }
    var queueSsid by remember { mutableStateOf("") }
    var queuePass by remember { mutableStateOf("") }
    var queueRunning = remember { false }

    // Provisions each queued strip in turn: join its network, configure it, then wait for the claim.
    fun runQueue() {
        if (queueRunning) return
        queueRunning = true
        step = Step.QueueRun
        scope.launch {
            try {
                for (index in queue.indices) {
                    val item = queue[index]
                    // Items already Done are skipped, so running the queue again only retries the
                    // others.
                    if (item.status == QueueStatus.Done) continue
                    setQueueItem(index, QueueStatus.Joining)
                    try {
                        // The session is cleared for every item, so each strip gets its own
                        // session.
                        sessionUuid = null
                        sessionFailed = false
                        // A false result becomes an exception, so the item lands in the catch
                        // block and is marked Failed.
                        if (!ensureSession()) throw ApiException("PLAN_DEVICE_LIMIT_REACHED", "limit")
                        Api.reportStrip(sessionUuid!!, item.strip.ssid, item.strip.suffix)
                        // The pending session is saved before the phone leaves its normal network
                        // for the strip's Wi-Fi.
                        savePendingSession(preferences, sessionUuid, item.strip.suffix)
                        transition("joining_device_wifi")
                        connectStripWithRetry(item.strip.ssid)
                        transition("connected_to_device")
                        setQueueItem(index, QueueStatus.Configuring)
                        manager.waitForSetupService()
                        manager.sendServerIp(gatewayIp)
                        manager.sendWifiCredentials(queueSsid, queuePass)
                        // The strip's network is released before waiting for internet, so the next
                        // API calls do not go through the strip.
                        manager.releaseStripNetwork()
                        manager.waitForInternet()
                        transition("sending_configuration")
                        transition("configuration_accepted")
                        transition("device_restarting")
                        transition("waiting_for_device")
                        setQueueItem(index, QueueStatus.WaitingClaim)
                        // Waits up to 120 000 ms (two minutes) for the claim, then falls back to a
                        // lookup by MAC suffix.
                        val deviceUuid = awaitClaim(120_000L, item.strip.suffix) ?: Api.findDeviceByMacSuffix(item.strip.suffix)?.uuid
                        if (deviceUuid == null) {
                            setQueueItem(index, QueueStatus.Failed)
                        } else {
                            // A failed completion call does not fail the item.
                            runCatching { Api.completeSession(sessionUuid!!, deviceUuid, queueSsid) }
                            // The saved session is cleared only once a device UUID was found.
                            savePendingSession(preferences, null, null)
                            setQueueItem(index, QueueStatus.Done, deviceUuid)
                        }
                    } catch (exception: Exception) {
                        // The strip's network is released on any failure, so the next item starts
                        // from the normal network.
                        manager.releaseStripNetwork()
                        setQueueItem(index, QueueStatus.Failed)
                        Diag.log("queue item ${item.strip.ssid} failed: ${exception.message}")
                    }
                }
                queuePass = ""
            } finally {
                // Runs even if the coroutine is cancelled, so the queue can be started again.
                queueRunning = false
            }
        }
    }

}
