package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Claims a provisioning handoff; refs longer than 12 characters are sent as a token, others as a code. */
suspend fun Api.claimHandoff(ref: String, deviceUuid: String): JSONObject = withContext(Dispatchers.IO) {
    // A ref of exactly 12 characters is still a code; 13 or more become a token.
    val field = if (ref.length > 12) "token" else "code"
    Api.request(
        "/provisioning-handoffs/claim",
        "POST",
        JSONObject().put(field, ref).put("device_uuid", deviceUuid),
    )
}
