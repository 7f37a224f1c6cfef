/*
 * Fetches the active outage incidents and maps each JSON entry to an OutageIncident, turning
 * explicit JSON nulls into Kotlin nulls.
 */
package com.jallevan.app.data

import org.json.JSONArray

suspend fun activeOutages(): List<OutageIncident> {
    val j = Api.request("/outages/active")
    // A missing or non-array "data" field gives an empty list instead of an error.
    val a = j.optJSONArray("data") ?: JSONArray()
    return (0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        // Nullable fields check isNull first, so a missing or JSON-null value becomes Kotlin null
        // rather than a string.
        OutageIncident(
            uuid = o.optString("uuid"),
            deviceUuid = if (o.isNull("device_uuid")) null else o.optString("device_uuid"),
            deviceName = if (o.isNull("device_name")) null else o.optString("device_name"),
            locationName = if (o.isNull("location_name")) null else o.optString("location_name"),
            classification = o.optString("classification"),
            confidence = o.optString("confidence"),
            status = o.optString("status"),
            startedAt = o.optString("started_at"),
            endedAt = if (o.isNull("ended_at")) null else o.optString("ended_at"),
            durationSeconds = if (o.isNull("duration_seconds")) null else o.optInt("duration_seconds"),
        )
    }
}
