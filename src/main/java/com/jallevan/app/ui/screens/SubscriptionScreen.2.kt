package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.data.Checkout
import com.jallevan.app.data.Plan
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.components.KCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ContinueButton(
    plan: Plan,
    scope: kotlinx.coroutines.CoroutineScope,
    cycle: String,
    phoneNumber: MutableState<String>,
    selectedPlan: MutableState<Plan?>,
    selectedPlanId: MutableState<Int?>,
    checkout: MutableState<Checkout?>,
    loading: MutableState<Boolean>,
    statusMessage: MutableState<String?>
) {
    // Only numbers of the form 01XXXXXXXXX are accepted
    val phoneValid = phoneNumber.value.length == 11 && phoneNumber.value.startsWith("01")
    // The click lambda is remembered per plan, scope and cycle only. The state holders are read
    // when it runs, so later phone or selection edits are still seen.
    TextButton(
        onClick = remember(plan, scope, cycle) {
            {
                selectedPlan.value = null
                // The id is set before the coroutine is launched, so startCheckout already sees
                // this plan as selected.
                selectedPlanId.value = plan.id
                scope.launch {
                    startCheckout(plan, cycle, checkout, phoneNumber, loading, statusMessage, selectedPlanId)
                }
            }
        },
        enabled = phoneValid,
        content = { Text(text = "下一步") }
    )
}

private fun onCheckoutDismiss(
    scope: CoroutineScope,
    checkout: MutableState<Checkout?>,
    plans: MutableState<List<Plan>>,
    currentPlanId: MutableState<Int?>,
    loading: MutableState<Boolean>,
    statusMessage: MutableState<String?>
) {
    // Clearing checkout first closes the checkout view at once while the plan reload runs in the
    // background.
    checkout.value = null
    scope.launch { reloadPlans(plans, currentPlanId, loading, statusMessage) }
}

private fun onCheckoutConfirm(
    scope: CoroutineScope,
    checkout: Checkout,
    checkoutState: MutableState<Checkout?>,
    plans: MutableState<List<Plan>>,
    currentPlanId: MutableState<Int?>,
    loading: MutableState<Boolean>,
    statusMessage: MutableState<String?>
) {
    // The captured non-null checkout is passed alongside its state holder, so confirmation works
    // even if the holder is cleared meanwhile.
    scope.launch { confirmCheckout(checkout, checkoutState, plans, currentPlanId, loading, statusMessage) }
}

/**
 * This does the same as onCheckoutDismiss.
 */
private fun onCheckoutClose(
    scope: CoroutineScope,
    checkout: MutableState<Checkout?>,
    plans: MutableState<List<Plan>>,
    currentPlanId: MutableState<Int?>,
    loading: MutableState<Boolean>,
    statusMessage: MutableState<String?>
) {
    checkout.value = null
    scope.launch { reloadPlans(plans, currentPlanId, loading, statusMessage) }
}

@Composable
private fun StatusChip(status: String) {
    // Both active and trialing get the light chip. Any unrecognised status falls through to
    // expired with the danger colours.
    val (stringResId, isTrial) = when (status) {
        "active" -> com.jallevan.app.R.string.status_active to true
        "trialing" -> com.jallevan.app.R.string.status_trial to true
        "cancelled" -> com.jallevan.app.R.string.status_cancelled to false
        "past_due" -> com.jallevan.app.R.string.status_past_due to false
        else -> com.jallevan.app.R.string.status_expired to false
    }
    Box(
        modifier = Modifier
            .clip(KShape.pill)
            .background(if (isTrial) Color.White.copy(alpha = 0.2f) else KColor.dangerSoft)
            .padding(horizontal = 12.dp, vertical = 5.dp)
    ) {
        Text(
            text = stringResource(stringResId),
            style = MaterialTheme.typography.labelSmall,
            color = if (isTrial) Color.White else KColor.danger
        )
    }
}

@Composable
private fun PlanCard(
    plan: Plan,
    cycle: String,
    isCurrent: Boolean,
    loading: Boolean,
    onSubscribe: () -> Unit
) {
    // Any cycle other than "yearly" shows the monthly price.
    val price = if (cycle == "yearly") plan.yearlyMinor else plan.monthlyMinor
    KCard(highlighted = isCurrent) {
        PlanCardContent(plan, price, isCurrent, onSubscribe, loading, cycle)
    }
}
