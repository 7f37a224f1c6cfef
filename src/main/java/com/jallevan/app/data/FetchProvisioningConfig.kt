/*
 * Fetches the provisioning settings on the IO dispatcher and turns them into a ProvisioningConfig,
 * with a default for every field except the gateway address.
 */
package com.jallevan.app.data

import com.jallevan.app.mttl.Mttl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Provisioning config — GET /iot/provisioning-config. */
internal suspend fun Api.provisioningConfig(): ProvisioningConfig = withContext(Dispatchers.IO) {
    val o = data(request("/iot/provisioning-config"))
    // gateway_ipv4 is read with getString, so a response without it throws rather than falling
    // back.
    ProvisioningConfig(
        gatewayIpv4 = o.getString("gateway_ipv4"),
        deviceSetupHost = o.optString("device_setup_host", "192.168.1.1"),
        deviceSetupPort = o.optInt("device_setup_port", 30300),
        ssidPrefix = o.optString("device_ssid_prefix", Mttl.SSID_PREFIX),
    )
}
