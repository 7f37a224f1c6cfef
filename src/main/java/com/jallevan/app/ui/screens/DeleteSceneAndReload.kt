/*
 * Asks the Api to delete the given scene by uuid, then hands the scene, device and error states to
 * reload.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.Scene

internal suspend fun deleteSceneAndReload(
    scene: Scene,
    scenes: MutableState<List<Scene>>,
    devices: MutableState<List<Device>>,
    error: MutableState<Boolean>
) {
    // Any exception is caught and dropped, so reload still runs.
    runCatching { Api.deleteScene(scene.uuid) }
    reload(scenes, devices, error)
}
