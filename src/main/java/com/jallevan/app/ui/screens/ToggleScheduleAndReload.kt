package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Schedule

/** Toggles the schedule, ignoring failures, then reloads the list. */
internal suspend fun toggleScheduleAndReload(
    schedule: Schedule,
    schedulesState: MutableState<List<Schedule>?>,
    errorState: MutableState<Boolean>
) {
    // A failed toggle is discarded, and the list reloads either way.
    runCatching { Api.toggleSchedule(schedule.uuid) }
    schedulesScreenReload(schedulesState, errorState)
}
