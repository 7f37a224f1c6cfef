/*
 * Holds one scheduled outlet action as an immutable value. The outlet fields and failure reason
 * are nullable.
 */
package com.jallevan.app.data

data class OutletTimer(
    val uuid: String,
    val action: String,
    val status: String,
    val executesAt: String,
    val remainingSeconds: Int,
    val outletNumber: Int?,
    val outletName: String?,
    val failureReason: String?
)
