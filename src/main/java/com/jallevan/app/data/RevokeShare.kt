package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Revoke a share (DELETE .../shares/{shareId}). */
internal suspend fun Api.revokeShare(deviceUuid: String, shareId: Int): JSONObject = withContext(Dispatchers.IO) {
    // Revokes a device share with a bodiless DELETE on the IO dispatcher and returns the request's
    // JSON result.
    request("/devices/$deviceUuid/shares/$shareId", "DELETE")
}
