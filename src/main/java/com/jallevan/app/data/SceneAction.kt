/*
 * Immutable record of one device action, with outlet number and name both nullable.
 */
package com.jallevan.app.data

data class SceneAction(
    val deviceUuid: String,
    val deviceName: String,
    val outletNumber: Int?,
    val outletName: String?,
    val action: String
)
