package com.jallevan.app.ui.screens

import com.jallevan.app.data.Device

/**
 * Passes true; unconfirmMaster makes the same call with false.
 */
internal suspend fun confirmMaster(device: Device) {
            confirmedMaster(device.uuid, true)
        }
