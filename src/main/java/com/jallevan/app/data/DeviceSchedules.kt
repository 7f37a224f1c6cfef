/*
 * Fetches the schedules for one device on the IO dispatcher and parses each element of the
 * response's data array with parseSchedule.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Schedules targeting one device. */
internal suspend fun Api.deviceSchedules(uuid: String): List<Schedule> = withContext(Dispatchers.IO) {
    // A missing data array yields an empty list.
    val items = request("/devices/$uuid/schedules").optJSONArray("data") ?: JSONArray()
    (0 until items.length()).map { parseSchedule(items.getJSONObject(it)) }
}
