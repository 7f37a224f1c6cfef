/*
 * Shows the subscription screen: the current plan, the plans priced by billing cycle, the payment
 * history, and the dialogs that walk through paying. All state lives in MutableState holders
 * remembered in SubscriptionScreen and passed to the loading and checkout coroutines and to small
 * read/write helpers, so each write recomposes the screen. Tapping subscribe on a plan card stores
 * that plan in planToPay, which opens a method picker. The wallet method first asks for a number,
 * and the other methods start checkout at once while busy marks that plan's card as loading. Each
 * dialog appears while its nullable holder is non-null and closes by setting it back to null; a
 * non-null checkout shows a pending dialog whose buttons reload the data.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.payments
import com.jallevan.app.data.plans
import com.jallevan.app.data.subscription
import com.jallevan.app.data.Checkout
import com.jallevan.app.data.Payment
import com.jallevan.app.data.Plan
import com.jallevan.app.data.Subscription
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSectionTitle
import com.jallevan.app.ui.components.KSegmented
import com.jallevan.app.ui.components.KSkeletonCard
import com.jallevan.app.ui.components.KTopBar
import kotlinx.coroutines.launch

/**
 * Builds the screen from the remembered state below. The dialogs come after the Column so they
 * draw over the list, and which of them appear depends only on whether planToPay, walletPlan,
 * checkout and payError are non-null.
 */
