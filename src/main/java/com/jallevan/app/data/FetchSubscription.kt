/*
 * Fetches subscription and entitlement data on the IO dispatcher and flattens both into one
 * Subscription, with defaults for absent fields.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetch subscription status + entitlements. */
suspend fun Api.subscription(): Subscription = withContext(Dispatchers.IO) {
    val data = Api.data(Api.request("/subscription"))
    // Missing entitlements become an empty object, so devicesMax becomes -1, devicesUsed 0 and
    // canSchedule false.
    val e = data.optJSONObject("entitlements") ?: JSONObject()
    // A null subscription gives status "none", not usable, free flag false and zero days
    // remaining.
    val s = data.optJSONObject("subscription")
    Subscription(
        status = s?.optString("status") ?: "none",
        planName = s?.optJSONObject("plan")?.optString("name") ?: "",
        endsAt = if (s != null && !s.isNull("ends_at")) s.optString("ends_at") else null,
        daysRemaining = s?.optInt("days_remaining") ?: 0,
        isUsable = s?.optBoolean("is_usable") ?: false,
        devicesMax = if (e.isNull("devices_max")) -1 else e.optInt("devices_max"),
        devicesUsed = e.optInt("devices_used"),
        canSchedule = e.optBoolean("scheduling"),
        isFree = s?.optJSONObject("plan")?.optBoolean("is_free") ?: false,
    )
}
