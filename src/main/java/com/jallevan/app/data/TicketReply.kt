/*
 * One reply on a ticket: author type, body text and creation time, as strings.
 */
package com.jallevan.app.data

data class TicketReply(val authorType: String, val body: String, val createdAt: String)
