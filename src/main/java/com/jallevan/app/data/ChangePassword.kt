package com.jallevan.app.data

import org.json.JSONObject

/** Change the signed-in user's password from [current] to [next]. */
suspend fun changePassword(current: String, next: String) =
    Api.request("/me/change-password", "POST",
        body = JSONObject()
            .put("current_password", current)
            .put("password", next)
            .put("password_confirmation", next))
