package com.jallevan.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jallevan.app.data.Api
import com.jallevan.app.data.Checkout
import com.jallevan.app.data.Payment
import com.jallevan.app.data.Plan
import com.jallevan.app.data.Subscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readSubscription(state: MutableState<Subscription?>) = state.value

private fun readPlans(state: MutableState<List<Plan>>) = state.value

private fun readPayments(state: MutableState<List<Payment>>) = state.value

private fun readMessage(state: MutableState<String>) = state.value

private fun readLoading(state: MutableState<Boolean>) = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedId(state: MutableState<Int?>) = state.value

private fun readPendingMethod(state: MutableState<String?>) = state.value

private fun readSelectedPlan(state: MutableState<Plan?>) = state.value

private fun readCheckoutPlan(state: MutableState<Plan?>) = state.value

private fun readCheckout(state: MutableState<Checkout?>) = state.value

private suspend fun reload(
    subscription: MutableState<Subscription?>,
    plans: MutableState<List<Plan>>,
    history: MutableState<List<Payment>>,
    loading: MutableState<Boolean>,
) {
    // If Api.subscription() throws, plans and history keep their old values. If only plans or
    // history fail, the new subscription is still written.
    try {
        writeSubscription(subscription, Api.subscription())
        writePlans(plans, Api.plans())
        // A failed history request doesn't fail the reload; the history is just cleared.
        writePayments(history, runCatching { Api.payments() }.getOrNull())
        writeLoading(loading, false)
    } catch (e: Exception) {
        // Keep showing the loading state only while nothing has been loaded yet.
        writeLoading(loading, readSubscription(subscription) == null)
    }
}

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun launchReload(
    scope: CoroutineScope,
    subscription: MutableState<Subscription?>,
    plans: MutableState<List<Plan>>,
    history: MutableState<List<Payment>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    // refreshing is cleared whether the reload succeeded or not, because reload catches its own
    // exceptions.
    scope.launch {
        reload(subscription, plans, history, loading)
        writeFlag(refreshing, false)
    }
}

private fun launchSubscribe(
    scope: CoroutineScope,
    checkoutPlan: MutableState<Plan?>,
    checkout: MutableState<Checkout?>,
    subscribingId: MutableState<Int?>,
    pendingMethod: MutableState<String?>,
) {
    scope.launch {
        subscribe(checkoutPlan, checkout, subscribingId, pendingMethod)
        // The pending method is cleared only after subscribe returns.
        writePendingMethod(pendingMethod, null)
    }
}

@Composable
private fun LazyItemScope.PlanItem(
    plan: Plan,
    message: MutableState<String>,
    subscription: MutableState<Subscription?>,
    subscribingId: MutableState<Int?>,
    pendingMethod: MutableState<String?>,
    selectedPlan: MutableState<Plan?>,
) {
    val msg = readMessage(message)
    val sub = readSubscription(subscription)
    // Plans are matched to the current subscription by name, not by id.
    val isCurrent = sub?.planName == plan.name
    val pendingId = readSelectedId(subscribingId)
    val isSubscribing = pendingId != null && pendingId == plan.id
    // Keyed on plan alone, so the click handler is rebuilt only when the plan changes.
    val onClick = remember(plan) { { selectPlan(plan, pendingMethod, selectedPlan) } }
    PlanCard(plan, msg, isCurrent, isSubscribing, onClick)
}

private fun selectPlan(plan: Plan, pendingMethod: MutableState<String?>, selectedPlan: MutableState<Plan?>) {
    // Clear any earlier payment method before opening the selection for a new plan.
    writePendingMethod(pendingMethod, null)
    writeSelectedPlan(selectedPlan, plan)
}

private fun onPlanConfirm(
    method: String,
    plan: Plan,
    scope: CoroutineScope,
    selectedPlan: MutableState<Plan?>,
    checkoutPlan: MutableState<Plan?>,
    subscribingId: MutableState<Int?>,
    context: Context,
    language: String,
    pendingMethod: MutableState<String?>,
    checkout: MutableState<Checkout?>,
    pendingPlanSub: MutableState<Plan?>,
) {
    // The selection closes on every confirm, whatever the method.
    writeSelectedPlan(selectedPlan, null)
    // Wallet payments go through checkoutPlan instead of starting checkout here.
    if (method == "wallet") {
        writeCheckoutPlan(checkoutPlan, plan)
    } else {
        // Set before launching, so the card shows progress before the network call starts.
        writeSelectedId(subscribingId, plan.id)
        scope.launch {
            checkout(plan, method, context, language, pendingMethod, checkout, pendingPlanSub, subscribingId)
        }
    }
}

private fun readPaymentMethod(state: MutableState<String?>) = state.value
