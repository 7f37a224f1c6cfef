package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** All the user's devices. */
internal suspend fun Api.devices(): List<Device> = withContext(Dispatchers.IO) {
    val body = request("/devices")
    // A top-level "data" array wins, and if no array is found the result is empty.
    val items = body.optJSONArray("data")
        // Fall back to a "devices" array inside the data envelope.
        ?: (data(body).optJSONArray("devices"))
        ?: JSONArray()
    parseDevices(items)
}
