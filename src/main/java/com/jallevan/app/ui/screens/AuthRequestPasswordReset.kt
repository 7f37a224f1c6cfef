/*
 * Calls Api.forgotPassword for the trimmed phone, and only if it returns clears the notice and
 * switches the mode to Otp.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api

internal suspend fun authRequestPasswordReset(
    phone: MutableState<String>,
    notice: MutableState<String>,
    mode: MutableState<AuthMode>,
) {
    Api.forgotPassword(phone.value.trim()); notice.value = ""; mode.value = AuthMode.Otp
}
