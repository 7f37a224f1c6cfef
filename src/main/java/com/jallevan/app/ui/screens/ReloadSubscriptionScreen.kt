/*
 * A suspending entry point that passes the screen's four state holders to reload.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.jallevan.app.data.Payment
import com.jallevan.app.data.Plan
import com.jallevan.app.data.Subscription

/**
 * Arguments are passed by position, so their order must match reload's parameter order.
 */
internal suspend fun reloadSubscriptionScreen(
    sub: MutableState<Subscription?>,
    plans: MutableState<List<Plan>>,
    payments: MutableState<List<Payment>>,
    error: MutableState<Boolean>,
) = reload(sub, plans, payments, error)
