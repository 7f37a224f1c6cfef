/*
 * Sends the device name and each non-blank outlet name to Api, discards any failures, and calls
 * onDone after every request has returned.
 */
package com.jallevan.app.ui.screens

import com.jallevan.app.data.Api

internal suspend fun renameDeviceAndOutlets(
    deviceUuid: String,
    name: String,
    outletNames: List<String>,
    onDone: () -> Unit,
) {
    if (name.isNotBlank()) {
        // A failure here is swallowed, so the outlet renames still run.
        runCatching { Api.renameDevice(deviceUuid, name) }
    }
    // Outlets are numbered from 1.
    outletNames.forEachIndexed { index, outletName ->
        if (outletName.isNotBlank()) {
            runCatching { Api.renameOutlet(deviceUuid, index + 1, outletName) }
        }
    }
    onDone()
}
