/*
 * Fetches one device's telemetry for a range off the main thread and maps the JSON reply into a
 * Telemetry: each point becomes a TelemetryPoint, the last point gives the current readings, and
 * the summary object gives total energy, cost and currency.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Energy time-series + summary. */
suspend fun Api.telemetry(uuid: String, range: String): Telemetry = withContext(Dispatchers.IO) {
    val data = Api.data(Api.request("/devices/$uuid/telemetry?range=$range"))
    val pts = data.optJSONArray("points") ?: JSONArray()
    val points = (0 until pts.length()).map { i ->
        val p = pts.getJSONObject(i)
        TelemetryPoint(
            at = p.optString("recorded_at"),
            powerW  = if (p.isNull("power_watts")) null else p.optDouble("power_watts"),
            energyKwh = if (p.isNull("energy_kwh")) null else p.optDouble("energy_kwh"),
            voltageV = if (p.isNull("voltage")) null else p.optDouble("voltage"),
            currentA = if (p.isNull("current_a")) null else p.optDouble("current_a"),
        )
    }
    val s = data.optJSONObject("summary") ?: JSONObject()
    // With no points, last is null and every current reading is null.
    val last = points.lastOrNull()
    Telemetry(
        last?.voltageV,
        null,
        totalKwh = s.optDouble("total_kwh", 0.0),
        estimatedCostMinor = if (s.isNull("estimated_cost_minor")) null else s.optLong("estimated_cost_minor"),
        currency = s.optString("currency", "EGP"),
        currentPowerW = last?.powerW, currentA = last?.currentA,
        points = points,
    )
}
