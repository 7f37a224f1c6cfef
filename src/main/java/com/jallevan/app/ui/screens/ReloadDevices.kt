/*
 * Suspends until DevicesStore.reload finishes, without touching any refresh-indicator state.
 */
package com.jallevan.app.ui.screens

internal suspend fun reloadDevices() {
        DevicesStore.reload()
    }
