/*
 * POSTs the read-all request on the IO dispatcher and returns the response, or any thrown error,
 * as a Result.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.markAllNotificationsRead(): Result<JSONObject> = withContext(Dispatchers.IO) {
    runCatching {
        request("/notifications/read-all", "POST")
    }
}
