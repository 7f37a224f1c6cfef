/*
 * Starts a checkout for a plan with the chosen payment method and the current billing cycle, then
 * stores the result in shared Compose state. Card checkouts that come with a URL also open that
 * URL in an external viewer.
 */
package com.jallevan.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.jallevan.app.data.Api
import com.jallevan.app.data.checkout
import com.jallevan.app.data.Checkout
import com.jallevan.app.data.Plan
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun checkoutWithMethod(
    plan: Plan,
    method: String,
    context: Context,
    checkoutFailedMsg: String,
    cycle: MutableState<String>,
    pendingCheckout: MutableState<Checkout?>,
    checkoutError: MutableState<String?>,
    checkoutBusy: MutableState<Int?>,
) {
    try {
        val checkout = Api.checkout(plan.id, cycle.value, method)
        // Card payments continue in the browser
        if (method == "visa" && checkout.checkoutUrl != null) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkout.checkoutUrl)))
        }
        pendingCheckout.value = checkout
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops, rather than being shown as a
        // checkout error.
        throw e
    } catch (e: Exception) {
        checkoutError.value = checkoutFailedMsg
    }
    // Clears the busy marker after either a success or an ordinary failure.
    checkoutBusy.value = null
}
