package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Schedule

/** Shows the refreshing state while the schedule list reloads. */
internal suspend fun refreshSchedules(
    refreshingState: MutableState<Boolean>,
    schedulesState: MutableState<List<Schedule>?>,
    errorState: MutableState<Boolean>
) {
    // Set before reloading so the indicator covers the whole load.
    refreshingState.value = true
    schedulesScreenReload(schedulesState, errorState)
    refreshingState.value = false
}
