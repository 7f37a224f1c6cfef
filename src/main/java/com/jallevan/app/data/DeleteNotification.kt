/*
 * Deletes one notification by id on the IO dispatcher, and any exception comes back as a failed
 * Result.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.deleteNotification(id: Int): Result<JSONObject> = withContext(Dispatchers.IO) {
    runCatching { Api.request("/notifications/$id", "DELETE") }
}
