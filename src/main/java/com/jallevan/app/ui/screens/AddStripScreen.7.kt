package com.jallevan.app.ui.screens

import android.Manifest
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.ProvisionException
import com.jallevan.app.mttl.WifiCandidate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Waits for the strip to be claimed (or finds it by MAC suffix), then completes the session and moves on to naming.
private fun AddStripScreenCheckAgain(scope: CoroutineScope, step: MutableState<Step>, progress: MutableState<Int>, strip: MutableState<FoundStrip?>, manager: MTTLProvisioningManager, sessionUuid: MutableState<String?>, pendingSsid: MutableState<String>, deviceUuid: MutableState<String?>, provPrefs: SharedPreferences, stripWatchdog: Ref.ObjectRef<Job?>, sessionFailed: MutableState<Boolean>, failure: MutableState<Pair<String,String>?>) {
    // Progress 3 marks the claim-wait stage. Success moves it to 5.
    step.value = Step.Working; progress.value = 3
    scope.launch {
        try {
            val suffix = strip.value?.suffix
            // Waits up to 60 000 ms for the claim, then falls back to a MAC-suffix lookup. An
            // empty suffix is sent when no strip is selected.
            val uuid = AddStripScreenAwaitClaim(manager, sessionUuid, pendingSsid, 60_000L, suffix) ?: Api.findDeviceByMacSuffix(strip.value?.suffix ?: "")?.uuid
            if (uuid != null) {
                // Any failure here, including a null session UUID, is swallowed, so the flow still
                // reaches naming. A blank SSID is sent as null.
                runCatching { Api.completeSession(sessionUuid.value!!, uuid, pendingSsid.value.takeIf { it.isNotBlank() }) }
                // Clears the saved pending session once a device UUID is known, so a finished
                // session is not resumed later.
                deviceUuid.value = uuid; sessionUuid.value = null; AddStripScreenSavePendingSession(provPrefs,null,null)
                progress.value = 5; step.value = Step.Naming
            } else step.value = Step.WaitingTimeout
        } catch (e: ProvisionException) { AddStripScreenFail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.failureCode, e.message ?: "recheck") }
        catch (_: Exception) { step.value = Step.WaitingTimeout }
    }
}

private fun AddStripScreenReconfigureNetwork(manager: MTTLProvisioningManager, sessionUuid: MutableState<String?>, sessionFailed: MutableState<Boolean>, strip: MutableState<FoundStrip?>, step: MutableState<Step>, scope: CoroutineScope, pendingSsid: MutableState<String>, stripWatchdog: Ref.ObjectRef<Job?>, provPrefs: SharedPreferences, failure: MutableState<Pair<String,String>?>, mutex: Mutex, scanResults: MutableState<List<FoundStrip>?>, scanning: Ref.BooleanRef, deviceUuid: MutableState<String?>, progress: MutableState<Int>, candidates: MutableState<List<WifiCandidate>?>) {
    // Resets the strip network, session, failure flag and chosen strip before rescanning, so
    // discovery starts from a clean state.
    manager.releaseStripNetwork(); sessionUuid.value = null; sessionFailed.value = false; strip.value = null
    step.value = Step.Scanning
    AddStripScreenDiscover(scope, step, manager, sessionUuid, sessionFailed, pendingSsid, stripWatchdog, provPrefs, failure, mutex, scanResults, scanning, strip, deviceUuid, progress, candidates)
}

// Permission result: discovery starts if at least one permission was granted, otherwise the flow fails.
fun AddStripScreenLambda59(scope: CoroutineScope, step: MutableState<Step>, manager: MTTLProvisioningManager, sessionUuid: MutableState<String?>, sessionFailed: MutableState<Boolean>, pendingSsid: MutableState<String>, stripWatchdog: Ref.ObjectRef<Job?>, provPrefs: SharedPreferences, failure: MutableState<Pair<String,String>?>, mutex: Mutex, scanResults: MutableState<List<FoundStrip>?>, scanning: Ref.BooleanRef, strip: MutableState<FoundStrip?>, deviceUuid: MutableState<String?>, progress: MutableState<Int>, candidates: MutableState<List<WifiCandidate>?>, grants: Map<String,Boolean>) {
    // One grant is enough. For example, location granted with nearby-devices denied still starts
    // discovery.
    if (grants.values.any { it }) AddStripScreenDiscover(scope, step, manager, sessionUuid, sessionFailed, pendingSsid, stripWatchdog, provPrefs, failure, mutex, scanResults, scanning, strip, deviceUuid, progress, candidates)
    else AddStripScreenFail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "PERMISSION_DENIED", "denied")
}

private fun AddStripScreenRequestPermissionsThenDiscover(
    manager: MTTLProvisioningManager,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope, step: MutableState<Step>, sessionUuid: MutableState<String?>, sessionFailed: MutableState<Boolean>,
    pendingSsid: MutableState<String>, stripWatchdog: Ref.ObjectRef<Job?>, provPrefs: SharedPreferences,
    failure: MutableState<Pair<String, String>?>, mutex: Mutex, scanResults: MutableState<List<FoundStrip>?>,
    scanning: Ref.BooleanRef, strip: MutableState<FoundStrip?>, deviceUuid: MutableState<String?>,
    progress: MutableState<Int>, candidates: MutableState<List<WifiCandidate>?>
) {
    // Skips the permission prompt when scanning is already allowed.
    if (manager.hasScanPermission()) {
        AddStripScreenDiscover(scope, step, manager, sessionUuid, sessionFailed, pendingSsid, stripWatchdog, provPrefs, failure, mutex, scanResults, scanning, strip, deviceUuid, progress, candidates)
    } else {
        // From Android 13 (TIRAMISU), nearby Wi-Fi devices is requested together with fine
        // location. Older releases request location only.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        launcher.launch(perms)
    }
}
