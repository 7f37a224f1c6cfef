/*
 * Loads locations on the IO dispatcher and maps each object in the response's data array to a
 * LocationEntry.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun Api.locations(): List<LocationEntry> = withContext(Dispatchers.IO) {
    // A response with no data array yields an empty list instead of an error.
    val arr = request("/locations").optJSONArray("data") ?: JSONArray()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        LocationEntry(o.optInt("id"), o.optString("name"), o.optString("kind"),
            o.optInt("device_count"), o.optInt("devices_online"))
    }
}
