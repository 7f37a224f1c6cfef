/*
 * Fetches one provisioning session by uuid on the IO dispatcher, passes the response through data,
 * and builds a ProvisioningSession from it.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.getProvisioningSession(uuid: String): ProvisioningSession = withContext(Dispatchers.IO) {
    ProvisioningSession.parse(data(request("/provisioning-sessions/$uuid")))
}

/**
 * uuid and state are required because getString throws if either is absent. Each other field is
 * null when its key is missing or JSON null, and otherwise holds its string value;
 * expected_mac_suffix maps to macSuffix.
 */
fun ProvisioningSession.Companion.parse(d: JSONObject): ProvisioningSession =
    ProvisioningSession(
        uuid = d.getString("uuid"),
        state = d.getString("state"),
        failureCode = if (d.isNull("failure_code")) null else d.optString("failure_code"),
        deviceUuid = if (d.isNull("device_uuid")) null else d.optString("device_uuid"),
        macSuffix = if (d.isNull("expected_mac_suffix")) null else d.optString("expected_mac_suffix"),
    )
