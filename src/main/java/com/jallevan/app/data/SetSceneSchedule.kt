/*
 * Sets a scene's schedule with a PUT on the IO dispatcher, returning the raw response.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** PUT /scenes/{uuid}/schedule → set the scene's schedule. */
suspend fun setSceneSchedule(sceneUuid: String, timeLocal: String, recurrence: String): JSONObject =
    withContext(Dispatchers.IO) {
        // Both strings pass through as given, so callers must supply the format the server
        // expects.
        Api.request("/scenes/$sceneUuid/schedule", method = "PUT",
            body = JSONObject().put("time_local", timeLocal).put("recurrence", recurrence))
    }
