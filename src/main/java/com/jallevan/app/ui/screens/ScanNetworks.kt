/*
 * Scans for home Wi-Fi networks, stores the result and moves the flow to the network picker.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.WifiCandidate

internal suspend fun scanNetworks(
    manager: MTTLProvisioningManager,
    networks: MutableState<List<WifiCandidate>>,
    step: MutableState<Step>,
) {
    // A failed scan yields an empty list, so the picker still opens.
    networks.value = runCatching { manager.scanHomeNetworks() }.getOrDefault(emptyList())
    step.value = Step.PickWifi
}
