package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Save the owner's notification on/off set: a map of preference key → enabled, sent in one call. */
suspend fun Api.updateNotificationPreferences(prefs: Map<String, Boolean>): JSONObject = withContext(Dispatchers.IO) {
    // One {key, enabled} entry per map entry. Map keys are unique, so no key repeats. An empty map
    // still makes the call, with an empty array.
    val arr = JSONArray()
    for ((key, enabled) in prefs) {
        arr.put(JSONObject().put("key", key).put("enabled", enabled))
    }
    Api.request("/me/notification-preferences", "PATCH",
        JSONObject().put("preferences", arr))
}
