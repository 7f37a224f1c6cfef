/*
 * Holds one outlet's state as an immutable value. Only number, name, on and powerW must be passed;
 * the other fields default to false or null.
 */
package com.jallevan.app.data

data class OutletState(
    val number: Int,
    val name: String,
    val on: Boolean,
    val powerW: Double?,
    val monitorLoad: Boolean    = false,
    val leftOnMinutes: Int?     = null,
    val autoOffMinutes: Int?    = null,
    val isCritical: Boolean     = false,
    val baselinePowerW: Double? = null,
    val onSince: String? = null
)
