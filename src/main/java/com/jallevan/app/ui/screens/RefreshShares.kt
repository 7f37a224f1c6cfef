/*
 * Raises the refreshing flag, reloads shares and the error flag, then lowers the flag once the
 * reload returns.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.DeviceShare

internal suspend fun refreshShares(
    refreshing: MutableState<Boolean>,
    shares: MutableState<List<DeviceShare>>,
    error: MutableState<Boolean>,
) {
    refreshing.value = true
    reload(shares, error)
    refreshing.value = false
}
