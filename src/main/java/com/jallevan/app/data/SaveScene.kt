package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Create (POST) or update (PATCH) a scene with an ordered actions list. */
suspend fun saveScene(name: String, icon: String, actions: JSONArray, uuid: String?): JSONObject =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("name", name).put("icon", icon).put("actions", actions)
        // A null uuid creates a new scene with POST; otherwise the existing scene is patched with
        // the same body.
        if (uuid == null) {
            Api.request("/scenes", method = "POST", body = body)
        } else {
            Api.request("/scenes/$uuid", method = "PATCH", body = body)
        }
    }
