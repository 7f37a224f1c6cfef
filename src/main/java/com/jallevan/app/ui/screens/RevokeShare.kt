package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.DeviceShare

/** Revoke a share, then reload. */
internal suspend fun revokeShareAndReload(
    uuid: String,
    revoking: DeviceShare,
    device: MutableState<Device?>,
    shares: MutableState<List<DeviceShare>>,
    loadError: MutableState<Boolean>
) {
    runCatching { Api.revokeShare(uuid, revoking.id) } // failures are ignored; the list is reloaded either way
    // Reloading even after a failed revoke keeps the shown list matching the server instead of
    // assuming the share was removed.
    reload(uuid, device, shares, loadError)
}
