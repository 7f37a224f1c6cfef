package com.jallevan.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Diag
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.mttl.MTTLProvisioningManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// How often to check that the provisioning link is still up.
private const val STRIP_WATCHDOG_INTERVAL_MS = 6_000L
private fun startStripWatchdog(
    ref: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
    manager: MTTLProvisioningManager,
    state: MutableState<Step>,
    strip: FoundStrip,
) {
    // Cancel any watchdog a previous strip left running.
    ref.element?.cancel()
    // The old job is cancelled first, so an attached strip leaves no watchdog running.
    if (strip.attached) return                 // already attached — nothing to guard
    ref.element = scope.launch {
        while (true) {
            delay(STRIP_WATCHDOG_INTERVAL_MS)
            // The watchdog stops for good once the flow leaves PickWifi and Password, so it only
            // guards while Wi-Fi is being chosen or entered.
            if (getStep(state) != Step.PickWifi && getStep(state) != Step.Password) return@launch
            if (!manager.probeStripAttached()) {
                Diag.log("watchdog: strip link dropped — rejoining")
                // Rejoin errors are only logged, so the loop keeps running and retries next
                // interval.
                runCatching {
                    // Release the current binding before reconnecting to the strip's SoftAP.
                    manager.releaseStripNetwork()
                    manager.connectToStripWifi(strip.ssid)
                }.onFailure { Diag.log("watchdog rejoin failed: ${it.message}") }
            }
        }
    }
}

/**
 * If the strip we found is already provisioned and claimed, skip the SoftAP
 * join. Poll the session a few times: if it lands on `device_online`, complete
 * it and walk to Naming directly. Returns true when it did.
 */
private suspend fun finishIfAlreadyClaimed(
    sessionIdState: MutableState<String?>,
    deviceUuidState: MutableState<String?>,
    prefs: SharedPreferences,
    pollCountState: MutableState<Int>,
    stepState: MutableState<Step>,
): Boolean {
    val sid = getText(sessionIdState) ?: return false
    // Four polls, each miss followed by a 2 s wait, so this can take about 8 s before giving up.
    repeat(4) {
        // A failed fetch counts as a miss rather than aborting the polling.
        val session = runCatching { Api.getProvisioningSession(sid) }.getOrNull()
        val uuid = session?.deviceUuid
        if (session?.state == "device_online" && uuid != null) {
            Diag.log("strip already claimed online — skipping SoftAP join")
            // A failed completion is ignored; the flow still moves on to Naming.
            runCatching { Api.completeSession(sid, uuid, null) }
            setDeviceUuid(deviceUuidState, uuid)
            setText(sessionIdState, null)
            savePendingSession(prefs, null, null)
            setCount(pollCountState, 5)
            setStep(stepState, Step.Naming)
            return true
        }
        delay(2_000L)
    }
    return false
}
