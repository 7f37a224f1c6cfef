/*
 * Saves or removes a scene's schedule depending on the enabled flag, keeping saving true while the
 * call runs.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Scene

suspend fun saveSceneSchedule(
    scene: Scene,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    time: MutableState<String>,
    recurrence: MutableState<String>
) {
    saving.value = true
    try {
        if (enabled.value) Api.setSceneSchedule(scene.uuid, time.value, recurrence.value)
        else Api.deleteSceneSchedule(scene.uuid)
        onDone()
    } finally {
        saving.value = false
    }
}
