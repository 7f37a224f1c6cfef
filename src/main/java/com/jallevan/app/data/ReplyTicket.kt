/*
 * Posts a reply to a support ticket on the IO dispatcher and returns the request's JSON result;
 * the body text is sent as given.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Reply to a ticket (POST .../support/tickets/{uuid}/replies {body}). */
internal suspend fun Api.replyTicket(uuid: String, body: String): JSONObject = withContext(Dispatchers.IO) {
    request(
        "/support/tickets/$uuid/replies", "POST",
        JSONObject().put("body", body),
    )
}
