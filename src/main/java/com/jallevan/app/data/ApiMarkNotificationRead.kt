/*
 * POSTs a read request for one notification id on the IO dispatcher. A failure comes back as a
 * failed Result instead of being thrown.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.markNotificationRead(id: Int): Result<JSONObject> = withContext(Dispatchers.IO) {
    runCatching {
        request("/notifications/$id/read", "POST")
    }
}
