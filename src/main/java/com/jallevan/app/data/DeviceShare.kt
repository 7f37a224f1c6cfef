package com.jallevan.app.data

/**
 * One device share. The device and user fields are optional and stay
 * null/empty when not provided.
 */
data class DeviceShare(
    val id: Int,
    val status: String,
    val permission: String,
    val outletNumbers: List<Int>?,
    val durationHours: Int?,
    val expiresAt: String?,
    val deviceUuid: String? = null,
    val deviceName: String? = null,
    val deviceStatus: String? = null,
    val deviceOutlets: List<Pair<Int, String>> = emptyList(),
    val userName: String? = null,
    val userPhone: String? = null,
    val inviterName: String? = null,
)