@Composable
fun SubscriptionScreen(onBack: (() -> Unit)? = null) {
    // Null until a subscription has been loaded. Null selects the skeleton or error branch below,
    // and non-null selects the full content.
    val sub = remember { mutableStateOf<Subscription?>(null) }
    val plans = remember { mutableStateOf<List<Plan>>(emptyList()) }
    val payments = remember { mutableStateOf<List<Payment>>(emptyList()) }
    // Holds a cycle key, not a label: "monthly" or "yearly", the keys given to KSegmented.
    // PlanCard treats any value other than "yearly" as monthly.
    val selected = remember { mutableStateOf("yearly") }     // yearly pre-selected
    val error = remember { mutableStateOf(false) }
    // Id of the plan whose checkout is running, or null. PlanItem compares it with each plan's id,
    // so only that card's button shows loading. It is set just before each checkout call is
    // launched.
    val busy = remember { mutableStateOf<Int?>(null) }
    // A non-null message opens the checkout-failed dialog at the bottom, and closing that dialog
    // sets it back to null.
    val payError = remember { mutableStateOf<String?>(null) }
    // Plan whose payment-method picker is open; null keeps the picker hidden.
    val planToPay = remember { mutableStateOf<Plan?>(null) }
    // Plan waiting for a wallet number; a non-null value shows the number-entry dialog.
    val walletPlan = remember { mutableStateOf<Plan?>(null) }
    // Result of a started checkout; a non-null value shows the pending-checkout dialog.
    val checkout = remember { mutableStateOf<Checkout?>(null) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // stringResource can only be called during composition, so the failure text is resolved here
    // and passed into the checkout coroutines, which run outside it.
    val checkoutFailed = stringResource(R.string.checkout_failed)
    // Keyed on Unit, so the load starts once when the screen enters composition and does not
    // repeat on recomposition. Pull-to-refresh and the retry button start any later loads.
    LaunchedEffect(Unit) { reloadSubscriptionScreen(sub, plans, payments, error) }

    Column(Modifier.fillMaxSize()) {
    KTopBar(stringResource(R.string.plan_title), onBack = onBack)
    val refreshing = remember { mutableStateOf(false) }
    // weight(1f) gives the refresh area all the height left under the top bar, so the LazyColumn
    // inside can fill it.
    KPullToRefresh(
        refreshing = refreshing.value,
        onRefresh = { scope.launch { refreshWithIndicator(refreshing, sub, plans, payments, error) } },
        modifier = Modifier.weight(1f),
    ) {
      LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = KSpace.page),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // Exactly one branch runs. The first two cover every case where sub is null, so inside
        // else sub.value is non-null, which the !! reads there rely on. An error that comes after
        // data has loaded still lands in else, so the old content stays on screen.
        when {
            sub.value == null && !error.value ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        KSkeletonCard()
                        KSkeletonCard()
                    }
                }
            // Retry launches the same load as the initial LaunchedEffect, with the same state
            // holders.
            error.value && sub.value == null ->
                item { KErrorState(stringResource(R.string.network_error),
                    onRetry = { scope.launch { reloadSubscriptionScreen(sub, plans, payments, error) } }) }
            else -> {
                // The current-plan card.
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(KShape.lg)
                            .background(KColor.HeroDark),
                    ) {
                        Column(Modifier.fillMaxWidth().padding(20.dp)) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(KIcons.Card, null, Modifier.width(20.dp),
                                        tint = Color.White.copy(alpha = 0.85f))
                                    Spacer(Modifier.width(8.dp))
                                    // ifBlank swaps an empty or all-space plan name for the
                                    // no-plan label.
                                    Text(
                                        text = sub.value!!.planName.ifBlank { stringResource(R.string.plan_none) },
                                        style = MaterialTheme.typography.titleLarge,
                                        color = Color.White,
                                    )
                                }
                                StatusChip(sub.value!!.status)
                            }
                            Spacer(Modifier.height(12.dp))
                            // "Free plan" badge under the status pill.
                            if (sub.value!!.isFree) {
                                Text(
                                    text = stringResource(R.string.plan_free),
                                    style = MaterialTheme.typography.titleSmall,
                                    color = Color.White.copy(alpha = 0.9f),
                                )
                                Spacer(Modifier.height(4.dp))
                            }
                            // A negative devicesMax means there is no device limit. With
                            // devicesUsed 2 and devicesMax -1, the unlimited label stands where
                            // the maximum would be; with devicesMax 3, the plain format gets 2 and
                            // 3.
                            Text(
                                text = if (sub.value!!.devicesMax < 0)
                                    stringResource(R.string.plan_devices_used_fmt,
                                        sub.value!!.devicesUsed,
                                        stringResource(R.string.plan_devices_unlimited))
                                else stringResource(R.string.plan_devices_fmt,
                                    sub.value!!.devicesUsed, sub.value!!.devicesMax),
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.White.copy(alpha = 0.82f),
                            )
                            // Show the end date only when present.
                            sub.value!!.endsAt?.let { end ->
                                val endText = if (sub.value!!.isFree)
                                    // Free period: show when it ends.
                                    stringResource(R.string.free_until_fmt, end.take(10))
                                else
                                    stringResource(R.string.days_remaining_fmt,
                                        sub.value!!.daysRemaining) + " · " + end.take(10)
                                // endText keeps only the first ten characters of endsAt, and take
                                // returns a shorter string whole. Free plans show only that end,
                                // while paid plans put the remaining days before it.
                                Text(
                                    endText,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color.White.copy(alpha = 0.7f),
                                )
                            }
                        }
                    }
                }
                // When isUsable is false a warning banner is added. Its text depends on isFree, so
                // an ended free period and an expired paid plan read differently.
                if (!sub.value!!.isUsable)
                    item {
                        Row(
                            Modifier.fillMaxWidth().clip(KShape.sm)
                                .background(KColor.DangerSoft).padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(KIcons.Error, null, Modifier.width(18.dp), tint = KColor.Danger)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                stringResource(
                                    if (sub.value!!.isFree) R.string.free_period_ended
                                    else R.string.subscription_expired,
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                                color = KColor.Danger,
                            )
                        }
                    }
                // Billing cycle for every plan card and checkout.
                item {
                    // The selection is shared by every plan card through the selected state.
                    // PlanCard compares it against "yearly", so these keys must stay in step with
                    // that check.
                    KSegmented(
                        listOf("monthly" to stringResource(R.string.monthly), "yearly" to stringResource(R.string.yearly)),
                        selected.value, { selected.value = it },
                    )
                }
                // One card per plan from the server's plan list.
                plans.value.forEach { p ->
                    item { PlanItem(p, selected, sub, busy, payError, planToPay) }
                }
                // Payment history.
                item {
                    KSectionTitle(stringResource(R.string.payments_title))
                }
                val list = payments.value
                if (!list.isNullOrEmpty()) {
                    // Keys come from each payment's uuid, and LazyColumn rejects duplicate keys,
                    // so uuids must be unique within the list. PaymentItemContent gets the whole
                    // list and is called with the index.
                    items(list.size, key = { list[it].uuid }) {
                        PaymentItemContent(list)(it)
                    }
                } else item {
                    // Also shown when the history request failed, since reload stores a failed
                    // history as an empty list.
                    Text(
                        stringResource(R.string.no_payments),
                        color = KColor.Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Blank item: it draws nothing and only adds scroll space.
        item { Spacer(Modifier.height(96.dp)) }
      }
    }
    }

    // Payment-method picker for the chosen plan.
    val pickPlan = planToPay.value
    // pickPlan is read once into a local, so the button lambdas still hold the plan after
    // planToPay is set to null when a method is tapped.
    if (pickPlan != null) {
        AlertDialog(
            onDismissRequest = { planToPay.value = null },
            confirmButton = {
                TextButton(onClick = {
                    planToPay.value = null
                }) { Text(stringResource(R.string.close)) }
            },
            title = { Text(stringResource(R.string.choose_payment_method)) },
            text = {
                Column {
                    // Each pair is a method key and its label. The key is what checkoutWithMethod
                    // receives and what the wallet branch tests.
                    for ((method, label) in listOf(
                        "fawry" to R.string.pay_fawry,
                        "wallet" to R.string.pay_wallet,
                        "visa" to R.string.pay_visa,
                    )) {
                        KOutlineButton(
                            stringResource(label),
                            {
                                // The picker is closed first, so the code below must use the
                                // captured pickPlan, not planToPay, which is now null.
                                planToPay.value = null
                                if (method == "wallet") {
                                    // The wallet path asks for the wallet number first.
                                    walletPlan.value = pickPlan
                                } else {
                                    scope.launch {
                                        // Set before the call so the chosen plan's card shows
                                        // loading as soon as the coroutine starts.
                                        busy.value = pickPlan.id
                                        checkoutWithMethod(pickPlan, method, ctx, checkoutFailed, selected, checkout, payError, busy)
                                    }
                                }
                            },
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        )
                    }
                }
            },
        )
    }
    // Wallet number entry for a wallet checkout.
    val numberPlan = walletPlan.value
    if (numberPlan != null) {
        // Remembered inside the if, so the number lives only while this dialog is in composition,
        // and reopening the dialog starts with an empty field.
        val walletNumber = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { walletPlan.value = null },
            confirmButton = {
                TextButton(onClick = {
                    walletPlan.value = null
                    scope.launch {
                        // The dialog is closed in the same click that launches this, so the
                        // coroutine depends on the captured numberPlan and on the walletNumber
                        // state object, not on walletPlan.
                        busy.value = numberPlan.id
                        checkoutWithWallet(numberPlan, checkoutFailed, selected, walletNumber, checkout, payError, busy)
                    }
                }) { Text(stringResource(R.string.pay_now)) }
            },
            dismissButton = {
                TextButton(onClick = { walletPlan.value = null }) { Text(stringResource(R.string.close)) }
            },
            title = { Text(stringResource(R.string.wallet_number_title)) },
            text = {
                Column {
                    Text(
                        stringResource(R.string.wallet_number_body),
                        style = MaterialTheme.typography.bodySmall,
                        color = KColor.Muted,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Input is cut down to digits, at most 11 of them, so pasting "12 34-56"
                    // stores "123456". The phone keyboard type only changes which keys are
                    // offered.
                    KField(
                        value = walletNumber.value,
                        onValueChange = { v -> walletNumber.value = v.filter { it.isDigit() }.take(11) },
                        label = stringResource(R.string.wallet_number_field),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                }
            },
        )
    }
    // The pending-checkout dialog: the Fawry reference or a pending notice.
    val co = checkout.value
    // Tapping outside and the close button both clear checkout and reload, so a payment completed
    // elsewhere shows up in the plan card and the history.
    if (co != null) {
        AlertDialog(
            onDismissRequest = {
                checkout.value = null
                scope.launch { reloadSubscriptionScreen(sub, plans, payments, error) }
            },
            confirmButton = {
                TextButton(onClick = {
                    // Asks the server for the payment's status, closes the dialog and reloads the
                    // plan and payment history.
                    scope.launch { refreshPaymentAfterCheckout(co, checkout, sub, plans, payments, error) }
                }) { Text(stringResource(R.string.check_payment_status)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    checkout.value = null
                    scope.launch { reloadSubscriptionScreen(sub, plans, payments, error) }
                }) { Text(stringResource(R.string.close)) }
            },
            title = {
                Text(
                    stringResource(
                        if (co.method == "fawry") R.string.fawry_code_title
                        else R.string.payment_pending_title
                    ),
                )
            },
            text = {
                Column {
                    // The reference is shown only for fawry with a non-null fawryReference. A
                    // fawry checkout without a reference, and every method other than wallet,
                    // falls through to the last branch's text.
                    if (co.method == "fawry" && co.fawryReference != null) {
                        Text(
                            co.fawryReference,
                            style = MaterialTheme.typography.headlineMedium,
                            color = KColor.P600,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.fawry_code_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = KColor.Muted,
                        )
                        // fawryExpiry is cut to its first 16 characters, and a null expiry adds no
                        // line.
                        co.fawryExpiry?.let {
                            Text(
                                stringResource(R.string.fawry_expires, it.take(16)),
                                style = MaterialTheme.typography.bodySmall,
                                color = KColor.Muted,
                            )
                        }
                    } else if (co.method == "wallet") {
                        Text(
                            stringResource(R.string.wallet_pending_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = KColor.Muted,
                        )
                    } else {
                        Text(
                            stringResource(R.string.visa_pending_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = KColor.Muted,
                        )
                    }
                }
            },
        )
    }
    // Any non-null payError shows this dialog. The title is fixed, and msg is the text the
    // checkout code stored.
    payError.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { payError.value = null },
            confirmButton = {
                TextButton(onClick = { payError.value = null })
                { Text(stringResource(R.string.close)) }
            },
            title = { Text(stringResource(R.string.checkout_failed)) },
            text = { Text(msg, color = KColor.Muted) },
        )
    }
}

