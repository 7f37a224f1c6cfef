package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Energy overview; null sections are passed through as null. */
internal suspend fun Api.energyOverview(): EnergyOverview = withContext(Dispatchers.IO) {
    val o = data(request("/energy/overview"))
    // Absent or JSON-null sections become null, a missing tariff reads as 0, and a missing
    // currency as EGP.
    EnergyOverview(
        budget = if (o.isNull("budget")) null else o.optJSONObject("budget"),
        forecast = if (o.isNull("forecast")) null else o.optJSONObject("forecast"),
        comparisons = if (o.isNull("comparisons")) null else o.optJSONObject("comparisons"),
        savings = if (o.isNull("savings")) null else o.optJSONObject("savings"),
        tariffMinor = o.optInt("tariff_minor_per_kwh"),
        currency = o.optString("currency", "EGP"),
    )
}
