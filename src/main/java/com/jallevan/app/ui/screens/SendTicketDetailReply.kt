package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.TicketDetail

/** Sends the reply, clears the field if it went out, reloads the ticket, then calls onChanged. */
internal suspend fun sendTicketDetailReply(
    uuid: String,
    reply: MutableState<String>,
    busy: MutableState<Boolean>,
    ticket: MutableState<TicketDetail?>,
    onChanged: () -> Unit,
) {
    // A failed send keeps the typed text for another try; the ticket is reloaded as usual.
    if (runCatching { Api.replyTicket(uuid, reply.value.trim()) }.isSuccess) reply.value = ""
    busy.value = false
    reloadTicketDetail(uuid, ticket)
    onChanged()
}
