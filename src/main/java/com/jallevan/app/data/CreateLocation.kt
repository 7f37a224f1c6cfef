/*
 * Creates a location by POSTing its name and kind on the IO dispatcher, and returns whatever
 * Api.request returns.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.createLocation(name: String, kind: String): JSONObject = withContext(Dispatchers.IO) {
    Api.request("/locations", "POST", JSONObject().put("name", name).put("kind", kind))
}
