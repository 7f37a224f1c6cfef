package com.jallevan.app.data

/**
 * UI-friendly subscription summary:
 *   status, planName, endsAt, daysRemaining, isUsable,
 *   devicesMax, devicesUsed, canSchedule, isFree
 */
data class Subscription(
    val status: String,
    val planName: String,
    val endsAt: String?,
    val daysRemaining: Int,
    val isUsable: Boolean,
    val devicesMax: Int,
    val devicesUsed: Int,
    val canSchedule: Boolean,
    val isFree: Boolean,
)
