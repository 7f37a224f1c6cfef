package com.jallevan.app.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.ProvisionException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Waits up to two minutes for the strip to be claimed, then falls back to a lookup
 * by MAC suffix. With a device UUID the session is completed and the flow moves on
 * to naming; without one the step goes to [Step.WaitingTimeout].
 */
internal suspend fun claimAndCompleteSession(
    savedSuffix: String?,
    manager: MTTLProvisioningManager,
    sessionUuid: MutableState<String?>,
    pendingSsid: MutableState<String>,
    savedUuid: String,
    provPrefs: SharedPreferences,
    deviceUuid: MutableState<String?>,
    progress: MutableState<Int>,
    step: MutableState<Step>,
    stripWatchdog: Ref.ObjectRef<Job?>,
    sessionFailed: MutableState<Boolean>,
    scope: CoroutineScope,
    failure: MutableState<Pair<String, String>?>,
) {
    try {
        // A claim result wins; the MAC-suffix lookup runs only when the claim returned null and a
        // suffix was saved.
        val uuid = awaitClaim(manager, sessionUuid, pendingSsid, CLAIM_WAIT_MS, savedSuffix) ?: savedSuffix?.let { Api.findDeviceByMacSuffix(it)?.uuid }

        if (uuid != null) {
            // A failed completion is ignored, so the flow still moves on to naming with the found
            // UUID.
            runCatching { Api.completeSession(savedUuid, uuid, provPrefs.getString("wifi_ssid", null)) }
            deviceUuid.value = uuid
            sessionUuid.value = null
            savePendingSession(provPrefs, null, null)
            progress.value = 5
            step.value = Step.Naming
        } else {
            // No device found; the pending session is kept.
            step.value = Step.WaitingTimeout
        }
    } catch (e: ProvisionException) {
        // Provisioning errors fail the session, with "resume" used when the exception has no
        // message.
        fail(
            stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.failureCode, e.message ?: "resume",
        )
    } catch (e: Exception) {
        // Any other error, including a failed lookup, ends at WaitingTimeout as if no device was
        // found.
        step.value = Step.WaitingTimeout
    }
}
