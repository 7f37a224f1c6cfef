package com.jallevan.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.ApiException
import com.jallevan.app.data.Diag
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.ProvisionException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Runs the provisioning of the picked strip in the background: session, setup service,
// server ip and Wi-Fi credentials, then waits for the device to be claimed.
private fun provision(
    manager: MTTLProvisioningManager,
    ssid: String,
    password: String,
    gatewayIp: MutableState<String>,
    pendingSsid: MutableState<String>,
    pendingPassword: MutableState<String>,
    sessionUuid: MutableState<String?>,
    deviceUuid: MutableState<String?>,
    step: MutableState<Step>,
    failure: MutableState<Pair<String, String>?>,
    progress: MutableState<Int>,
    scope: CoroutineScope,
    preferences: SharedPreferences,
    transitionLock: Mutex,
    sessionFailed: MutableState<Boolean>,
    strip: MutableState<FoundStrip?>,
    stripWatchdog: Ref.ObjectRef<Job?>,
) {
    stripWatchdog.element?.cancel()
    pendingSsid.value = ssid
    pendingPassword.value = password
    // Only the SSID is persisted; the password stays in the in-memory state.
    preferences.edit().putString("wifi_ssid", ssid).apply()
    step.value = Step.Working
    progress.value = 2

    scope.launch {
        try {
            if (!ensureSession(sessionUuid, sessionFailed, gatewayIp)) {
                // Any false from ensureSession is reported under the device-limit code.
                fail(stripWatchdog, sessionUuid, sessionFailed, scope, preferences, failure, step, "PLAN_DEVICE_LIMIT_REACHED", "limit")
                return@launch
            }
            // If the setup port is dead on a strip that is not attached yet, rejoin its
            // network once and wait for the setup service again.
            try {
                manager.waitForSetupService()
            } catch (e: ProvisionException) {
                val found = strip.value
                // Only a dead setup port on a strip that is not attached yet gets the rejoin, and
                // only once; a second failure from waitForSetupService goes to the outer
                // ProvisionException handler.
                if (e.failureCode == "TCP_30300_FAILED" && found != null && !found.attached) {
                    Diag.log("setup port dead — rejoining ${found.ssid} once")
                    manager.releaseStripNetwork()
                    connectStripWithRetry(manager, found.ssid)
                    manager.waitForSetupService()
                } else {
                    throw e
                }
            }
            manager.sendServerIp(gatewayIp.value)
            manager.sendWifiCredentials(ssid, password)
            progress.value = 3

            // Leave the strip's network and wait until the phone is back online.
            manager.releaseStripNetwork()
            manager.waitForInternet()
            // These transitions are sent in this order, and only after waitForInternet returns.
            transition(sessionUuid, scope, transitionLock, "sending_configuration")
            transition(sessionUuid, scope, transitionLock, "configuration_accepted")
            transition(sessionUuid, scope, transitionLock, "device_restarting")
            transition(sessionUuid, scope, transitionLock, "waiting_for_device")
            // Wait for the claim; if none arrives, look the device up by its MAC suffix.
            val suffix = strip.value?.suffix
            // 120000 ms is a two-minute wait for the claim.
            val claimedDevice = awaitClaim(manager, sessionUuid, pendingSsid, 120000L, suffix)
            val device = claimedDevice
                ?: Api.findDeviceByMacSuffix(strip.value?.suffix.orEmpty())?.uuid
            // Neither a claim nor a MAC match was found, so the session uuid and the stored
            // pending session are left in place.
            if (device == null) {
                step.value = Step.WaitingTimeout
                return@launch
            }
            // Completing the session is best-effort: a failure here is ignored
            runCatching { Api.completeSession(sessionUuid.value!!, device, ssid) }.getOrNull()
            deviceUuid.value = device
            // The session is cleared only once a device uuid is known.
            sessionUuid.value = null
            savePendingSession(preferences, null, null)
            progress.value = 5
            step.value = Step.Naming
        } catch (e: ProvisionException) {
            // Every failure path leaves the strip's network before reporting. ProvisionException
            // and ApiException keep their own codes, and anything else becomes UNKNOWN.
            manager.releaseStripNetwork()
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, preferences, failure, step, e.failureCode, e.message ?: "setup")
        } catch (e: ApiException) {
            manager.releaseStripNetwork()
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, preferences, failure, step, e.code, e.message ?: "api")
        } catch (e: Exception) {
            manager.releaseStripNetwork()
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, preferences, failure, step, "UNKNOWN", e.message ?: "unknown")
        }
    }
}

// Sets the status of the queue item at [index]; its device uuid is replaced only when one is given.
private fun setQueueItem(
    queue: MutableState<List<QueueItem>>,
    index: Int,
    status: QueueStatus,
    deviceUuid: String? = null,
) {
    // A new list is assigned rather than edited in place. An index outside the list changes no
    // item.
    queue.value = queue.value.mapIndexed { i, item ->
        if (i == index) item.copy(status = status, deviceUuid = deviceUuid ?: item.deviceUuid) else item
    }
}
