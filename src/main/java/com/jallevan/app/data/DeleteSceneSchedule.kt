/*
 * Issues a DELETE on the schedule subpath of one scene, from the IO dispatcher, returning the
 * JSONObject that request produces.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Delete a scene's schedule. */
internal suspend fun Api.deleteSceneSchedule(sceneUuid: String): JSONObject = withContext(Dispatchers.IO) {
    request("/scenes/$sceneUuid/schedule", method = "DELETE")
}
