package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Api
import com.jallevan.app.data.me
import com.jallevan.app.data.Profile

import org.json.JSONObject

internal suspend fun updateTariff(minor: Int, profile: MutableState<Profile?>) {
    // Update failure is ignored; profile is re-read either way.
    runCatching { Api.updateMe(JSONObject().put("tariff_per_kwh_minor", minor)) }
    // The profile already shown is kept if this fetch fails.
    profile.value = runCatching { Api.me() }.getOrNull() ?: profile.value
}
