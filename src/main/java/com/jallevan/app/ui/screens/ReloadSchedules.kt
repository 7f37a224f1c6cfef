/*
 * Hands the same list and error state straight to schedulesScreenReload and adds nothing else.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Schedule

/** (Re)loads the schedule list. */
internal suspend fun reloadSchedules(
    schedulesState: MutableState<List<Schedule>?>,
    errorState: MutableState<Boolean>
) {
    schedulesScreenReload(schedulesState, errorState)
}