/**
 * The read helpers return state.value. Calling them inside a composable such as PlanItem
 * subscribes that composable to the state's changes.
 */
private fun readSubscription(state: MutableState<Subscription?>) = state.value

private fun readPlans(state: MutableState<List<Plan>>) = state.value

private fun readPayments(state: MutableState<List<Payment>>) = state.value

private fun readCycle(state: MutableState<String>) = state.value

private fun readError(state: MutableState<Boolean>) = state.value

private fun writeError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedId(state: MutableState<Int?>) = state.value

private fun readPayError(state: MutableState<String?>) = state.value

private fun readPlanToPay(state: MutableState<Plan?>) = state.value

private fun readCheckoutPlan(state: MutableState<Plan?>) = state.value

private fun readCheckout(state: MutableState<Checkout?>) = state.value

/**
 * Loads the subscription, then the plans, then the payment history, writing each into its state as
 * soon as it arrives. If the subscription or plans call throws, the later steps are skipped, so a
 * plans failure leaves the new subscription next to the old plan list. Example: a first load with
 * no network leaves sub null, so error becomes true and the error card shows. A later failed
 * refresh finds sub non-null, so error becomes false and the loaded content stays.
 */
internal suspend fun reload(
    subscription: MutableState<Subscription?>,
    plans: MutableState<List<Plan>>,
    history: MutableState<List<Payment>>,
    error: MutableState<Boolean>,
) {
    try {
        writeSubscription(subscription, Api.subscription())
        writePlans(plans, Api.plans())
        // A failed history request doesn't fail the reload; the history is just cleared.
        writePayments(history, runCatching { Api.payments() }.getOrNull())
        // Cleared only after both required loads have succeeded.
        writeError(error, false)
    } catch (e: Exception) {
        // Keep showing the error state only while nothing has been loaded yet.
        writeError(error, readSubscription(subscription) == null)
    }
}

