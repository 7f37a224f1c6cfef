/*
 * Renames one outlet of a device through the API, then clears the pending rename target, then
 * reloads the screen state.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.OutletState
import com.jallevan.app.data.OutletTimer
import com.jallevan.app.data.Telemetry

internal suspend fun renameOutletAndReload(
    uuid: String, outlet: OutletState, newName: String,
    renameTarget: MutableState<OutletState?>,
    optimisticUntil: MutableState<Map<Int, Pair<Boolean, Long>>>,
    device: MutableState<Device?>, error: MutableState<Boolean>,
    telemetry: MutableState<Telemetry?>,
    timers: MutableState<List<OutletTimer>>,
    timerHistory: MutableState<List<OutletTimer>>,
) {
    // The outlet is addressed by the device uuid plus outlet.number. runCatching discards errors,
    // so the target is cleared and reload runs either way.
    runCatching { Api.renameOutlet(uuid, outlet.number, newName) }
    // Null here means no outlet is pending a rename. It is set before reload is awaited.
    renameTarget.value = null
    reload(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory)
}
