/*
 * Passes the detail screen's states straight to reload in the same order, doing nothing else.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Device
import com.jallevan.app.data.OutletTimer
import com.jallevan.app.data.Telemetry

suspend fun reloadDetail(
  uuid: String,
  optimisticUntil: MutableState<Map<Int, Pair<Boolean, Long>>>,
  device: MutableState<Device?>,
  error: MutableState<Boolean>,
  telemetry: MutableState<Telemetry?>,
  timers: MutableState<List<OutletTimer>>,
  timerHistory: MutableState<List<OutletTimer>>,
) {
  // Each MutableState is handed over by reference, so reload's writes reach the caller's holders.
  reload(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory)
}
