package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

// ── Plans (GET /plans) ──
// The API nests monthly_minor/yearly_minor/currency under `pricing`, and max_devices
// under `entitlements`; flat fields are kept as a fallback. A null or missing
// max_devices maps to -1.
internal suspend fun Api.plans(): List<Plan> = withContext(Dispatchers.IO) {
    val arr = Api.request("/plans", token = "").optJSONArray("data") ?: JSONArray()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Without a nested block, the plan object itself is read, so flat fields work unchanged.
        val pricing = o.optJSONObject("pricing") ?: o
        val entitlements = o.optJSONObject("entitlements") ?: o
        Plan(
            id = o.getInt("id"),
            slug = o.optString("slug"),
            name = o.optString("name"),
            description = o.optString("description"),
            monthlyMinor = pricing.optLong("monthly_minor", o.optLong("monthly_price_minor")),
            yearlyMinor = pricing.optLong("yearly_minor", o.optLong("yearly_price_minor")),
            currency = pricing.optString("currency", o.optString("currency", "EGP")),
            devicesMax = if (entitlements.isNull("max_devices")) -1
                else entitlements.optInt("max_devices", o.optInt("max_devices", 1)),
            isFree = o.optBoolean("is_free", false)
        )
    }
}
