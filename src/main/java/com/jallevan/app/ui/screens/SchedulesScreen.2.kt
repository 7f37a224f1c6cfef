package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Schedule
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KSkeletonCard
import kotlinx.coroutines.CoroutineScope

// Main column: loading skeleton, error state, schedule list or empty state.
@Composable
private fun SchedulesContent(
    scope: CoroutineScope,
    schedulesState: MutableState<List<Schedule>?>,
    errorState: MutableState<Boolean>,
    addState: MutableState<Boolean>,
    pendingState: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(horizontal = KSpace.page)) {
        when {
            // Loading means no list yet and no error, so a failed load shows the error, not the
            // skeleton.
            schedules(schedulesState) == null && !hasError(errorState) -> {
                // skeleton while loading
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) { repeat(3) { KSkeletonCard() } }
            }
            // Checked before the list, so an error wins even when an older list is still held.
            hasError(errorState) -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    KErrorState(
                        message = stringResource(R.string.network_error),
                        onRetry = { retry(scope, schedulesState, errorState) },
                    )
                }
            }
            // Reached only once loading is done without an error, so this catches an empty list.
            schedules(schedulesState).isNullOrEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    KEmptyState(
                        title = stringResource(R.string.schedule_empty),
                        body = stringResource(R.string.schedule_empty_body),
                        icon = KIcons.schedules,
                        cta = {
                            KPrimaryButton(
                                label = stringResource(R.string.schedule_add),
                                onClick = { setShowAdd(addState, true) },
                                icon = KIcons.add,
                            )
                        },
                    )
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Safe to force-unwrap: the branches above have already taken the null and
                    // empty cases, so this list is non-null and has at least one item.
                    val items = schedules(schedulesState)!!
                    // Keys come from uuid so rows keep their state when the list changes; Compose
                    // rejects duplicate keys, so every uuid in the list must be unique.
                    items(items.size, key = { index -> items[index].uuid }) { index ->
                        ScheduleItem(items, index, scope, schedulesState, errorState, pendingState)
                    }
                    item {
                        // Trailing gap so the last card does not end flush with the bottom edge.
                        Spacer(Modifier.height(KSpace.page))
                    }
                }
            }
        }
    }
}
