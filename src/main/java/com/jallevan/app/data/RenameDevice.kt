/*
 * Renames a device by sending a PATCH with only the new name on the IO dispatcher, and returns the
 * request's JSON result.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Rename a device (PATCH /devices/{uuid} { name }). */
internal suspend fun Api.renameDevice(uuid: String, name: String): JSONObject = withContext(Dispatchers.IO) {
    request("/devices/$uuid", "PATCH", JSONObject().put("name", name))
}
