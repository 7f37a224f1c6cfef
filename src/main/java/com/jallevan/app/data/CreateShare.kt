/*
 * Shares a device with a phone number by POSTing to that device's shares endpoint on the IO
 * dispatcher. The response is unwrapped with Api.data and then turned into a DeviceShare by
 * Api.parseShare.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun Api.createShare(
    phone: String,
    outletNumbers: List<Int>?,
    durationHours: Int?,
    deviceUuid: String,
): DeviceShare = withContext(Dispatchers.IO) {
    // The permission is fixed at "control"; callers cannot choose another.
    val body = JSONObject().put("phone", phone).put("permission", "control")
    if (outletNumbers != null) {
        val arr = JSONArray()
        outletNumbers.forEach { arr.put(it) }
        body.put("outlet_numbers", arr)
    }
    // A null outlet list or duration is simply left out of the request.
    if (durationHours != null) body.put("duration_hours", durationHours)
    Api.parseShare(Api.data(Api.request("/devices/$deviceUuid/shares", "POST", body)))
}
