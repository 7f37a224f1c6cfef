package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Device
import com.jallevan.app.data.DeviceShare

/** Reloads the device and its share list, keeping refreshing=true until done. */
internal suspend fun refreshShareDevice(
    refreshing: MutableState<Boolean>,
    uuid: String,
    device: MutableState<Device?>,
    shares: MutableState<List<DeviceShare>>,
    loadError: MutableState<Boolean>
) {
    // Set before the fetch so the indicator stays on for the whole reload, and is cleared only
    // after reload returns.
    refreshing.value = true
    reload(uuid, device, shares, loadError)
    refreshing.value = false
}
