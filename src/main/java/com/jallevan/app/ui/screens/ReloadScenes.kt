/*
 * Offers the scene reload under two names; both pass the same scene, device and error states
 * straight on to reload.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Device
import com.jallevan.app.data.Scene

suspend fun reloadScenesOnly(scenes: MutableState<List<Scene>>, devices: MutableState<List<Device>>, error: MutableState<Boolean>) {
    reloadScenes(scenes, devices, error)
}

/**
 * Internal, so code outside the module reaches the reload through reloadScenesOnly; the expression
 * body returns whatever reload returns.
 */
internal suspend fun reloadScenes(
    scenes: MutableState<List<Scene>>,
    devices: MutableState<List<Device>>,
    error: MutableState<Boolean>,
) = reload(scenes, devices, error)
