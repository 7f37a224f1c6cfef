/*
 * Reads the sheet's state holders, sends one create-schedule request, and reports the result
 * through onCreated or errorState. busyState is set back to false after either success or a caught
 * failure.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.ApiException
import com.jallevan.app.data.Device

/** Builds the schedule request from the sheet state, then calls the API. */
internal suspend fun createScheduleSubmit(
    onCreated: () -> Unit,
    networkError: String,
    deviceState: MutableState<Device?>,
    nameState: MutableState<String>,
    actionState: MutableState<String>,
    allOutletsState: MutableState<Boolean>,
    chosenOutletsState: MutableState<Set<Int>>,
    timeState: MutableState<String>,
    recurrenceState: MutableState<String>,
    daysState: MutableState<Set<Int>>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        // If no device is chosen, !! throws. That exception is caught below and shown as
        // networkError.
        val deviceUuid = deviceState.value!!.uuid
        // A blank or whitespace-only name falls back to a fixed default label.
        val label = nameState.value.ifBlank { "جدول" }
        val action = actionState.value
        // null outlets means all outlets; otherwise the selected ids.
        val outletsBody: List<Int>? =
            if (allOutletsState.value) null
            else chosenOutletsState.value.toList()
        val time = timeState.value
        val recur = recurrenceState.value
        // Days are only sent for custom recurrence; null otherwise.
        val days: List<Int>? =
            if (recurrenceState.value == "custom")
                daysState.value.toList()
            else null
        Api.createSchedule(deviceUuid, label, action, outletsBody, time, recur, days)
        // Runs only if the request returns without throwing. An exception thrown by onCreated is
        // also caught and becomes an error message.
        onCreated()
    } catch (e: Exception) {
        // Only an ApiException's message is shown. Any other failure, or an ApiException with a
        // null message, yields networkError.
        errorState.value = (e as? ApiException)?.message ?: networkError
    }
    busyState.value = false
}
