/*
 * Asks the Api to duplicate the given scene by uuid, then passes the same three states to reload.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.Scene

internal suspend fun duplicateSceneAndReload(
    scene: Scene,
    scenes: MutableState<List<Scene>>,
    devices: MutableState<List<Device>>,
    error: MutableState<Boolean>
) {
    // The result is unused and any exception is swallowed, so reload follows either way.
    runCatching { Api.duplicateScene(scene.uuid) }
    reload(scenes, devices, error)
}
