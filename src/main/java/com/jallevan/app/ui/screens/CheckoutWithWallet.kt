/*
 * Starts a wallet checkout for a plan using the entered phone number and the current cycle. It
 * stores the pending checkout on success or a failure message otherwise, and clears the busy
 * marker either way.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Api
import com.jallevan.app.data.checkout
import com.jallevan.app.data.Checkout
import com.jallevan.app.data.Plan

internal suspend fun checkoutWithWallet(
    plan: Plan,
    checkoutFailedMsg: String,
    cycle: MutableState<String>,
    walletPhone: MutableState<String>,
    pendingCheckout: MutableState<Checkout?>,
    checkoutError: MutableState<String?>,
    checkoutBusy: MutableState<Int?>,
) {
    try {
        pendingCheckout.value = Api.checkout(plan.id, cycle.value, "wallet", walletPhone.value)
    } catch (e: Exception) {
        checkoutError.value = checkoutFailedMsg
    }
    checkoutBusy.value = null
}
