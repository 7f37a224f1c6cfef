package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Device full state, parsed as a single device. */
internal suspend fun Api.deviceState(uuid: String): Device = withContext(Dispatchers.IO) {
    // Wrapped in a one-element array so parseDevices can be reused for a single object.
    val one = JSONArray().put(data(request("/devices/$uuid/state")))
    parseDevices(one).first()
}
