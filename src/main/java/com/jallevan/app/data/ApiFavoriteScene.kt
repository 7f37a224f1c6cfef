/*
 * POSTs to the favorite endpoint of the scene with the given uuid on the IO dispatcher and returns
 * the response JSON.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.favoriteScene(uuid: String): JSONObject = withContext(Dispatchers.IO) {
    request("/scenes/$uuid/favorite", "POST")
}
