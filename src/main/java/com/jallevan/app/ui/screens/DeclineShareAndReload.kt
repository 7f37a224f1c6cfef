/*
 * Declines one share, reloads the device store on success, then reloads the share list. busy marks
 * the share during the call.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Api
import com.jallevan.app.data.DeviceShare

internal suspend fun declineShareAndReload(
    share: DeviceShare,
    busy: MutableState<Int?>,
    shares: MutableState<List<DeviceShare>>,
    error: MutableState<Boolean>,
) {
    busy.value = share.id
    // A thrown decline is caught and ignored here, so DevicesStore is left as it was.
    runCatching { Api.declineShare(share.id) }.onSuccess { DevicesStore.reload() }
    busy.value = null
    reload(shares, error)
}
