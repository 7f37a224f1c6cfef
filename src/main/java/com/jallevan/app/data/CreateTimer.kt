/*
 * Starts a device timer by POSTing the action and minutes to that device's timers endpoint on the
 * IO dispatcher.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.createTimer(
    action: String,
    minutes: Int,
    outlet: Int?,
    deviceUuid: String,
): JSONObject = withContext(Dispatchers.IO) {
    val obj = JSONObject().put("action", action).put("minutes", minutes)
    // When outlet is null, no outlet_number is sent.
    if (outlet != null) obj.put("outlet_number", outlet)
    Api.request("/devices/$deviceUuid/timers", "POST", obj)
}
