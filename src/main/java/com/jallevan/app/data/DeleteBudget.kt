/*
 * Removes the energy budget by sending DELETE to /energy/budget on the IO dispatcher.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.deleteBudget(): JSONObject = withContext(Dispatchers.IO) {
    Api.request("/energy/budget", "DELETE")
}
