package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.jallevan.app.data.Api
import com.jallevan.app.data.AppNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Marks the notification as read and opens its link, if it has one.
 */
internal class OpenNotificationAction(
    private val scope: CoroutineScope,
    private val notification: AppNotification,
    private val items: MutableState<List<AppNotification>?>,
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failed read call leaves the item as it was.
            if (Api.markNotificationRead(notification.id).isFailure) return@launch
            // Only the matching item is marked read, others keep their state, and a null list
            // stays null.
            items.value = items.value?.map { item ->
                if (item.id == notification.id) item.copy(read = true) else item
            }
        }
        // The link opens at once, without waiting for the read call launched above; failures from
        // openUri are caught and dropped.
        notification.link?.let { runCatching { uriHandler.openUri(it) } }
    }
}
