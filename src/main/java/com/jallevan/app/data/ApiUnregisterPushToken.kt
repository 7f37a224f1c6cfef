/*
 * Deletes the given push token on the server by sending it in a DELETE body, then returns the
 * reply object.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Remove this device's push token. */
suspend fun Api.unregisterPushToken(token: String): JSONObject = withContext(Dispatchers.IO) {
    Api.request("/me/push-tokens", "DELETE", JSONObject().put("token", token))
}
