/*
 * Requests a server logout, then clears Session even when that request fails.
 */
package com.jallevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Api.logout() = withContext(Dispatchers.IO) {
    runCatching { request("/auth/logout", "POST") }
    Session.signOut()
}
