/*
 * Logs out through the API, then runs the caller's callback.
 */
package com.jallevan.app.ui.screens

import com.jallevan.app.data.Api
import com.jallevan.app.data.logout

internal suspend fun logoutAndNotify(onLogout: () -> Unit) { Api.logout(); onLogout() }
