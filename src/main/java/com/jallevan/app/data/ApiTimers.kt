/*
 * Fetches one device's outlet timers and returns the active list first and the history list
 * second, both parsed by the same local helper.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Outlet timers — active + recent history for one device. */
suspend fun Api.timers(deviceUuid: String): Pair<List<OutletTimer>, List<OutletTimer>> = withContext(Dispatchers.IO) {
    val data = Api.data(Api.request("/devices/$deviceUuid/timers"))
    // A missing array gives an empty list; outlet number, name and failure reason stay null when
    // the server sends null or omits them.
    fun parse(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { i ->
        val t = a.getJSONObject(i)
        OutletTimer(
            t.optString("uuid"), t.optString("action"), t.optString("status"),
            t.optString("executes_at"), t.optInt("remaining_seconds"),
            if (t.isNull("outlet_number")) null else t.optInt("outlet_number"),
            if (t.isNull("outlet_name")) null else t.optString("outlet_name"),
            if (t.isNull("failure_reason")) null else t.optString("failure_reason"),
        )
    }
    parse(data.optJSONArray("active")) to parse(data.optJSONArray("history"))
}
