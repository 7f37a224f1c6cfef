/*
 * Reloads the subscription, plans and payments while a refreshing flag stays raised for the
 * duration.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Payment
import com.jallevan.app.data.Plan
import com.jallevan.app.data.Subscription

internal suspend fun refreshWithIndicator(
    refreshing: MutableState<Boolean>,
    sub: MutableState<Subscription?>,
    plans: MutableState<List<Plan>>,
    payments: MutableState<List<Payment>>,
    error: MutableState<Boolean>,
) {
    // Raising the flag first lets the UI show the indicator before the reload suspends.
    setRefreshing(refreshing, true)
    reload(sub, plans, payments, error)
    setRefreshing(refreshing, false)
}

private fun setRefreshing(refreshing: MutableState<Boolean>, value: Boolean) {
    refreshing.value = value
}
