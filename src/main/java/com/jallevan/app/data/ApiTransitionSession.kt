/*
 * Sends a provisioning-session state change by PATCH, making up to six attempts and reporting
 * every outcome only through Diag.log.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Best-effort state transition — retried; failures are only logged. */
suspend fun Api.transitionSession(uuid: String, state: String) {
    withContext(Dispatchers.IO) {
        // Attempts are numbered 0 to 5; a 1.5-second delay follows each failure except the last,
        // so there are at most five waits, 7.5 seconds in total.
        repeat(6) { attempt ->
            try {
                Api.request("/provisioning-sessions/$uuid", "PATCH", JSONObject().put("state", state))
                Diag.log("transition -> $state")
                return@withContext
            } catch (e: ApiException) {
                // The server rejected the transition — retrying can't help.
                Diag.log("transition $state rejected by server: ${e.code}")
                return@withContext
            } catch (e: Exception) {
                Diag.log("transition $state FAILED (try ${attempt + 1}): ${e.message}")
                if (attempt < 5) delay(1500)
            }
        }
    }
}
