/*
 * Scene timing as strings, with an enabled flag and optional next run.
 */
package com.jallevan.app.data

data class SceneScheduleInfo(
    val timeLocal: String,
    val recurrence: String,
    val enabled: Boolean,
    val nextRunAt: String?
)
