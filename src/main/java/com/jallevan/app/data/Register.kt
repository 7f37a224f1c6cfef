package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-serve customer signup — POST /auth/register (sent with an empty bearer).
 * Signs the new user straight into the session.
 */
internal suspend fun Api.register(name: String, phone: String, password: String, email: String?) {
    withContext(Dispatchers.IO) {
        // The one password is sent both as password and as password_confirmation.
        val body = JSONObject()
            .put("name", name)
            .put("phone", phone)
            .put("password", password)
            .put("password_confirmation", password)
        // A null email is left out of the body rather than sent as null.
        if (email != null) body.put("email", email)
        val o = data(
            request(
                "/auth/register", "POST",
                body.put("device_name", "android"), token = "",
            ),
        )
        // The user is nested, not at top level.
        val u = o.optJSONObject("user") ?: JSONObject()
        // getString throws when token is missing, so no session is opened for a reply without one.
        Session.signIn(
            newToken = o.getString("token"),
            name = u.optString("name"),
            uuid = u.optString("uuid"),
            // The phone the user signed up with.
            phone = phone,
        )
        // A free or default plan in the response is stored for the welcome banner.
        val sub = o.optJSONObject("subscription")
        // The welcome info is set only when the plan is free or default; any other plan leaves it
        // untouched.
        if (sub != null &&
            ((sub.optJSONObject("plan")?.optBoolean("is_free") == true) ||
                (sub.optJSONObject("plan")?.optBoolean("is_default") == true))
        ) {
            val plan = sub.optJSONObject("plan")
            val ent = plan?.optJSONObject("entitlements")
            // devicesMax is 0 without entitlements, -1 when max_devices is JSON null, otherwise
            // the given number.
            Session.welcome =
                Session.WelcomeInfo(
                    planName = plan?.optString("name").orEmpty(),
                    daysRemaining = sub.optInt("days_remaining"),
                    devicesMax = if (ent == null) 0
                    else if (ent.isNull("max_devices")) -1 else ent.optInt("max_devices"),
                )
        }
    }
}
