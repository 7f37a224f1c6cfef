/*
 * Wraps a scene reload with a refreshing flag, which is set true before reloadScenes runs and back
 * to false once it returns.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Device
import com.jallevan.app.data.Scene

suspend fun refreshScenes(
    refreshing: MutableState<Boolean>,
    scenes: MutableState<List<Scene>>,
    devices: MutableState<List<Device>>,
    error: MutableState<Boolean>
) {
    refreshing.value = true
    reloadScenes(scenes, devices, error)
    refreshing.value = false
}
