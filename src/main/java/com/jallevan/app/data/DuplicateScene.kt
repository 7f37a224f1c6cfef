/*
 * POSTs to one scene's duplicate path from the IO dispatcher and returns the JSONObject that
 * request produces.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Duplicate a scene. */
internal suspend fun Api.duplicateScene(uuid: String): JSONObject = withContext(Dispatchers.IO) {
    request("/scenes/$uuid/duplicate", method = "POST")
}
