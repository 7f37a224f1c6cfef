/*
 * Runs the shared reload of items and error as a suspend function value taking a scope, without
 * touching any refreshing flag.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.AppNotification
import kotlinx.coroutines.CoroutineScope

internal class ReloadNotificationsCoroutine(
    private val items: MutableState<List<AppNotification>?>,
    private val error: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reload(items, error)
    }
}
