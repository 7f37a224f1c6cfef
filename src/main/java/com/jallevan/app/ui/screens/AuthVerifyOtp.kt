/*
 * Checks the OTP for the trimmed phone and switches the mode to Reset only if Api.verifyOtp
 * returns.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api

internal suspend fun authVerifyOtp(
    phone: MutableState<String>,
    otp: MutableState<String>,
    mode: MutableState<AuthMode>,
) {
    Api.verifyOtp(phone.value.trim(), otp.value); mode.value = AuthMode.Reset
}
