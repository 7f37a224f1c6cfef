package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.AppNotification
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSkeletonCard
import com.jallevan.app.ui.components.KTextButton
import com.jallevan.app.ui.components.KTopBar
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    // null means nothing has loaded yet, which keeps the skeleton apart from the empty list that
    // shows the empty state.
    val notifications = remember { mutableStateOf<List<AppNotification>?>(null) }
    val loadError = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun reload() {
        try {
            val result = Api.notifications()
            // Only the first element of the result is kept.
            notifications.value = result.first
            loadError.value = false
        } catch (_: Exception) {
            // Only show the error state when nothing has been loaded yet.
            loadError.value = notifications.value == null
        }
    }

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    Column(modifier = Modifier.fillMaxSize()) {
        KTopBar(
            title = stringResource(R.string.notifications_title),
            onBack = onBack,
            action = {
                val items = notifications.value
                if (!items.isNullOrEmpty()) {
                    // Shown only when at least one notification exists.
                    KTextButton(
                        stringResource(R.string.notifications_clear_all),
                        onClick = { scope.launch { clearAll(notifications) } },
                    )
                }
                if (items?.any { !it.read } == true) {
                    // Shown only when some notification is unread. A null list gives null, which
                    // is not true.
                    KTextButton(
                        stringResource(R.string.mark_all_read),
                        onClick = { scope.launch { markAllRead(notifications) } },
                    )
                }
            },
        )
        KPullToRefresh(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    refreshing.value = true
                    // reload catches its own exceptions, so the flag below is still reset after a
                    // failed fetch.
                    reload()
                    refreshing.value = false
                }
            },
            modifier = Modifier.weight(1f),
        ) {
        Column(modifier = Modifier.padding(horizontal = KSpace.page)) {
        // Branch order matters. An unloaded list is both null and isNullOrEmpty, so the skeleton
        // and error branches must come before the empty branch.
        when {
            notifications.value == null && !loadError.value -> {
                // Skeleton placeholders while the first fetch is in flight.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    repeat(3) { KSkeletonCard() }
                }
            }

            // loadError is set only while nothing has loaded, so a failed refresh keeps showing
            // the earlier list.
            loadError.value -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    KErrorState(
                        message = stringResource(R.string.network_error),
                        onRetry = { scope.launch { reload() } },
                    )
                }
            }

            notifications.value.isNullOrEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    KEmptyState(
                        title = stringResource(R.string.no_notifications),
                        detail = stringResource(R.string.no_notifications_body),
                        icon = KIcons.notificationsEmpty,
                    )
                }
            }

            else -> {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Earlier branches cover null and empty, so the value is non-null here.
                    val list = notifications.value!!
                    // Keys must be unique, and Compose throws on a duplicate id. Keying by id lets
                    // rows keep their state when items are removed.
                    items(list, key = { it.id }) { item ->
                        NotificationItem(item, scope, notifications)
                    }
                    // Leaves space after the last card.
                    item { Spacer(Modifier.height(16.dp)) }
                }
            }
        }
        }
        }
    }
}
