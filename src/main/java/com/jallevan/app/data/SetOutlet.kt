/*
 * Switches one outlet of a device on the IO dispatcher and returns the raw response.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Switch an outlet of a device on/off. */
suspend fun setOutlet(deviceUuid: String, outlet: Int, on: Boolean): JSONObject = withContext(Dispatchers.IO) {
    // The flag is sent as a string: true becomes "on", false "off".
    Api.request("/devices/$deviceUuid/outlets/$outlet/state", method = "POST",
        body = JSONObject().put("state", if (on) "on" else "off"))
}
