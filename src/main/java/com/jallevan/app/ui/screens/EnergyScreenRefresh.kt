/*
 * Refreshes the energy screen by raising the refreshing flag, refetching the device list and
 * energy overview, then rerunning load with the same holders before lowering the flag.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.data.Telemetry
import com.jallevan.app.data.energyOverview

internal suspend fun refreshEnergyScreen(
    refreshing: MutableState<Boolean>,
    devices: MutableState<List<Device>?>,
    overview: MutableState<EnergyOverview?>,
    selected: MutableState<String?>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    range: MutableState<Range>,
    telemetry: MutableState<Telemetry?>,
) {
    refreshing.value = true
    // A failed request clears the stored value.
    devices.value = runCatching { Api.devices() }.getOrNull()
    // As with devices, a failed request leaves null here rather than the previous overview, unlike
    // setBudgetAndRefreshEnergy.
    overview.value = runCatching { Api.energyOverview() }.getOrNull()
    load(selected, devices, loading, failed, range, telemetry)
    refreshing.value = false
}
