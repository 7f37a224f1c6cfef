package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-check a payment's status server-side and return the status string. */
internal suspend fun Api.refreshPayment(uuid: String): String = withContext(Dispatchers.IO) {
    val o = data(request("/payments/$uuid/refresh-status", "POST"))
    // The status may be nested in { payment } or sit at the top level.
    // optString yields an empty string, not null, so the top-level status is read only when there
    // is no payment object.
    o.optJSONObject("payment")?.optString("status") ?: o.optString("status")
}
