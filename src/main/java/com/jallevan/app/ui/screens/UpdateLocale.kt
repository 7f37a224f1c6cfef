/*
 * Saves the locale code, sending "ar" when it is null; failures are ignored.
 */
package com.jallevan.app.ui.screens

import com.jallevan.app.data.Api

import org.json.JSONObject

internal suspend fun updateLocale(code: String?) {
    runCatching { Api.updateMe(JSONObject().put("locale", code ?: "ar")) }
}
