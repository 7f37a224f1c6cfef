package com.jallevan.app.ui.screens

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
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

private fun attachedContinue(
    scope: CoroutineScope,
    manager: MTTLProvisioningManager,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    gatewayIp: MutableState<String?>,
    stripWatchdog: Ref.ObjectRef<Job?>,
    provPrefs: SharedPreferences,
    failure: MutableState<Pair<String, String>?>,
    step: MutableState<Step>,
    transitionLock: Mutex,
    joining: Ref.BooleanRef,
    strip: MutableState<FoundStrip?>,
    deviceUuid: MutableState<String?>,
    progress: MutableState<Int>,
    networks: MutableState<List<WifiCandidate>>,
) {
    // Once the strip is attached: check its setup port is reachable, make sure
    // a setup session exists, then join it as a tap-attached strip.
    scope.launch {
        Diag.log("attachedContinue: probing strip")
        if (!manager.probeStripAttached()) {
            // With this code, retry re-joins strip.value if one is set and otherwise rediscovers.
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "DEVICE_CONNECTION_FAILED", "setup port not reachable")
            return@launch
        }
        try {
            if (!ensureSession(sessionUuid, sessionFailed, gatewayIp)) {
                // A false result counts as the plan limit, which retry treats as terminal and
                // handles with a full startOver.
                fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "PLAN_DEVICE_LIMIT_REACHED", "limit")
                return@launch
            }
        } catch (e: ApiException) {
            // The API's own code becomes the failure code. Codes retry does not list fall through
            // to rediscovery, and a null message becomes "api".
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.code, e.message ?: "api")
            return@launch
        }
        // This is only reached once ensureSession has succeeded.
        transition(sessionUuid, scope, transitionLock, "device_found")
        // attached = true routes a later TCP_30300_FAILED retry to password entry, so this SSID is
        // never used to re-join.
        joinStrip(joining, scope, strip, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, deviceUuid, progress, transitionLock, manager, networks,
            FoundStrip("TONLY_TAP_ATTACHED", -50, 2400, attached = true))
    }
}

private fun startOver(
    stripWatchdog: Ref.ObjectRef<Job?>,
    manager: MTTLProvisioningManager,
    failure: MutableState<Pair<String, String>?>,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    provPrefs: SharedPreferences,
    strip: MutableState<FoundStrip?>,
    queue: MutableState<List<QueueItem>>,
    savedDeviceUuid: MutableState<String>,
    progress: MutableState<Int>,
    step: MutableState<Step>,
) {
    // Cancel the strip watchdog before tearing the flow down.
    stripWatchdog.element?.cancel()
    // This runs after the watchdog is cancelled, so the watchdog cannot act on a network already
    // being released.
    manager.releaseStripNetwork()
    failure.value = null
    sessionUuid.value = null
    sessionFailed.value = false
    // The stored pending session is cleared together with sessionUuid, so the two stay in step.
    savePendingSession(provPrefs, null, null)
    strip.value = null
    queue.value = emptyList()
    savedDeviceUuid.value = ""
    progress.value = 0
    step.value = Step.Ready
}

/**
 * Failure-screen retry. Unlike [startOver], this re-drives only the failed
 * step, chosen by the failure code. [failure] is cleared first.
 */
private fun retry(
    scope: CoroutineScope,
    failure: MutableState<Pair<String, String>?>,
    manager: MTTLProvisioningManager,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    step: MutableState<Step>,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    gatewayIp: MutableState<String?>,
    stripWatchdog: Ref.ObjectRef<Job?>,
    provPrefs: SharedPreferences,
    mutex: Mutex,
    discovered: MutableState<List<FoundStrip>>,
    joining: Ref.BooleanRef,
    strip: MutableState<FoundStrip?>,
    deviceUuid: MutableState<String?>,
    progress: MutableState<Int>,
    networks: MutableState<List<WifiCandidate>>,
    pendingSsid: MutableState<String>,
    pendingPass: MutableState<String>,
    queue: MutableState<List<QueueItem>>,
    savedDeviceUuid: MutableState<String>,
) {
    // The code has to be read before failure is cleared on the next line, or the branch choice
    // below would always fall to else.
    val code = failure.value?.first
    // Clearing first lets the re-driven step record a fresh failure without it being overwritten.
    failure.value = null
    when (code) {
        // Re-run the permission request and discovery from scratch.
        "PERMISSION_DENIED", "WIFI_DISABLED" ->
            requestPermissionsThenDiscover(manager, launcher, scope, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, discovered, joining, strip, deviceUuid, progress, networks)

        // Re-join the picked strip if there is one, otherwise re-discover.
        "DEVICE_CONNECTION_FAILED", "USER_CANCELLED_WIFI_JOIN" -> {
            val picked = strip.value
            if (picked != null) {
                joinStrip(joining, scope, strip, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, deviceUuid, progress, mutex, manager, networks, picked)
            } else {
                requestPermissionsThenDiscover(manager, launcher, scope, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, discovered, joining, strip, deviceUuid, progress, networks)
            }
        }

        "PROTOCOL_REJECTED" ->
            step.value = Step.Password

        // Wrong or rejected Wi-Fi: let the user choose the network and
        // password again.
        "WIFI_PASSWORD_WRONG", "DEVICE_WIFI_REJECTED" ->
            reconfigureNetwork(manager, sessionUuid, sessionFailed, strip, step, scope, gatewayIp, stripWatchdog, provPrefs, failure, mutex, discovered, joining, deviceUuid, progress, networks)

        // If a picked, not tap-attached strip and a pending SSID are known,
        // re-join the strip and provision again; otherwise go to password entry.
        "TCP_30300_FAILED" -> {
            val picked = strip.value
            // A tap-attached strip has no SSID to re-join, and without a pending SSID there is
            // nothing to provision with, so both cases fall back to password entry.
            if (picked == null || picked.attached || pendingSsid.value.isEmpty()) {
                step.value = Step.Password
            } else {
                // Connecting is shown at once, before the coroutine's first suspension.
                step.value = Step.Connecting
                scope.launch {
                    try {
                        connectStripWithRetry(manager, picked.ssid)
                        provision(stripWatchdog, provPrefs, scope, pendingSsid, pendingPass, step, progress, manager, sessionUuid, sessionFailed, gatewayIp, failure, strip, mutex, deviceUuid, pendingSsid.value, pendingPass.value)
                    } catch (e: ProvisionException) {
                        // A ProvisionException keeps its own failure code, so the next retry takes
                        // the branch for that code.
                        fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.failureCode, e.message ?: "rejoin")
                    } catch (e: Exception) {
                        // Any other exception becomes DEVICE_CONNECTION_FAILED, so the next retry
                        // re-joins the picked strip instead of running this branch again.
                        fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "DEVICE_CONNECTION_FAILED", e.message ?: "rejoin")
                    }
                }
            }
        }

        // Terminal failures: full reset.
        "PLAN_DEVICE_LIMIT_REACHED", "SUBSCRIPTION_EXPIRED" ->
            startOver(stripWatchdog, manager, failure, sessionUuid, sessionFailed, provPrefs, strip, queue, savedDeviceUuid, progress, step)

        // The picked strip was not found: re-run discovery.
        "DEVICE_WIFI_NOT_FOUND" ->
            requestPermissionsThenDiscover(manager, launcher, scope, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, discovered, joining, strip, deviceUuid, progress, networks)

        // No failure code or any other code: re-run discovery.
        else ->
            requestPermissionsThenDiscover(manager, launcher, scope, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, discovered, joining, strip, deviceUuid, progress, networks)
    }
}