private fun readFlag(state: MutableState<Boolean>) = state.value

/**
 * Reads cycle, subscription and subscribingId during composition, so the item recomposes when any
 * of them changes. A plan counts as current when the subscription's planName equals the plan's
 * name; ids are not compared.
 */
@Composable
private fun LazyItemScope.PlanItem(
    plan: Plan,
    cycle: MutableState<String>,
    subscription: MutableState<Subscription?>,
    subscribingId: MutableState<Int?>,
    payError: MutableState<String?>,
    planToPay: MutableState<Plan?>,
) {
    val selectedCycle = readCycle(cycle)
    val sub = readSubscription(subscription)
    val isCurrent = sub?.planName == plan.name
    val pendingId = readSelectedId(subscribingId)
    // Only the card whose id equals the pending id shows loading, and null means no checkout is
    // running.
    val isSubscribing = pendingId != null && pendingId == plan.id
    // remember(plan) keeps one click lambda per plan value and builds a new one when plan changes.
    // The holders it captures are the screen's remembered states.
    val onClick = remember(plan) { { selectPlan(plan, payError, planToPay) } }
    PlanCard(plan, selectedCycle, isCurrent, isSubscribing, onClick)
}

/**
 * Setting planToPay is what opens the payment-method picker in SubscriptionScreen.
 */
