/*
 * Loads one support ticket on the IO dispatcher and builds a TicketDetail, with its replies mapped
 * in server order to TicketReply values.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Ticket detail + replies. */
suspend fun Api.ticket(uuid: String): TicketDetail? = withContext(Dispatchers.IO) {
    val data = Api.data(Api.request("/support/tickets/$uuid"))
    val arr = data.optJSONArray("replies") ?: JSONArray()
    TicketDetail(
        uuid = data.optString("uuid"),
        subject = data.optString("subject"),
        status = data.optString("status"),
        category = data.optString("category"),
        createdAt = data.optString("created_at").take(10),
        replies = (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            TicketReply(r.optString("author_type"), r.optString("body"), r.optString("created_at"))
        },
    )
}
