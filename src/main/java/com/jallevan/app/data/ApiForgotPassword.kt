/*
 * POSTs the phone number as JSON to the forgot-password endpoint on the IO dispatcher, passing an
 * empty token argument.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.forgotPassword(phone: String): JSONObject = withContext(Dispatchers.IO) {
    request("/auth/forgot-password", "POST", JSONObject().put("phone", phone), token = "")
}
