/*
 * Lists support tickets by reading the top-level data array directly rather than through Api.data;
 * a missing array yields an empty list.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Support tickets. */
suspend fun Api.tickets(): List<Ticket> = withContext(Dispatchers.IO) {
    val arr = Api.request("/support/tickets").optJSONArray("data") ?: JSONArray()
    (0 until arr.length()).map { i ->
        val t = arr.getJSONObject(i)
        Ticket(t.optString("uuid"), t.optString("subject"), t.optString("status"), t.optString("created_at").take(10))
    }
}
