package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Schedule

/**
 * Suspends, so callers launch it in a coroutine instead of calling it from composition.
 */
internal suspend fun deleteScheduleAndReload(
    schedule: Schedule,
    schedules: MutableState<List<Schedule>?>,
    error: MutableState<Boolean>,
) {
    // A failed delete is ignored; the list is reloaded either way.
    runCatching { Api.deleteSchedule(schedule.uuid) }
    reloadSchedules(schedules, error)
}
