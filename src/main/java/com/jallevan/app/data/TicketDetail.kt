/*
 * Same fields as Ticket, plus a category and its list of TicketReply entries.
 */
package com.jallevan.app.data

data class TicketDetail(
    val uuid: String, val subject: String, val status: String, val category: String,
    val createdAt: String, val replies: List<TicketReply>,
)
