package com.jallevan.app.data

/**
 * A non-shared device, or a shared one whose sharedOutlets is null, allows every outlet. macSuffix
 * is null when mac is null.
 */
data class Device(
    val uuid: String,
    val name: String,
    val model: String?,
    val room: String?,
    val online: Boolean,
    val firmware: String?,
    val outlets: List<OutletState>,
    val mac: String? = null,
    val wifiSsid: String? = null,
    val isShared: Boolean = false,
    val canManage: Boolean = true,
    val sharedOutlets: List<Int>? = null,
    val sharedExpiresAt: String? = null,
) {
    /** Last 7 characters of the MAC, uppercased. */
    val macSuffix: String? get() = mac?.takeLast(7)?.uppercase()

    /**
     * Whether a given outlet is usable through this card. A shared device with
     * an outlet list allows only the outlets in that list.
     */
    fun allowsOutlet(number: Int): Boolean =
        !isShared || sharedOutlets == null || number in sharedOutlets

}
