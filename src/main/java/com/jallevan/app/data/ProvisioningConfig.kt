/*
 * Holds the gateway address, device setup endpoint and SSID prefix used for provisioning.
 */
package com.jallevan.app.data

data class ProvisioningConfig(
    val gatewayIpv4: String,
    val deviceSetupHost: String,
    val deviceSetupPort: Int,
    val ssidPrefix: String,
)
