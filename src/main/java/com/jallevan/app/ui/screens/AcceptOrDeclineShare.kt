/*
 * Accepts or declines one incoming device share, then reloads the share list. While the call runs,
 * busy holds the share's id so that row can show progress.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.DeviceShare

internal suspend fun acceptOrDeclineShare(
    share: DeviceShare,
    busy: MutableState<Int?>,
    accept: Boolean,
    shares: MutableState<List<DeviceShare>>,
    error: MutableState<Boolean>,
) {
    busy.value = share.id
    // Failures are swallowed; the share list is reloaded either way.
    runCatching {
        if (accept) {
            Api.acceptShare(share.id)
            // Runs only if acceptShare returned without throwing, so an accepted device appears in
            // DevicesStore.
            DevicesStore.reload()
        } else {
            Api.declineShare(share.id)
        }
    }
    // Cleared before the list reload, whatever the call's outcome.
    busy.value = null
    reload(shares, error)
}
