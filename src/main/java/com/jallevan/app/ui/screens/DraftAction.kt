/*
 * Pairs an action string with a device and, optionally, one outlet.
 */
package com.jallevan.app.ui.screens

data class DraftAction(
    val deviceUuid: String,
    val deviceName: String,
    val outletNumber: Int?,
    val outletName: String?,
    val action: String,
)
