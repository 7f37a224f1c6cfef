package com.jallevan.app.ui.screens

import com.jallevan.app.data.Device

/**
 * Mirror of confirmMaster, passing false for the same device uuid.
 */
internal suspend fun unconfirmMaster(device: Device) {
            confirmedMaster(device.uuid, false)
        }
