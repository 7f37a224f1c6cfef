/*
 * Renders one lazy-list entry as a ScheduleCard. The item at the given index is treated as a
 * Schedule. Its toggle and delete callbacks are remembered lambdas built over the shared
 * schedules, error and confirmDelete state.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jallevan.app.data.Schedule
import kotlinx.coroutines.CoroutineScope

class ScheduleItemContent(
    private val items: List<Any>,
    private val scope: CoroutineScope,
    private val schedules: MutableState<List<Schedule>?>,
    private val error: MutableState<Boolean>,
    private val confirmDelete: MutableState<Schedule?>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every entry reached here must be a Schedule, or the cast throws ClassCastException.
        val schedule = items[index] as Schedule
        // Keyed on scope and schedule, so the lambda is rebuilt only when either changes.
        val onToggle = remember<() -> Unit>(scope, schedule) {
            toggleScheduleAction(scope, schedule, schedules, error)
        }
        // Keyed on schedule alone, while confirmDelete is taken from this instance.
        val onConfirmDelete = remember<() -> Unit>(schedule) {
            confirmDeleteAction(schedule, confirmDelete)
        }
        ScheduleCard(
            schedule = schedule,
            onToggle = onToggle,
            onDelete = onConfirmDelete,
        )
    }
}
