package com.jallevan.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jallevan.app.data.Api
import com.jallevan.app.data.Device

/**
 * State store of "my" strips. A process-wide singleton; it supports optimistic updates (the
 * target state shows at once, without waiting for the network's answer).
 */
object DevicesStore {
    /**
     * null means not loaded yet. Optimistic edits do nothing until the first load.
     */
    var devices by mutableStateOf<List<Device>?>(null)
    var lastError by mutableStateOf(false)

    /** Full reload from the server. */
    suspend fun reload() {
        try {
            // Replaces the whole list, which overwrites any optimistic edits.
            devices = Api.devices()
            lastError = false
        } catch (e: Exception) {
            // The error flag is set only when nothing has loaded yet. A failed refresh keeps the
            // old list.
            lastError = devices == null
        }
    }

    /**
     * Optimistic update: the target state is drawn at once, without waiting for the answer.
     */
    fun optimisticOutlet(deviceUuid: String, outlet: Int, on: Boolean) {
        devices = devices?.map { d ->
            if (d.uuid != deviceUuid) return@map d
            d.copy(
                outlets = d.outlets.map { o ->
                    if (o.number == outlet) o.copy(on = on) else o
                },
            )
        }
    }

    fun optimisticAll(deviceUuid: String, on: Boolean) {
        devices = devices?.map { d ->
            if (d.uuid != deviceUuid) return@map d
            d.copy(outlets = d.outlets.map { it.copy(on = on) })
        }
    }

    /** Updates the state of one device. */
    fun applyState(d: Device) {
        // A device missing from the list is not added.
        devices = devices?.map { x -> if (x.uuid == d.uuid) d else x }
    }
}
