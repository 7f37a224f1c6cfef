package com.jallevan.app.data

/** Plan offer. Monthly and yearly amounts are integer minor units of [currency]. */
data class Plan(
    val id: Int,
    val slug: String,
    val name: String,
    val description: String,
    val monthlyMinor: Long,
    val yearlyMinor: Long,
    val currency: String,
    val devicesMax: Int,
    val isFree: Boolean,
)
