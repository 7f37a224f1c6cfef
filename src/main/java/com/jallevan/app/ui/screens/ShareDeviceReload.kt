/*
 * Refetches a device's data by handing its uuid and the device, shares and loadError state holders
 * unchanged to reload.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Device
import com.jallevan.app.data.DeviceShare

/** Refetch the device + the share list. */
internal suspend fun reloadShareDevice(
    uuid: String,
    device: MutableState<Device?>,
    shares: MutableState<List<DeviceShare>>,
    loadError: MutableState<Boolean>
) {
    // Unlike refreshShareDevice, no refreshing flag is set around this call.
    reload(uuid, device, shares, loadError)
}
