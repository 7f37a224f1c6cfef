/*
 * Runs strip discovery for provisioning: it marks the step as scanning, then in a coroutine checks
 * the session and Wi‑Fi, scans for strips, and either joins the only strip found or lets the user
 * pick. Results are written into the caller's Compose MutableState holders and Ref boxes rather
 * than returned. Every failure path calls fail with a code and a short message, and the coroutine
 * then returns. A "searching" transition is posted before the scan, and a "device_found"
 * transition follows a non-empty result.
 */
package com.jallevan.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.jallevan.app.data.ApiException
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.ProvisionException
import com.jallevan.app.mttl.WifiCandidate
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal fun discover(
    scope: CoroutineScope,
    step: MutableState<Step>,
    manager: MTTLProvisioningManager,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    gatewayIp: MutableState<String>,
    stripWatchdog: Ref.ObjectRef<Job?>,
    provPrefs: SharedPreferences,
    failure: MutableState<Pair<String, String>?>,
    transitionLock: Mutex,
    strips: MutableState<List<FoundStrip>>,
    joining: Ref.BooleanRef,
    strip: MutableState<FoundStrip?>,
    deviceUuid: MutableState<String?>,
    progress: MutableState<Int>,
    networks: MutableState<List<WifiCandidate>>,
) {
    // Set before the launch, so the step already reads Scanning before the coroutine first runs.
    step.value = Step.Scanning
    scope.launch {
        try {
            // A false result from ensureSession is reported as the plan device limit, and nothing
            // after it runs, including the Wi‑Fi check.
            if (!ensureSession(sessionUuid, sessionFailed, gatewayIp)) {
                fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step,
                    "PLAN_DEVICE_LIMIT_REACHED", "limit")
                return@launch
            }
            if (!manager.wifiEnabled()) {
                fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step,
                    "WIFI_DISABLED", "wifi off")
                return@launch
            }
            manager.rememberCurrentWifi()
            transition(sessionUuid, scope, transitionLock, "searching")
            val list = manager.scanForStrips()
            if (list.isEmpty()) {
                // An empty scan with location services off means the scan could not see any
                // networks, so it is reported separately from "strip not found".
                if (!manager.locationEnabled()) {
                    fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step,
                        "LOCATION_SERVICES_OFF", "location services off")
                    return@launch
                }
                fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step,
                    "DEVICE_WIFI_NOT_FOUND", "no TONLY AP")
                return@launch
            }
            // The list is stored before the branch below, so it holds every found strip whether
            // the flow joins directly or shows the picker.
            strips.value = list
            transition(sessionUuid, scope, transitionLock, "device_found")
            // For example, a scan returning one strip goes straight to Connecting and joins
            // list[0]. A scan returning two strips stops at PickStrips with both kept in strips.
            if (list.size == 1) {
                step.value = Step.Connecting
                joinStrip(joining, scope, strip, step, sessionUuid, sessionFailed, gatewayIp,
                    stripWatchdog, provPrefs, failure, deviceUuid, progress, transitionLock,
                    manager, networks, list[0])
            } else {
                step.value = Step.PickStrips
            }
        } catch (e: ApiException) {
            // Known exceptions keep their own failure codes. A null message falls back to a fixed
            // label such as "api" or "provision".
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.code, e.message ?: "api")
        } catch (e: ProvisionException) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.failureCode, e.message ?: "provision")
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope ends the coroutine, instead of the general
            // Exception handler catching it and reporting it as UNKNOWN.
            throw e
        } catch (e: Exception) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "UNKNOWN", e.message ?: "unknown")
        }
    }
}
