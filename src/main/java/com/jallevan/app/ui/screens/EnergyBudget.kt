package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Api
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.data.energyOverview

internal suspend fun setBudgetAndRefreshEnergy(
    v: Double,
    overview: MutableState<EnergyOverview?>,
    budgetSheet: MutableState<Boolean>,
) {
    // A failed save keeps the sheet open for another try. After a save the overview is refetched,
    // keeping the one shown if that fetch fails, and the sheet closed.
    if (runCatching { Api.setBudget(v) }.isFailure) return
    overview.value = runCatching { Api.energyOverview() }.getOrNull() ?: overview.value
    budgetSheet.value = false
}
