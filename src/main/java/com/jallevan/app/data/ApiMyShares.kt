/*
 * Loads shares on the IO dispatcher and leaves the parsing to parseShares.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** GET /shares → parsed device shares. */
suspend fun Api.myShares(): List<DeviceShare> = withContext(Dispatchers.IO) {
    // A response without a data array is parsed as an empty array, not treated as an error.
    parseShares(request("/shares").optJSONArray("data") ?: JSONArray())
}
