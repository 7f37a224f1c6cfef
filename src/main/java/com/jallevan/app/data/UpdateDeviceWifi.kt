package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Save the device's Wi-Fi SSID on the server. */
suspend fun Api.updateDeviceWifi(uuid: String, ssid: String): JSONObject = withContext(Dispatchers.IO) {
    // Only wifi_ssid goes in the body, so this call sends no other device field.
    Api.request("/devices/$uuid", "PATCH", JSONObject().put("wifi_ssid", ssid))
}
