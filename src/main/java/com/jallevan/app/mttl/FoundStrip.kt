package com.jallevan.app.mttl

data class FoundStrip(
    val ssid: String,
    val rssi: Int,
    val frequencyMhz: Int,
    val attached: Boolean = false
) {
    /**
     * Recomputed from ssid by Mttl.suffix on every access, never cached.
     */
    val suffix get() = Mttl.suffix(ssid)
}
