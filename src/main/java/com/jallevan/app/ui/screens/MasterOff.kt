package com.jallevan.app.ui.screens

import com.jallevan.app.data.Device

/**
 * Mirror of masterOn, passing false for the same device uuid.
 */
internal suspend fun masterOff(device: Device) {
            confirmedMaster(device.uuid, false)
        }
