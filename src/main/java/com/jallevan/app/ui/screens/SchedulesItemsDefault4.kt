package com.jallevan.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jallevan.app.data.Schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SchedulesItemsDefault4(
    private val items: List<Any>,
    private val scope: CoroutineScope,
    private val schedules: MutableState<List<Schedule>>,
    private val error: MutableState<Boolean>,
    private val confirmDelete: MutableState<Schedule?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws ClassCastException if items holds anything other than Schedule.
        val schedule = items[index] as Schedule
        // Keyed on scope and schedule, so the lambda is rebuilt only when either changes; it
        // deletes without asking.
        val onDelete = remember<() -> Unit>(scope, schedule) {
            { scope.launch { deleteScheduleAndReload(schedule, schedules, error) } }
        }
        // Only records which schedule awaits confirmation; nothing is deleted here.
        val onConfirmDelete = remember<() -> Unit>(schedule) {
            { confirmDelete.value = schedule }
        }
        ScheduleCard(
            schedule = schedule,
            onDelete = onDelete,
            onConfirmDelete = onConfirmDelete,
        )
    }
}
