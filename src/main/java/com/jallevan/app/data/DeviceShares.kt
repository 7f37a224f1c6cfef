/*
 * Lists a device's shares on the IO dispatcher, handing whichever array the response provides to
 * parseShares.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** List the shares on a device. */
internal suspend fun Api.deviceShares(deviceUuid: String): List<DeviceShare> = withContext(Dispatchers.IO) {
    val body = request("/devices/$deviceUuid/shares")
    // Tries an items array in the object data(body) returns first, then a top-level data array,
    // and falls back to an empty array.
    val items = data(body).optJSONArray("items")
        ?: body.optJSONArray("data")
        ?: JSONArray()
    parseShares(items)
}
