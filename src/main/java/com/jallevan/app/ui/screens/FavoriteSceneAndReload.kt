/*
 * Calls Api.favoriteScene with the scene's uuid, then passes the scene, device and error states to
 * reload.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.Scene

internal suspend fun favoriteSceneAndReload(
    scene: Scene,
    scenes: MutableState<List<Scene>>,
    devices: MutableState<List<Device>>,
    error: MutableState<Boolean>
) {
    // An exception here is discarded, so reload still runs.
    runCatching { Api.favoriteScene(scene.uuid) }
    reload(scenes, devices, error)
}
