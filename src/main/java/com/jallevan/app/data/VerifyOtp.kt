package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Verify the password-reset OTP sent to a phone number. */
suspend fun Api.verifyOtp(phone: String, code: String): JSONObject = withContext(Dispatchers.IO) {
    // purpose is fixed, so this only checks password-reset codes.
    Api.request("/auth/verify-otp", "POST",
        JSONObject().put("phone", phone).put("purpose", "reset_password").put("code", code), "")
}
