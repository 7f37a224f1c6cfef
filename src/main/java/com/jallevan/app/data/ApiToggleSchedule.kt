/*
 * Posts to a schedule's toggle endpoint and returns the reply object unchanged to the caller.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Toggle a schedule active/inactive. */
suspend fun Api.toggleSchedule(uuid: String): JSONObject = withContext(Dispatchers.IO) {
    Api.request("/schedules/$uuid/toggle", "POST")
}
