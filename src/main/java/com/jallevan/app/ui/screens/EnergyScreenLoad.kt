/*
 * Passes its six state holders unchanged and in the same order to load, so callers get whatever
 * load sets on them.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Device
import com.jallevan.app.data.Telemetry

internal suspend fun loadEnergyScreen(
    selected: MutableState<String?>,
    devices: MutableState<List<Device>?>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    range: MutableState<Range>,
    telemetry: MutableState<Telemetry?>,
) = load(selected, devices, loading, failed, range, telemetry)
