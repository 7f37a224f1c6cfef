/*
 * Sets a new password with a reset code on the IO dispatcher and returns the request's JSON
 * result.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Apply a new password with a reset code (POST /auth/reset-password). */
internal suspend fun Api.resetPassword(
    phone: String,
    code: String,
    password: String,
): JSONObject = withContext(Dispatchers.IO) {
    // The same password also fills password_confirmation, so the two always match; token is passed
    // empty, as in register.
    request(
        "/auth/reset-password", "POST",
        JSONObject()
            .put("phone", phone)
            .put("code", code)
            .put("password", password)
            .put("password_confirmation", password),
        token = "",
    )
}
