/*
 * Builds a schedule body and POSTs it to /schedules on the IO dispatcher, returning the response
 * JSON unchanged.
 */
package com.jallevan.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun Api.createSchedule(
    deviceUuid: String, name: String, action: String, timeLocal: String,
    recurrence: String, outlets: List<Int>?, days: List<Int>?,
): JSONObject = withContext(Dispatchers.IO) {
    // The timezone is always sent as Africa/Cairo. The start_date is today in the device's default
    // time zone, formatted yyyy-MM-dd.
    val body = JSONObject()
        .put("device_uuid", deviceUuid).put("name", name).put("action", action)
        .put("time_local", timeLocal).put("timezone", "Africa/Cairo").put("recurrence", recurrence)
        .put("start_date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    // A null outlet list sends target "all". Any non-null list, even an empty one, sends target
    // "outlets" with those ids.
    if (outlets != null) {
        body.put("target", "outlets")
        val arr = JSONArray(); outlets.forEach { arr.put(it) }; body.put("outlet_ids", arr)
    } else body.put("target", "all")
    // When days is null, the key is omitted entirely rather than sent empty.
    if (days != null) {
        val arr = JSONArray(); days.forEach { arr.put(it) }; body.put("days", arr)
    }
    Api.request("/schedules", "POST", body)
}
