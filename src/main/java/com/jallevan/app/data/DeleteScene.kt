/*
 * Issues a DELETE on one scene's path, keyed by UUID, from the IO dispatcher, returning the
 * JSONObject that request produces.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Delete a scene. */
internal suspend fun Api.deleteScene(uuid: String): JSONObject = withContext(Dispatchers.IO) {
    request("/scenes/$uuid", method = "DELETE")
}
