/*
 * Fetches one device's event timeline on the IO dispatcher and maps each element of the response's
 * data array into a DeviceEvent.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Device events timeline. */
internal suspend fun Api.deviceEvents(uuid: String): List<DeviceEvent> = withContext(Dispatchers.IO) {
    // A missing or non-array data field gives an empty list rather than an error.
    val items = request("/devices/$uuid/events").optJSONArray("data") ?: JSONArray()
    (0 until items.length()).map {
        val o = items.getJSONObject(it)
        // Missing type or created_at become empty strings, and a missing data object becomes null.
        DeviceEvent(
            type = o.optString("type"),
            createdAt = o.optString("created_at"),
            data = o.optJSONObject("data"),
        )
    }
}
