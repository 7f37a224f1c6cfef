/*
 * Named, device-bound schedule pairing action and target with local time, recurrence, enabled flag
 * and optional next run.
 */
package com.jallevan.app.data

data class Schedule(
    val uuid: String,
    val name: String,
    val deviceUuid: String,
    val deviceName: String,
    val action: String,
    val target: String,
    val timeLocal: String,
    val recurrence: String,
    val enabled: Boolean,
    val nextRunAt: String?
)
