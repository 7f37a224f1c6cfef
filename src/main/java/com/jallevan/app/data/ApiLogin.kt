/*
 * POSTs the credentials to the login endpoint with device_name "android", then records the
 * returned token and user details in Session.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.login(identifier: String, password: String) = withContext(Dispatchers.IO) {
    val d = data(request(
        "/auth/login", "POST",
        JSONObject().put("identifier", identifier).put("password", password).put("device_name", "android"),
        token = "",
    ))
    val user = d.optJSONObject("user") ?: JSONObject()
    // getString makes the token mandatory, and a missing user object still signs in. The
    // identifier passed in is stored, not a server value.
    Session.signIn(d.getString("token"), user.optString("name"), user.optString("uuid"), identifier)
}
