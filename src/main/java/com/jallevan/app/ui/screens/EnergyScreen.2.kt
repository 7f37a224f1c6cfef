package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.data.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readDevices(state: MutableState<List<Device>?>) = state.value
private fun readUuid(state: MutableState<String?>) = state.value
private fun readRange(state: MutableState<Range>) = state.value
private fun readTelemetry(state: MutableState<Telemetry?>) = state.value
private fun readOverview(state: MutableState<EnergyOverview?>) = state.value
private fun readLoading(state: MutableState<Boolean>) = state.value
private fun readError(state: MutableState<Boolean>) = state.value
private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Loads telemetry for the selected device, falling back to the first known device
 * when none is selected yet. Does nothing if no device is available.
 */
internal suspend fun load(
    uuidState: MutableState<String?>,
    devicesState: MutableState<List<Device>?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    rangeState: MutableState<Range>,
    telemetryState: MutableState<Telemetry?>,
) {
    // The selected uuid wins; otherwise the first loaded device is used. With neither, return
    // before touching loading or error state.
    val uuid = readUuid(uuidState)
        ?: readDevices(devicesState)?.firstOrNull()?.uuid ?: run {
            return
        }
    // Store the fallback only when nothing was selected, so later loads reuse that device.
    if (readUuid(uuidState) == null) writeUuid(uuidState, uuid)

    writeLoading(loadingState, true)
    // Clear any earlier error so a retry starts clean.
    setError(errorState, false)

    val result =
        runCatching { Api.telemetry(uuid, readRange(rangeState).key) }

    // A failure sets the error flag and stores null telemetry, dropping the previous data.
    if (result.isFailure) setError(errorState, true)
    writeTelemetry(telemetryState, result.getOrNull())
    // Reached on success and failure alike, because runCatching captures the exception.
    writeLoading(loadingState, false)
}

internal fun writeFlagAt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagAt(state: MutableState<Boolean>) = state.value

private fun launchAll(
    scope: CoroutineScope,
    stateA: MutableState<*>,
    stateB: MutableState<*>,
    stateC: MutableState<*>,
    stateD: MutableState<*>,
    stateE: MutableState<*>,
    stateF: MutableState<*>,
    stateG: MutableState<*>,
    stateH: MutableState<*>,
) {
    scope.launch { energyScreenBody(stateA, stateB, stateC, stateD, stateE, stateF, stateG, stateH) }
}
