package com.jallevan.app.ui.screens

import com.jallevan.app.data.Device

/**
 * Passes true; masterOff makes the same call with false.
 */
internal suspend fun masterOn(device: Device) {
            confirmedMaster(device.uuid, true)
        }
