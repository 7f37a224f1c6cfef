package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.Schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getSchedules(state: MutableState<List<Schedule>?>): List<Schedule>? = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelected(state: MutableState<Schedule?>): Schedule? = state.value

/**
 * Fetches schedules from the Api and clears the loading flag on success. A failed call keeps any
 * rows already loaded.
 */
private suspend fun reload(
    schedules: MutableState<List<Schedule>?>,
    loading: MutableState<Boolean>
) {
    try {
        val rows = Api.schedules()
        setSchedules(schedules, rows)
        // The flag is cleared after the rows are stored, so it never drops before the list is
        // updated.
        setLoading(loading, false)
    } catch (e: Exception) {
        // On failure the flag stays set only while nothing has been loaded yet.
        setLoading(loading, getSchedules(schedules) == null)
    }
}

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun launchReload(
    scope: kotlinx.coroutines.CoroutineScope,
    schedules: MutableState<List<Schedule>?>,
    loading: MutableState<Boolean>,
    selected: MutableState<Schedule?>
) {
    // Every call starts its own coroutine, so overlapping reloads can each write the state.
    scope.launch {
        reload(schedules, loading)
    }
}
