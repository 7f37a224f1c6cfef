package com.jallevan.app.data

import org.json.JSONObject

/** Energy rollups (budget, forecast, comparisons, savings) with tariff and currency. */
data class EnergyOverview(
    val budget: JSONObject?,
    val forecast: JSONObject?,
    val comparisons: JSONObject?,
    val savings: JSONObject?,
    val tariffMinor: Int,
    val currency: String,
)
