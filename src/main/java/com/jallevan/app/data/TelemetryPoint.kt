/*
 * Holds one entry of Telemetry.points; at is required, and every reading may be null.
 */
package com.jallevan.app.data

data class TelemetryPoint(
    val at: String,
    val powerW: Double?,
    val energyKwh: Double?,
    val voltageV: Double?,
    val currentA: Double?,
)
