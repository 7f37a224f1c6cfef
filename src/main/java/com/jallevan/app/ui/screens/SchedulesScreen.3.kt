package com.jallevan.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Schedule
import com.jallevan.app.ui.components.KCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Coroutine-launching actions used by the SchedulesScreen handlers.
private fun scheduleAction13(scope: CoroutineScope, state: MutableState<*>, state1: MutableState<*>) {
    // Returns once the coroutine is launched, without waiting for the work.
    scope.launch {
        scheduleAction13Work(state, state1)
    }
}

private fun scheduleAction15(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    state1: MutableState<*>,
    state2: MutableState<*>
) {
    // The flag is reset before launching, so it is false even if the work fails or is cancelled.
    setScheduleFlag(state, false)
    scope.launch {
        scheduleAction15Work(state1, state2)
    }
}

private fun scheduleAction16(
    scope: CoroutineScope,
    state: MutableState<Schedule?>,
    schedule: Schedule,
    state1: MutableState<*>,
    state2: MutableState<*>
) {
    // The selection is cleared synchronously, before the launched work starts, so it never waits
    // on that work's outcome.
    setSelectedSchedule(state, null)
    scope.launch {
        scheduleAction16Work(schedule, state1, state2)
    }
}

@Composable
private fun ScheduleCard(schedule: Schedule, onToggle: () -> Unit, onDelete: () -> Unit) {
    KCard {
        scheduleCardContent(schedule, onToggle, onDelete)
    }
}
