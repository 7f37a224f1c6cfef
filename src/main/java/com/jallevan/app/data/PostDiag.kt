/*
 * Sends log lines and the install id as a JSON POST to the diagnostics endpoint with an empty
 * token, returning the response.
 */
package com.jallevan.app.data

import org.json.JSONArray
import org.json.JSONObject

// ── Diagnostics: log upload (POST /diag) ─────────────────────────────────────
internal suspend fun postDiag(lines: List<String>, installId: String): JSONObject {
    val arr = JSONArray().apply { lines.forEach { put(it) } }
    return Api.request(
        "/diag", "POST",
        JSONObject().put("install_id", installId).put("lines", arr), token = "",
    )
}
