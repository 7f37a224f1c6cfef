/*
 * Submits a new support ticket from form state, sending the raw category, the trimmed subject and
 * body, and the device uuid or null. Success runs onSent, and busy is cleared on either outcome.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.ApiException
import com.jallevan.app.data.Device

/** Creates the ticket, then calls onSent; on failure, shows an ApiException's message. */
internal suspend fun sendNewTicket(
    onSent: () -> Unit,
    category: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    device: MutableState<Device?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        Api.createTicket(
            category.value,
            subject.value.trim(),
            body.value.trim(),
            device.value?.uuid,
        )
        onSent()
    } catch (e: Exception) {
        // Any exception that is not an ApiException sets error to null instead of showing text.
        error.value = (e as? ApiException)?.message
    }
    busy.value = false
}
