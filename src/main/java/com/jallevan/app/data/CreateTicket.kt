/*
 * Opens a support ticket by POSTing its category, subject and body to /support/tickets on the IO
 * dispatcher.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.createTicket(category: String, subject: String, body: String, deviceUuid: String?): JSONObject =
    withContext(Dispatchers.IO) {
        val obj = JSONObject().put("category", category).put("subject", subject).put("body", body)
        // The device link is optional; a null UUID omits the key.
        if (deviceUuid != null) obj.put("device_uuid", deviceUuid)
        Api.request("/support/tickets", "POST", obj)
    }
