package com.jallevan.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.ApiException
import com.jallevan.app.data.Diag
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.ProvisionException
import com.jallevan.app.mttl.WifiCandidate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Starts the strip-joining flow in a coroutine and reports failures to the screen.
private fun joinStrip(
    joining: Ref.BooleanRef,
    scope: CoroutineScope,
    foundStrip: MutableState<FoundStrip?>,
    step: MutableState<Step>,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    gatewayIp: MutableState<String?>,
    stripWatchdog: Ref.ObjectRef<Job?>,
    provPrefs: SharedPreferences,
    failure: MutableState<Pair<String, String>?>,
    deviceUuid: MutableState<String?>,
    progress: MutableState<Int>,
    transitionLock: Mutex,
    manager: MTTLProvisioningManager,
    networks: MutableState<List<WifiCandidate>>,
    strip: FoundStrip,
) {
    // The flag is set before launch and cleared only in finally, so a second tap during a running
    // join is dropped, and early returns still clear it.
    if (joining.element) { Diag.log("joinStrip: already joining — ignored"); return }
    joining.element = true
    foundStrip.value = strip
    step.value = Step.Connecting
    Diag.log("joinStrip: ${strip.ssid} pass=LGU_*** attached=${strip.attached}")
    scope.launch {
        try {
            // Any session failure is reported as the plan's device limit, not as a connection
            // error.
            if (!ensureSession(sessionUuid, sessionFailed, gatewayIp)) {
                fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "PLAN_DEVICE_LIMIT_REACHED", "limit")
                return@launch
            }
            // Report the tapped strip to the backend, unless already attached or the suffix is not hex.
            if (!strip.attached && strip.suffix.matches(Regex("[0-9A-Fa-f]{4,12}"))) {
                // Relies on sessionUuid being non-null here; a null would throw and surface as
                // DEVICE_CONNECTION_FAILED.
                Api.reportStrip(sessionUuid.value!!, strip.ssid, strip.suffix)
            }
            // Persist the session and the strip suffix.
            savePendingSession(provPrefs, sessionUuid.value, strip.suffix)
            // Checked before the Wi-Fi join, so an already claimed device skips joining the strip.
            if (finishIfAlreadyClaimed(sessionUuid, deviceUuid, provPrefs, progress, step)) return@launch
            transition(sessionUuid, scope, transitionLock, "joining_device_wifi")
            // Skip Wi-Fi join if already attached to this strip.
            if (!strip.attached) {
                // A failed join is checked again for a claim, which then ends the flow instead of
                // failing.
                try { connectStripWithRetry(manager, strip.ssid) }
                catch (e: Exception) { if (finishIfAlreadyClaimed(sessionUuid, deviceUuid, provPrefs, progress, step)) return@launch; throw e }
                // Armed only after joining the strip's Wi-Fi here.
                startStripWatchdog(stripWatchdog, scope, manager, step, strip)
            }
            transition(sessionUuid, scope, transitionLock, "connected_to_device")
            // Scan home networks; a failed scan yields an empty list.
            networks.value = runCatching { manager.scanHomeNetworks() }.getOrDefault(emptyList())
            // Set after networks, so the picker opens with the scan result already in place.
            step.value = Step.PickWifi
        } catch (e: ApiException) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.code, e.message ?: "api")
        } catch (e: ProvisionException) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.failureCode, e.message ?: "join")
        } catch (e: Exception) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "DEVICE_CONNECTION_FAILED", e.message ?: "join")
        } finally {
            joining.element = false
        }
    }
}
