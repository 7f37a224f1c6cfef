/*
 * Sends the monthly budget limit to the server with a PUT on the IO dispatcher and returns the raw
 * response object.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** PUT /energy/budget → set the monthly budget (EGP). */
suspend fun setBudget(monthlyLimitEgp: Double): JSONObject = withContext(Dispatchers.IO) {
    Api.request("/energy/budget", method = "PUT", body = JSONObject().put("monthly_limit", monthlyLimitEgp))
}
