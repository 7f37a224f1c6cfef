/*
 * Adds one DeviceCard row per device. Opening a card passes its uuid, and toggling an outlet
 * launches confirmedToggle in the given scope.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.jallevan.app.data.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyListScope.homeDeviceItems(
    items: List<Device>,
    onOpenDevice: (String) -> Unit,
    scope: CoroutineScope,
) {
    // Keying rows by uuid keeps each row's state tied to its device when the list reorders, so
    // uuids must be unique.
    items(items, key = { d -> d.uuid }) { device ->
                    DeviceCard(device = device, onOpen = { onOpenDevice(device.uuid) },
                               onToggle = { outlet, value -> scope.launch { confirmedToggle(device.uuid, outlet, value) } })
                }
}
