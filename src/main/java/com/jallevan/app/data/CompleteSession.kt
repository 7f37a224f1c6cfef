/*
 * Completes a provisioning session by POSTing the device UUID to that session's complete endpoint
 * on the IO dispatcher. Exceptions from Api.request are not caught here.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.completeSession(deviceUuid: String, wifiSsid: String?, uuid: String): JSONObject =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("device_uuid", deviceUuid)
        // A null, empty or whitespace-only SSID is left out of the body.
        if (!wifiSsid.isNullOrBlank()) body.put("wifi_ssid", wifiSsid)
        Api.request("/provisioning-sessions/$uuid/complete", "POST", body)
    }
