/*
 * Fetches outage incidents for the given number of days on the IO dispatcher, returning the mapped
 * list with the raw stats object.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ── Outage incidents + stats (GET /outages) ──────────────────────────────────
internal suspend fun Api.outageIncidents(days: Int): Pair<List<OutageIncident>, JSONObject?> = withContext(Dispatchers.IO) {
    val data = Api.data(Api.request("/outages?days=$days"))
    val arr = data.optJSONArray("incidents") ?: JSONArray()
    val list = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Nullable fields check isNull first, so both JSON null and missing keys become Kotlin
        // null rather than the "null" string or 0 that optString or optInt would return.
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
    // stats is null when absent or not an object.
    list to data.optJSONObject("stats")
}
