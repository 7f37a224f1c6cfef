package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Device
import com.jallevan.app.data.Scene

/**
 * Same as calling reload directly, passing the three states through unchanged.
 */
private suspend fun reloadScenes(
    scenes: MutableState<List<Scene>>,
    devices: MutableState<List<Device>>,
    error: MutableState<Boolean>,
) = reload(scenes, devices, error)
