/*
 * Fetches payment history on the IO dispatcher and formats each item's amount and date for
 * display.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Payment history (GET /payments). */
internal suspend fun Api.payments(): List<Payment> = withContext(Dispatchers.IO) {
    // A missing data object or items array yields an empty list.
    val data = Api.request("/payments").optJSONObject("data") ?: JSONObject()
    val arr = data.optJSONArray("items") ?: JSONArray()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Amounts arrive in minor units: 1999 shows as "19.99".
        val minor = o.optLong("amount_minor")
        // createdAt keeps only the first ten characters of created_at, such as the date part of an
        // ISO timestamp, and amount appends the currency code after a space.
        Payment(
            uuid = o.optString("uuid"),
            amount = "${minor / 100}.${"%02d".format(minor % 100)} ${o.optString("currency")}",
            status = o.optString("status"),
            createdAt = o.optString("created_at").take(10),
            method = o.optString("method")
        )
    }
}
