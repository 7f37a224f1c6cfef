package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Diag
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KTextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun namingStepValue(state: MutableState<String>) = state.value
private fun namingStepFlag(state: MutableState<Boolean>) = state.value
private fun setNamingStepFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * The work runs inside the caller's scope, so cancelling that scope also cancels the naming step.
 * The call returns right after launching, without waiting for it to finish.
 */
private fun launchNamingStep(
    scope: CoroutineScope,
    strips: List<String>,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    name: String,
) {
    scope.launch { namingStepCoroutine(strips, onDone, saving, name) }
}

/** A blocked step shows a plain-language reason and the next actions to take.
 *  Copy comes from the code map. */
@Composable
private fun FailedStep(
    failure: Pair<String, String>?,
    onRetry: () -> Unit,
    onStartOver: () -> Unit,
    onOpenLocation: () -> Unit,
    onAlreadyConnected: () -> Unit,
) {
    // Codes not listed here, and a null failure, fall through to the generic title. Several codes
    // share copy: PROTOCOL_REJECTED and ROUTER_CONNECTION_TIMEOUT both show the router text, and
    // the limit, subscription, reboot and generic cases reuse the gateway action body.
    val (titleRes, bodyRes) = when (failure?.first) {
        "DEVICE_WIFI_NOT_FOUND" -> R.string.fail_not_found to R.string.fail_not_found_action
        "DEVICE_CONNECTION_FAILED" -> R.string.fail_join to R.string.fail_join_action
        "WIFI_PASSWORD_WRONG" -> R.string.fail_password_wrong to R.string.fail_password_wrong_action
        "PROTOCOL_REJECTED" -> R.string.fail_router to R.string.fail_router_action
        "PERMISSION_DENIED" -> R.string.fail_permission to R.string.fail_permission_action
        "LOCATION_SERVICES_OFF" -> R.string.fail_location_off to R.string.fail_location_off_action
        "WIFI_DISABLED" -> R.string.fail_wifi_off to R.string.fail_wifi_off_action
        "USER_CANCELLED_WIFI_JOIN" -> R.string.fail_cancelled to R.string.fail_cancelled_action
        "DEVICE_WIFI_REJECTED" -> R.string.fail_wifi_rejected to R.string.fail_wifi_rejected_action
        "PLAN_DEVICE_LIMIT_REACHED" -> R.string.device_limit to R.string.fail_gateway_action
        "DEVICE_NOT_FOUND_AFTER_REBOOT" -> R.string.fail_gateway to R.string.fail_gateway_action
        "ROUTER_CONNECTION_TIMEOUT" -> R.string.fail_router to R.string.fail_router_action
        "TCP_30300_FAILED" -> R.string.fail_setup_dead to R.string.fail_setup_dead_action
        "SUBSCRIPTION_EXPIRED" -> R.string.subscription_expired to R.string.fail_gateway_action
        else -> R.string.fail_generic to R.string.fail_gateway_action
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(80.dp).clip(CircleShape)
                .background(KColor.dangerSoft),
            contentAlignment = Alignment.Center,
        ) { Icon(KIcons.error, null, Modifier.size(38.dp), tint = KColor.danger) }
        Spacer(Modifier.height(20.dp))
        Text(
            stringResource(titleRes),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // Multi-line copy renders left-aligned at full width; single-line copy stays centered.
        val body = stringResource(bodyRes)
        // Only an explicit newline in the resource switches layout. A long single-line body that
        // wraps on screen stays centered.
        val multi = body.contains('\n')
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            color = KColor.muted,
            textAlign = if (multi) TextAlign.Start else TextAlign.Center,
            modifier = if (multi) Modifier.fillMaxWidth() else Modifier,
        )
        // Support triage: the failure code and service, plus the on-phone diagnostic tail.
        if (failure != null) {
            Spacer(Modifier.height(10.dp))
            // Rendered as "CODE · second", for example "WIFI_DISABLED · wifi".
            Text(
                "${failure.first} · ${failure.second}",
                style = MaterialTheme.typography.labelSmall,
                color = KColor.faint,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The diagnostic tail is printed even when failure is null, so support still sees recent
        // on-phone lines on the generic screen.
        Diag.tail(8).forEach { line ->
            Text(line, style = MaterialTheme.typography.labelSmall, color = KColor.faint)
        }
        Spacer(Modifier.height(24.dp))
        KPrimaryButton(stringResource(R.string.try_again), onClick = onRetry, leadingIcon = KIcons.refresh)
        Spacer(Modifier.height(10.dp))
        // The matching is by exact code string, so the string must equal the one used in the title
        // mapping above.
        if (failure?.first == "LOCATION_SERVICES_OFF") {
            // Direct route to the system location toggle.
            KOutlineButton(
                stringResource(R.string.open_location_settings),
                onOpenLocation,
            )
            Spacer(Modifier.height(10.dp))
        }
        // A null failure is never in this list, so the generic screen offers only retry and start
        // over. LOCATION_SERVICES_OFF gets both this button and the settings button above it.
        if (failure?.first in listOf(
                "DEVICE_WIFI_NOT_FOUND",
                "LOCATION_SERVICES_OFF",
            )
        ) {
            // Lets the user go on as if the device were already connected.
            KOutlineButton(
                stringResource(R.string.already_connected_btn),
                onAlreadyConnected,
            )
            Spacer(Modifier.height(10.dp))
        }
        KTextButton(stringResource(R.string.start_over), onClick = onStartOver)
    }
}
