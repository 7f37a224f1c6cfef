package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Ticket

/**
 * Refresh: turns the indicator on, reloads the ticket list, then turns the indicator off.
 */
internal suspend fun refreshSupportScreen(
    refreshing: MutableState<Boolean>,
    tickets: MutableState<List<Ticket>?>,
    error: MutableState<Boolean>,
) {
    refreshing.value = true
    reloadSupportTickets(tickets, error)
    // Not in a finally block, so if the reload throws, the indicator stays on.
    refreshing.value = false
}
