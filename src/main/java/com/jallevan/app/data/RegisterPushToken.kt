/*
 * Sends a push token to the server on the IO dispatcher, tagged with platform android, and returns
 * the request's JSON result.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Push token registration (POST /me/push-tokens). */
internal suspend fun Api.registerPushToken(token: String): JSONObject = withContext(Dispatchers.IO) {
    request(
        "/me/push-tokens", "POST",
        JSONObject().put("token", token).put("platform", "android"),
    )
}
