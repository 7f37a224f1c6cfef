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
    // A failed save is ignored; the overview is still refetched and the sheet still closed.
    runCatching { Api.setBudget(v) }
    overview.value = runCatching { Api.energyOverview() }.getOrNull()
    budgetSheet.value = false
}
