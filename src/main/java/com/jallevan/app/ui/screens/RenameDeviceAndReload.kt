/*
 * Renames a device through the API, then clears the rename flag, then refreshes the screen state,
 * in that order.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.OutletTimer
import com.jallevan.app.data.Telemetry

internal suspend fun renameDeviceAndReload(
    uuid: String, newName: String,
    renameDevice: MutableState<Boolean>,
    optimisticUntil: MutableState<Map<Int, Pair<Boolean, Long>>>,
    device: MutableState<Device?>, error: MutableState<Boolean>,
    telemetry: MutableState<Telemetry?>,
    timers: MutableState<List<OutletTimer>>,
    timerHistory: MutableState<List<OutletTimer>>,
) {
    // runCatching swallows any failure, so the flag is still cleared and reload still runs.
    runCatching { Api.renameDevice(uuid, newName) }
    // This is set before the suspending reload, so it does not wait for the refresh to finish.
    renameDevice.value = false
    reload(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory)
}
