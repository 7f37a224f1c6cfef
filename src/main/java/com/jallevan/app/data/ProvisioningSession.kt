package com.jallevan.app.data

/** Provisioning session state; the optional fields may be absent. */
data class ProvisioningSession(
    val uuid: String,
    val state: String,
    val failureCode: String?,
    val deviceUuid: String?,
    val macSuffix: String? = null,
) {
    companion object
}
