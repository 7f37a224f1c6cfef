package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.TicketDetail

/** Envoie la réponse (échec ignoré), vide le champ, recharge le ticket puis appelle onChanged. */
internal suspend fun sendTicketDetailReply(
    uuid: String,
    reply: MutableState<String>,
    busy: MutableState<Boolean>,
    ticket: MutableState<TicketDetail?>,
    onChanged: () -> Unit,
) {
    // A failed send is swallowed: the text is still cleared and the ticket reloaded as usual.
    runCatching { Api.replyTicket(uuid, reply.value.trim()) }
    reply.value = ""
    busy.value = false
    reloadTicketDetail(uuid, ticket)
    onChanged()
}
