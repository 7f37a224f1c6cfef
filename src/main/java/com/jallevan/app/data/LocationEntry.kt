package com.jallevan.app.data

/** One managed location with its device counts. */
data class LocationEntry(
    val id: Int,
    val name: String,
    val kind: String,
    val deviceCount: Int,
    val devicesOnline: Int,
)
