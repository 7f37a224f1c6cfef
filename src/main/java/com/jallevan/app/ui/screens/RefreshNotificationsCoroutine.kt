/*
 * Wraps the shared reload of items and error with a refreshing flag that stays true while the
 * reload runs.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.AppNotification
import kotlinx.coroutines.CoroutineScope

internal class RefreshNotificationsCoroutine(
    private val refreshing: MutableState<Boolean>,
    private val items: MutableState<List<AppNotification>?>,
    private val error: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before reload starts and cleared only after it returns, so observers see the flag
        // for the whole call.
        refreshing.value = true
        reload(items, error)
        refreshing.value = false
    }
}
