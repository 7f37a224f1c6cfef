package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET /me → profile plus the tariff rate and currency. */
suspend fun Api.me(): Profile = withContext(Dispatchers.IO) {
    val d = data(request("/me"))
    val tariff = d.optJSONObject("tariff")
    // With no tariff, or a null per_kwh_minor, tariffPerKwhMinor is null. Currency falls back to EGP
    // and locale to ar.
    Profile(
        name = d.optString("name"),
        phone = d.optString("phone"),
        email = d.optString("email"),
        locale = d.optString("locale", "ar"),
        tariffPerKwhMinor = if (tariff != null && !tariff.isNull("per_kwh_minor")) tariff.optInt("per_kwh_minor") else null,
        tariffCurrency = tariff?.optString("currency", "EGP") ?: "EGP",
    )
}
