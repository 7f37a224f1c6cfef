package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Net
import com.jallevan.app.data.Schedule
import com.jallevan.app.ui.KColors
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KTypo
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KDivider
import com.jallevan.app.ui.components.KIcon
import com.jallevan.app.ui.components.KIconButton
import com.jallevan.app.ui.components.KInlineError
import com.jallevan.app.ui.components.KLoadingList
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSwipeToDelete
import com.jallevan.app.ui.components.KTopBar
import com.jallevan.app.ui.components.kTapFeedback
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Schedules list with pull to refresh, a create sheet and a dialog for a tapped rule.
@Composable
fun SchedulesScreen(presetDevice: String? = null, onDone: (() -> Unit)? = null) {
    // null means not loaded yet. A list, even an empty one, means a load has finished.
    val schedules = remember { mutableStateOf<List<Schedule>?>(null) }
    val error = remember { mutableStateOf(false) }
    // When a device is preset, the create sheet opens on first composition.
    var showSheet by remember { mutableStateOf(presetDevice != null) }
    val editTarget = remember { mutableStateOf<Schedule?>(null) }
    val scope = rememberCoroutineScope()

    // A failure leaves an empty list rather than null, so the loading placeholder is replaced by
    // the error view. runCatching catches every exception, so callers can always run code after
    // this returns.
    suspend fun reload() {
        error.value = false
        runCatching {
            val list = Net.api.getSchedules()
            schedules.value = list
        }.onFailure { error.value = true; schedules.value = emptyList() }
    }

    // The Unit key runs the first load once, not on every recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxSize()) {
        KTopBar(
            title = stringResource(R.string.schedules_title),
            onBack = onDone,
            actions = {
                KIconButton(KIcons.Add, { showSheet = true })
            },
        )

        var refreshing by remember { mutableStateOf(false) }
        KPullToRefresh(
            refreshing = refreshing,
            onRefresh = {
                refreshing = true
                scope.launch { reload(); refreshing = false }
            },
            modifier = Modifier.weight(1f),
        ) {
            val list = schedules.value
            // Order matters: null means the first load is still running. A failed load also leaves
            // an empty list, so the error check must come before isEmpty or the empty state would
            // show instead.
            when {
                list == null -> KLoadingList()
                error.value -> KInlineError(stringResource(R.string.err_schedules)) { scope.launch { reload() } }
                list.isEmpty() -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Spacer(Modifier.height(40.dp))
                    KIcon(KIcons.ScheduleClock, size = 40.dp, tint = KColors.red)
                    Text(stringResource(R.string.empty_schedules_title), style = KTypo.headline)
                    Text(
                        stringResource(R.string.empty_schedules_subtitle),
                        style = KTypo.subheadline, color = KColors.text2,
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                    Button(onClick = { showSheet = true }, colors = ButtonDefaults.buttonColors(containerColor = KColors.red)) {
                        Text(stringResource(R.string.schedules_add))
                    }
                }
                else -> KCard(padding = PaddingValues(0.dp)) {
                    list.forEachIndexed { index, rule ->
                        KSwipeToDelete(
                            confirmTitle = stringResource(R.string.schedule_delete_confirm),
                            onDelete = {
                                val snapshot = list
                                schedules.value = schedules.value?.filterNot { it.id == rule.id }
                                scope.launch {
                                    runCatching { Net.api.deleteSchedule(rule.id) }
                                        .onFailure { schedules.value = snapshot }
                                }
                            },
                        ) {
                            Column {
                                ScheduleRow(rule, Modifier.kTapFeedback { editTarget.value = rule })
                                // Dividers go only between rows, never after the last one.
                                if (index < list.size - 1) KDivider(inset = 16.dp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showSheet) {
        CreateScheduleSheet(presetDevice, onDismiss = { showSheet = false }) {
            showSheet = false
            // The list is reloaded once right away and again 2,000 ms later. The second pass picks
            // up changes that reach the list within those 2 seconds.
            scope.launch { reload(); delay(2_000); reload() }
        }
    }
    editTarget.value?.let { rule ->
        AlertDialog(
            onDismissRequest = { editTarget.value = null },
            title = {
                Text(stringResource(R.string.schedules_title))
            },
            text = {
                Text(rule.name.ifBlank { stringResource(R.string.schedule_title_fallback) })
            },
            confirmButton = {
                TextButton(onClick = {
                    editTarget.value = null
                    scope.launch {
                        // A failed delete is ignored here, but reload always runs next, so the
                        // list shows whatever the server still holds.
                        runCatching { Net.api.deleteSchedule(rule.id) }
                        reload()
                    }
                }) { Text(stringResource(R.string.schedule_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { editTarget.value = null }) { Text(stringResource(R.string.schedule_cancel)) }
            },
        )
    }
}
