/*
 * Loads every schedule on the IO dispatcher, parsing each entry with Api.parseSchedule.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun schedules(): List<Schedule> = withContext(Dispatchers.IO) {
    // A missing "data" array gives an empty list.
    val arr = Api.request("/schedules").optJSONArray("data") ?: JSONArray()
    (0 until arr.length()).map { Api.parseSchedule(arr.getJSONObject(it)) }
}
