/*
 * Passes straight through to reload, with the same share list and error state and nothing added.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.DeviceShare

internal suspend fun reloadShares(
    shares: MutableState<List<DeviceShare>>,
    error: MutableState<Boolean>,
) = reload(shares, error)
