/*
 * Passes both state holders straight to schedulesScreenReload, so it has the same effect as
 * reloadSchedules.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Schedule

internal suspend fun reloadSchedulesAfterCreate(
    schedulesState: MutableState<List<Schedule>?>,
    errorState: MutableState<Boolean>
) {
    schedulesScreenReload(schedulesState, errorState)
}
