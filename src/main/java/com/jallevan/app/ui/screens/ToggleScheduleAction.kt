/*
 * Builds a callback that launches the toggle-and-reload work in the given scope. Each time it is
 * invoked, it starts a new coroutine.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun toggleScheduleAction(
    scope: CoroutineScope,
    schedule: Schedule,
    schedulesState: MutableState<List<Schedule>?>,
    errorState: MutableState<Boolean>
): () -> Unit = { scope.launch { toggleScheduleAndReload(schedule, schedulesState, errorState) } }
