package com.jallevan.app.ui.screens

import com.jallevan.app.data.Api

/**
 * Removes the strip from [DevicesStore] and returns to the list screen, without waiting for
 * [reload]. A failed delete on the server is ignored.
 */
suspend fun deleteDeviceAndClose(uuid: String, onBack: () -> Unit) {
    // A server failure is swallowed: the device is still dropped locally and the screen still
    // closes.
    runCatching { Api.deleteDevice(uuid) }
    // If the list was never loaded it stays null.
    DevicesStore.devices = DevicesStore.devices?.filterNot { it.uuid == uuid }
    onBack()
}
