/*
 * Sends the caller's fields, unchanged, as a PATCH to /me on the IO dispatcher and returns the
 * request's JSONObject.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.updateMe(fields: JSONObject): JSONObject = withContext(Dispatchers.IO) {
    Api.request("/me", "PATCH", fields)
}
