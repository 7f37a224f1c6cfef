package com.jallevan.app.ui.screens

import com.jallevan.app.data.Api

/**
 * Убирает плейс из [DevicesStore] и возвращает экран списка — без ожидания [reload].
 * Ошибка удаления на сервере игнорируется.
 */
suspend fun deleteDeviceAndClose(uuid: String, onBack: () -> Unit) {
    // A server failure is swallowed: the device is still dropped locally and the screen still
    // closes.
    runCatching { Api.deleteDevice(uuid) }
    // If the list was never loaded it stays null.
    DevicesStore.devices = DevicesStore.devices?.filterNot { it.uuid == uuid }
    onBack()
}
