/*
 * Holds one outage incident as an immutable value. Device, location, end time and duration are
 * nullable, and timestamps are kept as strings.
 */
package com.jallevan.app.data

data class OutageIncident(
    val uuid: String,
    val deviceUuid: String?,
    val deviceName: String?,
    val locationName: String?,
    val classification: String,
    val confidence: String,
    val status: String,
    val startedAt: String,
    val endedAt: String?,
    val durationSeconds: Int?
)
