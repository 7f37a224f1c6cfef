/*
 * Submits the phone, OTP and new password, then returns the mode to Login and clears the notice.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api

internal suspend fun authResetPassword(
    phone: MutableState<String>,
    otp: MutableState<String>,
    password: MutableState<String>,
    mode: MutableState<AuthMode>,
    notice: MutableState<String>,
) {
    // If Api.resetPassword throws, mode and notice keep their values.
    Api.resetPassword(phone.value.trim(), otp.value, password.value); mode.value = AuthMode.Login; notice.value = ""
}
