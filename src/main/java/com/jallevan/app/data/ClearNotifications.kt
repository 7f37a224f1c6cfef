/*
 * Sends DELETE to /notifications on the IO dispatcher, and any thrown exception comes back as a
 * failed Result.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.clearNotifications(): Result<JSONObject> = withContext(Dispatchers.IO) {
    runCatching { Api.request("/notifications", "DELETE") }
}
