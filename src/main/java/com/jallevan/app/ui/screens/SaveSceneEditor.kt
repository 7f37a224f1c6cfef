/*
 * Builds a JSON array from the draft actions and saves it with the name and icon, keeping saving
 * true during the call and putting any failure message in err.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jallevan.app.data.Api
import com.jallevan.app.data.Scene
import org.json.JSONArray
import org.json.JSONObject

suspend fun saveSceneEditor(
    draft: SnapshotStateList<DraftAction>,
    existing: Scene?,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
    err: MutableState<String?>,
    name: MutableState<String>,
    icon: MutableState<String>
) {
    saving.value = true
    // Clears the previous error before a new attempt.
    err.value = null
    try {
        val arr = JSONArray()
        for (action in draft) {
            val obj = JSONObject().put("device_uuid", action.deviceUuid).put("action", action.action)
            val outlet = action.outletNumber
            // outlet_number is written only when it is set, so an action with a null outletNumber
            // carries just device_uuid and action.
            if (outlet != null) obj.put("outlet_number", outlet)
            arr.put(obj)
        }
        Api.saveScene(existing?.uuid, name.value, icon.value, arr)
        // Runs only if saveScene returns without throwing.
        onSaved()
    } catch (e: Exception) {
        err.value = e.message
    } finally {
        saving.value = false
    }
}
