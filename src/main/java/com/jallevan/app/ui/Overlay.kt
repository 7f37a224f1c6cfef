/*
 * Defines a closed set of overlay kinds, some carrying a string id. Because the class is sealed, a
 * when over Overlay can cover every case without an else branch.
 */
package com.jallevan.app.ui

sealed class Overlay {
    data object Scenes : Overlay()
    /**
     * Data class variants compare by their string field, so two Device values with the same uuid
     * are equal.
     */
    data class Device(val uuid: String) : Overlay()
    data class DeviceEnergy(val uuid: String) : Overlay()
    data class ChangeWifi(val uuid: String) : Overlay()
    data class AddSchedule(val deviceUuid: String) : Overlay()
    data class ShareDevice(val uuid: String) : Overlay()
    data object Energy : Overlay()
    data object Shares : Overlay()
    data object Notifications : Overlay()
    data object Support : Overlay()
    data object Subscription : Overlay()
    data object AddStrip : Overlay()
    data object Outages : Overlay()
}
