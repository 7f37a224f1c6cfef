/*
 * Declines a share by POSTing to its decline endpoint on the IO dispatcher, with no request body.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.declineShare(shareId: Int): JSONObject = withContext(Dispatchers.IO) {
    Api.request("/shares/$shareId/decline", "POST")
}
