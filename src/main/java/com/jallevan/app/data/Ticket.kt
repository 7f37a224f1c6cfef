/*
 * Immutable value holding a ticket's uuid, subject, status and createdAt, all plain strings.
 */
package com.jallevan.app.data

data class Ticket(val uuid: String, val subject: String, val status: String, val createdAt: String)
