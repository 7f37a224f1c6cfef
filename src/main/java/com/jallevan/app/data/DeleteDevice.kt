/*
 * Deletes a device by sending DELETE to its UUID's path on the IO dispatcher.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.deleteDevice(uuid: String): JSONObject = withContext(Dispatchers.IO) {
    Api.request("/devices/$uuid", "DELETE")
}
