/*
 * Sends one outlet's on/off change to the server and settles local state from the outcome. Pending
 * is cleared either way; on failure the optimistic entry is dropped and a fresh device state is
 * fetched.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.deviceState
import com.jallevan.app.data.Device
import com.jallevan.app.data.OutletState

suspend fun setOutletRemote(
  outlet: OutletState,
  device: Device,
  on: Boolean,
  pending: MutableState<Set<Int>>,
  optimisticUntil: MutableState<Map<Int, Pair<Boolean, Long>>>,
  deviceState: MutableState<Device?>,
) {
  // Any exception from the call counts as failure instead of propagating.
  runCatching {
    Api.setOutlet(device.uuid, outlet.number, on)
  }
    .isSuccess
    .let { success ->
      pending.value = pending.value - outlet.number
      if (success) return@let
      // On failure drop the optimistic state and fetch the real one
      optimisticUntil.value = optimisticUntil.value - outlet.number
      // A failed fetch yields null and leaves the shown device unchanged.
      val updated = runCatching { Api.deviceState(device.uuid) }.getOrNull()
      if (updated != null) {
        deviceState.value = updated
        DevicesStore.applyState(updated)
      }
    }
}
