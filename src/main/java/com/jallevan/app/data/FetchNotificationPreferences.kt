/*
 * Fetches notification preferences and turns the returned array into a map from key to enabled
 * flag.
 */
package com.jallevan.app.data

import org.json.JSONArray

/** Notification preferences (key -> enabled). A missing `enabled` defaults to true. */
internal suspend fun fetchNotificationPreferences(): Map<String, Boolean> {
    val resp = Api.request("/me/notification-preferences")
    // Reads the top-level data array first, then data.preferences; with neither, the map is empty.
    val arr = resp.optJSONArray("data") ?: Api.data(resp).optJSONArray("preferences") ?: JSONArray()
    val map = mutableMapOf<String, Boolean>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // A repeated key keeps its last entry.
        map[o.optString("key")] = o.optBoolean("enabled", true)
    }
    return map
}
