/*
 * Forwards the three states straight to reload, with no Api call of its own before it.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Device
import com.jallevan.app.data.Scene

internal suspend fun reloadScenesAfterSave(
    scenes: MutableState<List<Scene>>,
    devices: MutableState<List<Device>>,
    error: MutableState<Boolean>
) { reload(scenes, devices, error) }
