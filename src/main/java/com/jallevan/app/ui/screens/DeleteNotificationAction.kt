package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.AppNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteNotificationAction(
    private val scope: CoroutineScope,
    private val notification: AppNotification,
    private val items: MutableState<List<AppNotification>?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The item is removed locally only after the delete call succeeds; a failed call leaves
            // it listed, and a null list stays null.
            if (Api.deleteNotification(notification.id).isFailure) return@launch
            items.value = items.value?.filter { it.id != notification.id }
        }
    }
}
