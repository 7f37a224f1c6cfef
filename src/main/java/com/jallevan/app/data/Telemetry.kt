/*
 * Holds a telemetry snapshot: nullable latest readings, a required totalKwh and currency, and a
 * list of points.
 */
package com.jallevan.app.data

data class Telemetry(
    val voltageV: Double?,
    val rssi: Int?,
    val totalKwh: Double,
    val estimatedCostMinor: Long?,
    val currency: String,
    val currentPowerW: Double?,
    val currentA: Double?,
    val points: List<TelemetryPoint>,
)
