package com.jallevan.app.data

/** Profile snapshot. `tariffPerKwhMinor` carries minor units to
 *  avoid float precision loss.
 */
data class Profile(
    val name: String,
    val phone: String,
    val email: String,
    val locale: String,
    val tariffPerKwhMinor: Int?,
    val tariffCurrency: String,
)
