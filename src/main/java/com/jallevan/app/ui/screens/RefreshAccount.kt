/*
 * Shows a refreshing flag while the profile, subscription and preference states are reloaded
 * together; the flag is cleared once reload returns.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Profile
import com.jallevan.app.data.Subscription

internal suspend fun refreshAccount(refreshing: MutableState<Boolean>, profile: MutableState<Profile?>, sub: MutableState<Subscription?>, prefs: MutableState<Map<String, Boolean>?>) {
    refreshing.value = true
    reload(profile, sub, prefs)
    refreshing.value = false
}
