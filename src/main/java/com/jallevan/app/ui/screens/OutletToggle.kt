/*
 * Builds the switch callback for one outlet, showing the change before the server confirms it.
 * Each call records the wanted state with an expiry ten seconds ahead, swaps in a device copy with
 * only that outlet changed, and marks the outlet number pending.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Device
import com.jallevan.app.data.OutletState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun outletToggle(
  outlet: OutletState,
  device: Device,
  scope: CoroutineScope,
  optimisticUntil: MutableState<Map<Int, Pair<Boolean, Long>>>,
  deviceState: MutableState<Device?>,
  pending: MutableState<Set<Int>>,
): (Boolean) -> Unit = { on ->
  // Keep the requested state for 10 seconds while the request is in flight
  optimisticUntil.value =
    optimisticUntil.value +
      (outlet.number to Pair(on, System.currentTimeMillis() + 10_000L))
  val updatedOutlets =
    device.outlets.map { if (it.number == outlet.number) it.copy(on = on) else it }
  deviceState.value = device.copy(outlets = updatedOutlets)
  pending.value = pending.value + outlet.number
  scope.launch {
    // Launched in scope, so the callback returns before the request finishes.
    setOutletRemote(outlet, device, on, pending, optimisticUntil, deviceState)
  }
}
