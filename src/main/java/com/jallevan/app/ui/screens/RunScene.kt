package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Scene
import com.jallevan.app.data.SceneExecution

suspend fun runScene(
    scene: Scene,
    runningScene: MutableState<String?>,
    runningExec: MutableState<SceneExecution?>
) {
    // Set before the request so the scene shows as running while the call is in flight.
    runningScene.value = scene.uuid
    // A failed start leaves no execution, so the scene is no longer marked as running
    runningExec.value = try {
        Api.runScene(scene.uuid)
    } catch (e: Exception) {
        null
    }
    if (runningExec.value == null) runningScene.value = null
}
