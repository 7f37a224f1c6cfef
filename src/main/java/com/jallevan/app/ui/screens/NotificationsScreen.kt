/*
 * Shows the user's notifications in one of four views (loading placeholders, an error with retry,
 * an empty message, or a card list), chosen from two pieces of remembered state. The list state
 * stays null until a fetch succeeds, and reload either fills it or sets the error flag. The top
 * bar buttons, pull-to-refresh, the retry button and each card's tap and delete handlers all
 * launch coroutines on one shared scope and receive that same list state. NotificationItem draws a
 * single entry and passes its handlers the shared list.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.notifications
import com.jallevan.app.data.AppNotification
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.TimeFmt
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSkeletonCard
import com.jallevan.app.ui.components.KTextButton
import com.jallevan.app.ui.components.KTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    // Null means no successful fetch yet, which is kept apart from an empty list so the skeleton
    // view and the empty view can be told apart.
    val notifications = remember { mutableStateOf<List<AppNotification>?>(null) }
    val loadError = remember { mutableStateOf(false) }
    // Drives the pull-to-refresh indicator and is passed to the refresh coroutine along with the
    // list and error state.
    val refreshing = remember { mutableStateOf(false) }
    // Coroutines started from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the initial load runs once when the screen enters composition rather than
    // on every recomposition.
    LaunchedEffect(Unit, ReloadNotificationsCoroutine(notifications, loadError))

    Column(modifier = Modifier.fillMaxSize()) {
        KTopBar(
            title = stringResource(R.string.notifications_title),
            onBack = onBack,
            actions = {
                val items = notifications.value
                if (!items.isNullOrEmpty()) {
                    // Clear-all appears only when at least one notification is loaded, and a null
                    // list counts as none.
                    KTextButton(
                        stringResource(R.string.notifications_clear_all),
                        onClick = { scope.launch(block = ClearNotificationsCoroutine(notifications)) },
                    )
                }
                if (items?.any { !it.read } == true) {
                    // Comparing with true turns a null list into false, so mark-all-read shows
                    // only when a loaded notification is still unread.
                    KTextButton(
                        stringResource(R.string.mark_all_read),
                        onClick = { scope.launch(block = MarkAllReadCoroutine(notifications)) },
                    )
                }
            },
        )
        KPullToRefresh(
            refreshing = refreshing.value,
            onRefresh = {
                // reload catches its own exceptions, so the flag is still reset after a failed
                // fetch.
                scope.launch(block = RefreshNotificationsCoroutine(refreshing, notifications, loadError))
            },
            modifier = Modifier.weight(1f),
        ) {
        Column(modifier = Modifier.padding(horizontal = KSpace.page)) {
        // Branch order matters. A null list with no error gives skeletons, and a null list with
        // the error flag set gives the error view. Since a null list always lands in one of those
        // two branches, the third branch in practice only catches an empty list.
        when {
            notifications.value == null && !loadError.value -> {
                // Skeleton placeholders while the first fetch is in flight.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A fixed three placeholder cards, however many notifications later arrive.
                    repeat(3) { KSkeletonCard() }
                }
            }

            loadError.value -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    KErrorState(
                        message = stringResource(R.string.network_error),
                        onRetry = { scope.launch(block = ReloadNotificationsCoroutine(notifications, loadError)) },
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
                        body = stringResource(R.string.no_notifications_body),
                        icon = KIcons.NotificationsEmpty,
                    )
                }
            }

            else -> {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The branches above rule out a null list, so the non-null assertion holds
                    // here.
                    val list = notifications.value!!
                    // Ids as keys let the lazy list keep each card's state when items are removed
                    // or reordered, and Compose requires these keys to be unique within the list.
                    items(list, key = { it.id }) { item ->
                        NotificationItem(item, scope, notifications)
                    }
                    // One extra item after the cards, outside the keyed notification entries.
                    item(content = notificationsBottomSpacer)
                }
            }
        }
        }
        }
    }
}

internal suspend fun reload(items: MutableState<List<AppNotification>?>, error: MutableState<Boolean>) {
    // Every Exception is swallowed, including coroutine cancellation. For example, if a refresh
    // fails after five notifications were shown, those five stay on screen and the error view does
    // not appear.
    try {
        // The list comes from the first component of the result, and a success also clears any
        // earlier error.
        items.value = Api.notifications().first
        error.value = false
    } catch (_: Exception) {
        // Only show the error state when nothing has been loaded yet.
        error.value = items.value == null
    }
}

/**
 * One notification card: tapping it marks it read and opens its link; the icon deletes it.
 */
@Composable
internal fun LazyItemScope.NotificationItem(
    item: AppNotification,
    scope: CoroutineScope,
    items: MutableState<List<AppNotification>?>,
) {
    // The handler is read during composition and passed into the tap action, because a composition
    // local cannot be read inside a click callback.
    val uriHandler = LocalUriHandler.current
    KCard(onClick = OpenNotificationAction(scope, item, items, uriHandler)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column all remaining width, keeping the delete button at the
            // row's end.
            Column(Modifier.weight(1f)) {
                // Unread titles are semibold and read ones normal, which is the only visual sign
                // of read state on the card.
                Text(
                    item.title,
                    fontWeight = if (item.read) FontWeight.Normal else FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(item.body, color = KColor.Muted, style = MaterialTheme.typography.bodySmall)
                Text(TimeFmt.local(item.createdAt), color = KColor.Faint, style = MaterialTheme.typography.labelSmall)
            }
            // The delete action gets the same scope and shared list as the card tap, so both act
            // on the list the screen displays.
            IconButton(onClick = DeleteNotificationAction(scope, item, items), content = notificationDeleteIcon)
        }
    }
}
