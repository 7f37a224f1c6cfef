package com.jallevan.app.ui.screens

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.jallevan.app.data.Checkout
import com.jallevan.app.data.Payment
import com.jallevan.app.data.Plan
import com.jallevan.app.data.Subscription
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KTopBar
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SubscriptionScreen(onBack: (() -> Unit)? = null) {
    val sub = remember { mutableStateOf<Subscription?>(null) }
    val plans = remember { mutableStateOf<List<Plan>?>(null) }
    val payments = remember { mutableStateOf<List<Payment>?>(null) }
    // This value is passed as the second argument to every checkout call, and PlanCard receives it
    // to change.
    val selected = remember { mutableStateOf("yearly") }     // yearly pre-selected
    val error = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf<Plan?>(null) }
    val payError = remember { mutableStateOf<String?>(null) }
    val planToPay = remember { mutableStateOf<Plan?>(null) }
    val walletPlan = remember { mutableStateOf<Plan?>(null) }
    val checkout = remember { mutableStateOf<Checkout?>(null) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource can only be called during composition, and the checkout
    // coroutines that need this text run outside it.
    val checkoutFailed = stringResource(R.string.checkout_failed)
    // Clears the error flag before fetching, and on failure leaves sub, plans and payments as they
    // were. Cancellation is rethrown so a leaving screen stops the load instead of showing an
    // error.
    suspend fun reload() {
        error.value = false
        runCatching {
            val b = ProApi.bootstrap()
            sub.value = Subscription.from(b)
            // A missing "plans" array gives an empty list rather than null, so no plan cards are
            // drawn.
            plans.value = b.optJSONArray("plans")?.let { Plan.fromList(it) }.orEmpty()
            payments.value = Payment.fromList(b.optJSONArray("payments"))
        }.onFailure { e ->
            if (e is CancellationException) throw e   // never swallow scope cancellation
            error.value = true
        }
    }
    // Keyed on Unit, so this loads once when the screen enters composition. Later loads come from
    // pull-to-refresh, retry, or closing a checkout.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxSize()) {
    KTopBar(stringResource(R.string.plan_title), onBack = onBack)
    val refreshing = remember { mutableStateOf(false) }
    KPullToRefresh(
        refreshing = refreshing.value,
        onRefresh = { refreshing.value = true; scope.launch { reload(); refreshing.value = false } },
        modifier = Modifier.weight(1f),
    ) {
      LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = KSpace.page),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // The else branch is reached only when sub is non-null, which makes the sub.value!! reads
        // below hold. A failed refresh while data is present sets error but keeps showing the last
        // loaded data, because reload never clears sub.
        when {
            sub.value == null && !error.value ->
                item { Box(Modifier.fillMaxWidth()) }   // content-less placeholder row
            error.value && sub.value == null ->
                item { KErrorState(stringResource(R.string.network_error),
                    onRetry = { scope.launch { reload() } }) }
            else -> {
                // The current-plan card.
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(KShape.lg)
                            .background(KColor.heroDark),
                    ) {
                        Column(Modifier.fillMaxWidth().padding(20.dp)) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(KIcons.card, null, Modifier.width(20.dp),
                                        tint = Color.White.copy(alpha = 0.85f))
                                    Spacer(Modifier.width(8.dp))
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
                                Text(
                                    endText,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color.White.copy(alpha = 0.7f),
                                )
                            }
                        }
                    }
                }
                // Warns that the plan can no longer be used. The text depends on whether the
                // lapsed plan was free or paid.
                if (!sub.value!!.isUsable)
                    item {
                        Row(
                            Modifier.fillMaxWidth().clip(KShape.sm)
                                .background(KColor.dangerSoft).padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(KIcons.error, null, Modifier.width(18.dp), tint = KColor.danger)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                stringResource(
                                    if (sub.value!!.isFree) R.string.free_period_ended
                                    else R.string.subscription_expired,
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                                color = KColor.danger,
                            )
                        }
                    }
                // One card per plan from the server's plan list.
                plans.value?.forEach { p ->
                    item { PlanCard(p, selected, sub, busy, payError, planToPay) }
                }
                // Payment history.
                item {
                }
                val list = payments.value
                if (!list.isNullOrEmpty()) {
                    // Compose requires unique item keys, so two payments with the same uuid would
                    // fail at layout.
                    items(list, key = { it.uuid }) {
                        PaymentRow(it)
                    }
                } else item { }
            }
        }
        item { }
      }
    }
    }

    // Payment-method picker for the chosen plan.
    val pickPlan = planToPay.value
    if (pickPlan != null) {
        AlertDialog(
            onDismissRequest = { planToPay.value = null },
            confirmButton = {
                TextButton(onClick = {
                    planToPay.value = null
                }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.pay_method_title)) },
            text = {
                Column {
                    for ((method, label) in listOf(
                        "fawry" to R.string.pay_fawry,
                        "wallet" to R.string.pay_wallet,
                        "visa" to R.string.pay_visa,
                    )) {
                        KOutlineButton(
                            stringResource(label),
                            {
                                // Closes the picker first. pickPlan is a captured local, so
                                // clearing planToPay does not lose the plan the coroutine uses.
                                planToPay.value = null
                                if (method == "wallet") {
                                    // The wallet path asks for the wallet number first.
                                    walletPlan.value = pickPlan
                                } else {
                                    scope.launch {
                                        // Marks which plan has a checkout in flight. It is cleared
                                        // after both success and failure.
                                        busy.value = pickPlan
                                        runCatching {
                                            ProApi.checkout(pickPlan, selected.value, method, null)
                                        }.onSuccess { co ->
                                            checkout.value = co
                                            // Stores the checkout before leaving the app for the
                                            // redirect, so the pending dialog is already up when
                                            // the user returns. Without a redirectUrl, only the
                                            // dialog appears.
                                            co.redirectUrl?.let { url ->
                                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                            }
                                        }.onFailure { e ->
                                            if (e is CancellationException) throw e
                                            payError.value = checkoutFailed
                                        }
                                        busy.value = null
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
        // Remembered inside the if, so this state leaves composition when the dialog closes and
        // each new opening starts from an empty number.
        val walletNumber = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { walletPlan.value = null },
            confirmButton = {
                TextButton(onClick = {
                    walletPlan.value = null
                    scope.launch {
                        busy.value = numberPlan
                        runCatching {
                            // walletPlan is already null at this point, but walletNumber is still
                            // the same state object, so the number typed so far is sent.
                            // selected.value is read when the call runs.
                            ProApi.checkout(numberPlan, selected.value, "wallet", walletNumber.value)
                        }.onSuccess { co ->
                            checkout.value = co
                        }.onFailure { e ->
                            if (e is CancellationException) throw e
                            payError.value = checkoutFailed
                        }
                        busy.value = null
                    }
                }) { Text(stringResource(R.string.pay_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { walletPlan.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.wallet_number_field)) },
            text = {
                Column {
                    Text(
                        stringResource(R.string.wallet_number_body),
                        style = MaterialTheme.typography.bodySmall,
                        color = KColor.muted,
                    )
                    Spacer(Modifier.height(12.dp))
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
    if (co != null) {
        // Closing the dialog reloads, since the payment may have finished while it was open.
        AlertDialog(
            onDismissRequest = {
                checkout.value = null
                scope.launch { reload() }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // On the JVM, Kotlin's CancellationException is an alias of
                        // java.util.concurrent.CancellationException, so the check below rethrows
                        // coroutine cancellation. Other poll failures leave the dialog unchanged.
                        runCatching {
                            ProApi.pollCheckout(co.paymentId).status
                        }.onSuccess { nextStatus ->
                            checkout.value = co.copy(status = nextStatus)
                            // Only these three statuses trigger a reload. Any other status keeps
                            // the dialog open, showing the status returned by the latest poll.
                            if (nextStatus == "succeeded" || nextStatus == "failed" || nextStatus == "canceled") {
                                reload()
                            }
                        }.onFailure { if (it is java.util.concurrent.CancellationException) throw it }
                    }
                }) { Text(stringResource(R.string.pay_done)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    checkout.value = null
                    scope.launch { reload() }
                }) { Text(stringResource(R.string.cancel)) }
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
                    // A Fawry checkout without a reference falls through to the last branch and
                    // shows the card-payment pending text.
                    if (co.method == "fawry" && co.fawryReference != null) {
                        Text(
                            co.fawryReference,
                            style = MaterialTheme.typography.headlineMedium,
                            color = KColor.p600,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.fawry_code_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = KColor.muted,
                        )
                        co.fawryExpiry?.let {
                            Text(
                                stringResource(R.string.fawry_expires, it.take(16)),
                                style = MaterialTheme.typography.bodySmall,
                                color = KColor.muted,
                            )
                        }
                    } else if (co.method == "wallet") {
                        Text(
                            stringResource(R.string.wallet_pending_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = KColor.muted,
                        )
                    } else {
                        Text(
                            stringResource(R.string.visa_pending_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = KColor.muted,
                        )
                    }
                }
            },
        )
    }
    // Composed after the other dialogs, so a checkout failure shows above any dialog that is still
    // open.
    payError.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { payError.value = null },
            confirmButton = {
                TextButton(onClick = { payError.value = null })
                { Text(stringResource(R.string.ok)) }
            },
            title = { Text(stringResource(R.string.checkout_failed)) },
            text = { Text(msg, color = KColor.muted) },
        )
    }
}
