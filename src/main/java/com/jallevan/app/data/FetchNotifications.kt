/*
 * Loads the notification inbox on the IO dispatcher, reading the item list and unread count from
 * whichever response shape is present.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Notifications inbox + unread count (GET /notifications). */
internal suspend fun Api.notifications(): Pair<List<AppNotification>, Int> = withContext(Dispatchers.IO) {
    val resp = Api.request("/notifications")
    val data = Api.data(resp)
    val arr = data.optJSONArray("items") ?: data.optJSONArray("notifications")
        ?: resp.optJSONArray("data") ?: JSONArray()
    // A meta object under data wins even without an unread field, giving 0; top-level meta is
    // checked only when data has no meta.
    val unread = data.optJSONObject("meta")?.optInt("unread")
        ?: resp.optJSONObject("meta")?.optInt("unread") ?: 0
    val list = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val rawLink = o.optJSONObject("data")?.optString("link")
        // An item counts as read only when read_at is present, non-null and not blank.
        AppNotification(
            id = o.optInt("id"),
            type = o.optString("type"),
            title = o.optString("title"),
            body = o.optString("body"),
            read = !o.isNull("read_at") && o.optString("read_at").isNotBlank(),
            createdAt = o.optString("created_at"),
            // Only links starting with "http" are kept
            link = rawLink?.takeIf { it.startsWith("http") },
        )
    }
    list to unread
}