private fun selectPlan(plan: Plan, payError: MutableState<String?>, planToPay: MutableState<Plan?>) {
    // Clear any earlier payment error before opening the selection for a new plan.
    writePayError(payError, null)
    writePlanToPay(planToPay, plan)
}

private fun readPaymentMethod(state: MutableState<String?>) = state.value

private fun writeSubscription(state: MutableState<Subscription?>, value: Subscription) {
    state.value = value
}

private fun writePlans(state: MutableState<List<Plan>>, value: List<Plan>) {
    state.value = value
}

/**
 * A null value, which reload passes when the history request fails, becomes an empty list, so this
 * state never holds null.
 */
private fun writePayments(state: MutableState<List<Payment>>, value: List<Payment>?) {
    state.value = value.orEmpty()
}

private fun writePayError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writePlanToPay(state: MutableState<Plan?>, value: Plan?) {
    state.value = value
}

// One card per payment: receipt badge, amount and date, and the payment status.
@Composable
internal fun PaymentRow(payment: Payment) {
    KCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Only the exact status "paid" gets the accent colors, here and on the status text.
            // Any other value, including other letter casing, is muted.
            KIconBadge(
                KIcons.Receipt,
                tint = if (payment.status == "paid") KColor.P600 else KColor.Faint,
                bg = if (payment.status == "paid") KColor.P100 else KColor.SurfaceSoft,
                size = 38.dp,
                iconSize = 19.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // amount and createdAt are shown exactly as received, with no formatting.
                Text(payment.amount, style = MaterialTheme.typography.titleSmall)
                Text(payment.createdAt, color = KColor.Muted, style = MaterialTheme.typography.labelSmall)
            }
            Text(
                payment.status,
                color = if (payment.status == "paid") KColor.P600 else KColor.Muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Maps a status string to a label and a style. "active" and "trialing" get the light pill,
 * "cancelled" and "past_due" get the danger style with their own labels, and any other string
 * shows the expired label in danger style.
 */
@Composable
private fun StatusChip(status: String) {
    val (stringResId, isActive) = when (status) {
        "active" -> R.string.status_active to true
        "trialing" -> R.string.status_trial to true
        "cancelled" -> R.string.status_cancelled to false
        "past_due" -> R.string.status_past_due to false
        else -> R.string.status_expired to false
    }
    Box(
        modifier = Modifier
            .clip(KShape.pill)
            .background(if (isActive) Color.White.copy(alpha = 0.2f) else KColor.DangerSoft)
            .padding(horizontal = 12.dp, vertical = 5.dp)
    ) {
        Text(
            text = stringResource(stringResId),
            style = MaterialTheme.typography.labelSmall,
            color = if (isActive) Color.White else KColor.Danger
        )
    }
}

/**
 * Picks the minor-unit price for the cycle: "yearly" uses yearlyMinor, and any other cycle string
 * uses monthlyMinor. The current plan's card is drawn tonal.
 */
@Composable
private fun PlanCard(
    plan: Plan,
    cycle: String,
    isCurrent: Boolean,
    loading: Boolean,
    onSubscribe: () -> Unit
) {
    val price = if (cycle == "yearly") plan.yearlyMinor else plan.monthlyMinor
    KCard(tonal = isCurrent) {
        PlanCardContent(plan, price, isCurrent, onSubscribe, loading, cycle)
    }
}

// Plan name with a current-plan mark, the price for the chosen cycle, and the subscribe button.
@Composable
private fun PlanCardContent(plan: Plan, price: Long, isCurrent: Boolean, onSubscribe: () -> Unit, loading: Boolean, cycle: String) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(plan.name, style = MaterialTheme.typography.titleMedium)
            if (isCurrent) {
                Text(stringResource(R.string.current_plan), color = KColor.P600, style = MaterialTheme.typography.labelMedium)
            }
        }
        // The price line below uses String.format, which follows the default locale, so the
        // decimal separator depends on the device language. Dividing by 100.0 with two places
        // shows 5 minor units as 0.05.
        Spacer(Modifier.height(6.dp))
        // Prices are held in minor units, so 19900 is shown as "199.00 EGP".
        Text(
            "%.2f %s %s".format(
                price / 100.0, plan.currency,
                stringResource(if (cycle == "yearly") R.string.per_year else R.string.per_month),
            ),
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(12.dp))
        // loading is true only for the plan whose checkout is pending. onSubscribe runs
        // selectPlan, which opens the method picker.
        KPrimaryButton(stringResource(R.string.subscribe), onSubscribe, Modifier.fillMaxWidth(), loading = loading)
    }
}
