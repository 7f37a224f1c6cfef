package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.notifications

internal suspend fun refreshHome(refreshing: MutableState<Boolean>, unread: MutableState<Int>) {
        // Set before both fetches and cleared after, so the indicator spans them.
        refreshing.value = true
        DevicesStore.reload()
        // A failed unread-count fetch is ignored so the refresh indicator still stops.
        runCatching { unread.value = Api.notifications().second }
        refreshing.value = false
    }
