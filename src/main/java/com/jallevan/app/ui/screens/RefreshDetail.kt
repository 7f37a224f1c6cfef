/*
 * Wraps reloadDetail, raising the refreshing flag before the reload and lowering it after.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Device
import com.jallevan.app.data.OutletTimer
import com.jallevan.app.data.Telemetry

suspend fun refreshDetail(
  refreshing: MutableState<Boolean>,
  uuid: String,
  optimisticUntil: MutableState<Map<Int, Pair<Boolean, Long>>>,
  device: MutableState<Device?>,
  error: MutableState<Boolean>,
  telemetry: MutableState<Telemetry?>,
  timers: MutableState<List<OutletTimer>>,
  timerHistory: MutableState<List<OutletTimer>>,
) {
  // Set first so the flag is visible while the suspending reload runs.
  refreshing.value = true
  reloadDetail(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory)
  // Reached only if reloadDetail returns normally; an exception skips this line.
  refreshing.value = false
}
