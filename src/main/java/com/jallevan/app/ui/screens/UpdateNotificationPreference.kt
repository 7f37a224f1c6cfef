/*
 * Sends the preference map with one entry replaced, ignoring any failure.
 */
package com.jallevan.app.ui.screens

import com.jallevan.app.data.Api

internal suspend fun updateNotificationPreference(map: Map<String, Boolean>, pref: NotificationPref, enabled: Boolean) {
    // The key is stored as the negation of enabled, overriding any existing value for it.
    runCatching { Api.updateNotificationPreferences(map + (pref.key to !enabled)) }
}
