/*
 * Issues a DELETE on one schedule's path, keyed by UUID, from the IO dispatcher, returning the
 * JSONObject that request produces.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Delete a schedule. */
internal suspend fun Api.deleteSchedule(uuid: String): JSONObject = withContext(Dispatchers.IO) {
    request("/schedules/$uuid", method = "DELETE")
}
