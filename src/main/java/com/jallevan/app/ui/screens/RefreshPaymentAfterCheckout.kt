/*
 * After a checkout, asks the server to refresh that payment, then drops the pending checkout and
 * reloads the subscription, plans and payments.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Api
import com.jallevan.app.data.Checkout
import com.jallevan.app.data.Payment
import com.jallevan.app.data.Plan
import com.jallevan.app.data.Subscription

internal suspend fun refreshPaymentAfterCheckout(
    checkout: Checkout,
    pendingCheckout: MutableState<Checkout?>,
    sub: MutableState<Subscription?>,
    plans: MutableState<List<Plan>>,
    payments: MutableState<List<Payment>>,
    error: MutableState<Boolean>,
) {
    // Any failure of the refresh is swallowed, so the pending checkout is still cleared and the
    // reload still runs.
    runCatching { Api.refreshPayment(checkout.paymentUuid) }
    pendingCheckout.value = null
    reload(sub, plans, payments, error)
}
