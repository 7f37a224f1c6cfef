/*
 * Cancels one timer on the server, then calls reload with the same state holders, so the refresh
 * writes into the screen's existing Compose state.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.OutletTimer
import com.jallevan.app.data.Telemetry

/** Cancel a pending timer, then refresh the device state. */
internal suspend fun cancelTimerAndReload(
    timer: OutletTimer, uuid: String,
    optimisticUntil: MutableState<Map<Int, Pair<Boolean, Long>>>,
    device: MutableState<Device?>, error: MutableState<Boolean>,
    telemetry: MutableState<Telemetry?>,
    timers: MutableState<List<OutletTimer>>,
    timerHistory: MutableState<List<OutletTimer>>,
) {
    // The cancel call uses the timer's own uuid, while the device uuid only feeds reload.
    // runCatching discards any exception, so reload runs whether or not the cancel worked.
    runCatching { Api.cancelTimer(timer.uuid) }
    reload(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory)
}
