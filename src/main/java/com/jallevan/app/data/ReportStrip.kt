package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Report the connected strip's SSID and suffix back to the server
 * (POST /provisioning-sessions/{uuid}/strip).
 *
 * A failure is logged and returned as a failed Result, never thrown.
 */
internal suspend fun Api.reportStrip(uuid: String, ssid: String, suffix: String): Result<JSONObject> =
    withContext(Dispatchers.IO) {
        // runCatching also catches CancellationException, so a cancelled call comes back as a
        // failed Result and is not rethrown.
        val r = runCatching {
            // The suffix is uppercased before sending, so the caller's casing does not matter.
            request(
                "/provisioning-sessions/$uuid/strip", "POST",
                JSONObject().put("ssid", ssid).put("suffix", suffix.uppercase()),
            )
        }
        r.exceptionOrNull()?.let { Diag.log("reportStrip failed: ${it.message}") }
        r
    }
