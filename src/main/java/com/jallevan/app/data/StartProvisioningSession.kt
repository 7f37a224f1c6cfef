/*
 * Starts a provisioning session on the IO dispatcher and pairs the parsed session with the
 * server's proceed flag.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /provisioning-sessions → starts a session; the flag is the server's can_proceed. */
suspend fun Api.startProvisioningSession(): Pair<ProvisioningSession, Boolean> = withContext(Dispatchers.IO) {
    val data = Api.data(Api.request("/provisioning-sessions", method = "POST"))
    // A response without a session object raises ApiException with code BAD_RESPONSE.
    val s = data.optJSONObject("session") ?: throw ApiException("BAD_RESPONSE", "no session")
    val session = ProvisioningSession(
        s.getString("uuid"),
        s.getString("state"),
        null,
        null,
    )
    // An absent can_proceed counts as true.
    session to data.optBoolean("can_proceed", true)
}
