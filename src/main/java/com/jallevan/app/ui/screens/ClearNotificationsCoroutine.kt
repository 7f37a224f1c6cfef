package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.AppNotification
import kotlinx.coroutines.CoroutineScope

internal class ClearNotificationsCoroutine(
    private val items: MutableState<List<AppNotification>?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The list is emptied only after the server call returns; if it fails, items stay
        // unchanged.
        if (Api.clearNotifications().isFailure) return
        items.value = emptyList()
    }
}
