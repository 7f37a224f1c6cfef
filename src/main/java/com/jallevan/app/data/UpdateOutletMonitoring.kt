package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Save monitoring fields for one socket. A null monitorLoad or isCritical is left out;
 *  a null minute limit is sent as JSON null. */
suspend fun Api.updateOutletMonitoring(
    monitorLoad: Boolean?, isCritical: Boolean?,
    leftOnMinutes: Int?, autoOffMinutes: Int?,
    deviceUuid: String, outlet: Int
): JSONObject = withContext(Dispatchers.IO) {
    val body = JSONObject()
    monitorLoad?.let { body.put("monitor_load", it) }
    isCritical?.let { body.put("is_critical", it) }
    // Passing a Kotlin null to org.json put drops the key. JSONObject.NULL keeps it, so both
    // minute limits are always sent, unlike the two flags above.
    if (leftOnMinutes != null) body.put("left_on_minutes", leftOnMinutes) else body.put("left_on_minutes", JSONObject.NULL)
    if (autoOffMinutes != null) body.put("auto_off_minutes", autoOffMinutes) else body.put("auto_off_minutes", JSONObject.NULL)
    Api.request("/devices/$deviceUuid/outlets/$outlet/monitoring", "PATCH", body)
}
