/*
 * Marks all notifications read on the server and, only once that call succeeds, copies each held
 * item with read set to true.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.AppNotification
import kotlinx.coroutines.CoroutineScope

internal class MarkAllReadCoroutine(
    private val items: MutableState<List<AppNotification>?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed call leaves the items as they were.
        if (Api.markAllNotificationsRead().isFailure) return
        // A null list stays null, and each item is replaced by a copy rather than changed in
        // place.
        items.value = items.value?.map { it.copy(read = true) }
    }
}
