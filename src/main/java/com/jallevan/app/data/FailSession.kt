package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Mark a provisioning session as failed with the given failure code. */
internal suspend fun Api.failSession(uuid: String, code: String): Result<JSONObject> = withContext(Dispatchers.IO) {
    // Any exception from request becomes a failed Result instead of being thrown, and the code is
    // sent as failure_code.
    runCatching {
        request(
            "/provisioning-sessions/$uuid/fail",
            method = "POST",
            body = JSONObject().put("failure_code", code),
        )
    }
}
