package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Ticket

/** Reloads the ticket list. */
internal suspend fun loadSupportTickets(
    tickets: MutableState<List<Ticket>?>,
    error: MutableState<Boolean>,
) = reloadSupportTickets(tickets, error)
