package com.jallevan.app.data

/** One notification entry. */
data class AppNotification(
    val id: Int,
    val type: String,
    val title: String,
    val body: String,
    val read: Boolean,
    val createdAt: String,
    // optional link attached to the notification
    val link: String? = null,
)
