package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Payment
import com.jallevan.app.data.Plan
import com.jallevan.app.data.Subscription

/**
 * Delegates to reload with the same four states and adds no behaviour of its own.
 */
private suspend fun reloadSubscription(
    sub: MutableState<Subscription?>,
    plans: MutableState<List<Plan>>,
    payments: MutableState<List<Payment>>,
    error: MutableState<Boolean>,
) = reload(sub, plans, payments, error)
