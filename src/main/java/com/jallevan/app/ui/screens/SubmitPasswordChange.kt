/*
 * Sends the current and new passwords to the API and reports the outcome through the given states.
 * Success sets done, and a failure writes a message into error.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Api
import com.jallevan.app.data.ApiException

internal suspend fun submitPasswordChange(
    current: MutableState<String>,
    next: MutableState<String>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        Api.changePassword(current.value, next.value)
        done.value = true
    } catch (e: ApiException) {
        // API failures surface their own message, while any other exception gets a fixed fallback
        // text.
        error.value = e.message
    } catch (e: Exception) {
        error.value = "error"
    }
    // Reached after success and after either caught failure.
    busy.value = false
}
