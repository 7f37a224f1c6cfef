/*
 * Builds the screen for sharing one device with another user by phone number: a form for the
 * phone, the scope (whole strip or chosen outlets) and a duration, followed by the existing shares
 * with a revoke button. Screen state lives in remembered MutableState holders. The delegated
 * values drive recomposition, and the holders themselves are handed to suspend helpers launched on
 * the screen's coroutine scope. A keyed LaunchedEffect loads the data, and the body shows a
 * skeleton, an error or the form depending on that state. The helpers `reload`, `shareScopeText`
 * and `shareStatusText` fetch data and format each share row.
 */
package com.jallevan.app.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.deviceState
import com.jallevan.app.data.Device
import com.jallevan.app.data.DeviceShare
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSectionTitle
import com.jallevan.app.ui.components.KSkeletonCard
import com.jallevan.app.ui.components.KTopBar
import kotlinx.coroutines.launch

/**
 * Pairs a share length in hours with its label resource. As a data class it compares by value, so
 * the chip selection test `duration == opt` works on any instance with equal fields.
 */
data class DurationOption(
    val hours: Int?,            // null = بلا انتهاء
    @StringRes val labelRes: Int
)

@Composable
fun ShareDeviceScreen(
    uuid: String,
    onBack: () -> Unit
) {
    /**
     * Each value keeps both its MutableState holder and a `by` delegate. The delegate is read
     * during composition, while the holder is what gets passed to the suspend helpers below.
     */
    val deviceState = remember { mutableStateOf<Device?>(null) }
    val device by deviceState
    val sharesState = remember { mutableStateOf<List<DeviceShare>>(emptyList()) }
    val shares by sharesState
    val errorState = remember { mutableStateOf(false) }
    val error by errorState
    val scope = rememberCoroutineScope()

    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val wholeStripState = remember { mutableStateOf(true) }
    var wholeStrip by wholeStripState
    /**
     * Holds outlet numbers, not list positions, so the selection matches `o.number` whatever order
     * the outlets arrive in.
     */
    val pickedState = remember { mutableStateOf(setOf<Int>()) }
    var picked by pickedState
    /**
     * Defaults to the first DURATIONS entry, the option whose hours is null.
     */
    val durationState = remember { mutableStateOf(DURATIONS[0]) }
    var duration by durationState
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val sendErrorState = remember { mutableStateOf<String?>(null) }
    val sendError by sendErrorState
    val sentOkState = remember { mutableStateOf(false) }
    val sentOk by sentOkState

    /**
     * Keyed on uuid, so the load runs once on entry and is cancelled and restarted if the screen
     * is shown for another device.
     */
    LaunchedEffect(uuid) { reloadShareDevice(uuid, deviceState, sharesState, errorState) }
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState

    Column(Modifier.fillMaxSize()) {
        KTopBar(title = stringResource(R.string.share_title), onBack = onBack)

        KPullToRefresh(refreshing = refreshing,
            onRefresh = { scope.launch { refreshShareDevice(refreshingState, uuid, deviceState, sharesState, errorState) } }) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = KSpace.page)
        ) {
            // Branch order matters. The skeleton appears only while nothing has loaded and there
            // is no error, and any error wins next. The else branch therefore runs only with
            // `device` non-null and `error` false, which is what makes `device!!` hold.
            when {
                device == null && !error -> KSkeletonCard()
                error -> KErrorState(stringResource(R.string.network_error),
                    onRetry = { scope.launch { reloadShareDevice(uuid, deviceState, sharesState, errorState) } })
                else -> {
                    val d = device!!
                    // ── نموذج المشاركة الجديدة ──
                    KCard {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Input is filtered on every change to digits and '+', capped at 20
                            // characters. For example, typing "010 123-45" stores "01012345",
                            // which at 8 characters is just long enough to enable the send button.
                            KField(
                                value = phone,
                                onValueChange = { v ->
                                    phone = v.filter { it.isDigit() || it == '+' }.take(20)
                                },
                                label = stringResource(R.string.share_phone_label),
                                hint = "01xxxxxxxxx"
                            )
                            Text(stringResource(R.string.share_phone_hint),
                                color = KColor.Muted, style = MaterialTheme.typography.labelSmall)

                            KSectionTitle(stringResource(R.string.share_scope_label))
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = wholeStrip,
                                    onCheckedChange = { wholeStrip = it },
                                    colors = CheckboxDefaults.colors(checkedColor = KColor.P600))
                                Text(stringResource(R.string.share_whole_strip),
                                    style = MaterialTheme.typography.bodyMedium)
                            }
                            // The outlet list appears only when the whole strip is unchecked.
                            // `picked` is not cleared when the box is ticked again, so earlier
                            // choices come back if it is unticked later.
                            if (!wholeStrip) {
                                // Sorted by outlet number so the checkboxes keep a stable order
                                // however the device lists them.
                                d.outlets.sortedBy { it.number }.forEach { o ->
                                    Row(Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically) {
                                        // Toggles by building a new immutable set, adding or
                                        // removing the number. Assigning the new set to `picked`
                                        // is what triggers recomposition.
                                        Checkbox(checked = o.number in picked,
                                            onCheckedChange = {
                                                picked = if (o.number in picked) picked - o.number
                                                         else picked + o.number
                                            },
                                            colors = CheckboxDefaults.colors(checkedColor = KColor.P600))
                                        // A blank outlet name falls back to the numbered label, so
                                        // an unnamed outlet 3 still shows a readable line.
                                        Text(o.name.ifBlank { stringResource(R.string.outlet_n, o.number) },
                                            style = MaterialTheme.typography.bodyMedium)
                                    }
                                }
                            }

                            KSectionTitle(stringResource(R.string.share_duration_label))
                            FlowRow(Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // One chip per DURATIONS entry, in list order. The chip whose
                                // option equals the current `duration` is shown as selected.
                                DURATIONS.forEach { opt ->
                                    FilterChip(selected = duration == opt,
                                        onClick = { duration = opt },
                                        label = { Text(stringResource(opt.labelRes)) })
                                }
                            }

                            // The send error text is shown only while the holder is non-null.
                            sendError?.let {
                                Text(it, color = KColor.Danger, style = MaterialTheme.typography.bodySmall)
                            }
                            if (sentOk) {
                                Text(stringResource(R.string.share_sent),
                                    color = KColor.P700, style = MaterialTheme.typography.bodySmall)
                            }

                            // The button is enabled only when the phone has at least 8 characters
                            // and the scope is non-empty, meaning the whole strip or at least one
                            // picked outlet. For example, "+2010" (5 characters) keeps it disabled
                            // even with the whole strip ticked.
                            KPrimaryButton(
                                text = stringResource(R.string.share_send),
                                onClick = {
                                    // Whole strip is sent as no outlet list; the server's message
                                    // is shown on failure (submitShare).
                                    scope.launch {
                                        // Receives the state holders themselves rather than their
                                        // current values, together with the device and share load
                                        // holders.
                                        submitShare(uuid, sendingState, sendErrorState, sentOkState, phoneState, wholeStripState,
                                            pickedState, durationState, deviceState, sharesState, errorState)
                                    }
                                },
                                loading = sending,
                                enabled = phone.length >= 8 &&
                                    (wholeStrip || picked.isNotEmpty()),
                                icon = KIcons.Add
                            )
                        }
                    }

                    // ── المشاركات الحالية ──
                    shares.takeIf { it.isNotEmpty() }?.let { list ->
                        Spacer(Modifier.height(20.dp))
                        // This section, with its spacer, is drawn only when the share list is
                        // non-empty.
                        KSectionTitle(stringResource(R.string.share_existing))
                        list.forEach { s ->
                            KCard(modifier = Modifier.padding(bottom = 8.dp),
                                padding = 12.dp) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    KIconBadge(icon = KIcons.Account, size = 38.dp, iconSize = 20.dp)
                                    Spacer(Modifier.width(10.dp))
                                    Column(Modifier.weight(1f)) {
                                        // Shows the user name when present, otherwise the phone,
                                        // otherwise an empty string.
                                        Text(s.userName ?: s.userPhone.orEmpty(),
                                            fontWeight = FontWeight.SemiBold,
                                            style = MaterialTheme.typography.bodyMedium)
                                        Text(shareScopeText(s),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = KColor.Muted)
                                        // The colour follows the raw status: accepted and pending
                                        // get their own colours, and every other value is drawn
                                        // faint.
                                        Text(shareStatusText(s),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = when (s.status) {
                                                "accepted" -> KColor.P700
                                                "pending" -> KColor.Warn
                                                else -> KColor.Faint
                                            })
                                    }
                                    // Only pending and accepted shares get a revoke button.
                                    // Expired and any other statuses are listed without one.
                                    if (s.status == "pending" || s.status == "accepted") {
                                        TextButton(onClick = {
                                            scope.launch {
                                                revokeShareAndReload(uuid, s, deviceState, sharesState, errorState)
                                            }
                                        }, content = shareRevokeButtonText)
                                    }
                                }
                            }
                        }
                    }
                    // Bottom padding so the last card can scroll clear of the screen edge.
                    Spacer(Modifier.height(40.dp))
                }
            }
        }
        }  // /KPullToRefresh
    }
}

/**
 * Chip options in display order, with hours of none, 24, 168 (24 × 7) and 720 (24 × 30). The first
 * entry is also the form's default.
 */
private val DURATIONS = listOf(
    DurationOption(null, R.string.share_duration_forever),
    DurationOption(24, R.string.share_duration_day),
    DurationOption(24 * 7, R.string.share_duration_week),
    DurationOption(24 * 30, R.string.share_duration_month)
)

/** Refetch the device and its share list; the error state shows only when nothing has loaded yet. */
internal suspend fun reload(
    uuid: String,
    device: MutableState<Device?>,
    shares: MutableState<List<DeviceShare>>,
    loadError: MutableState<Boolean>
) {
    // The two fetches run in order. If the device call succeeds but the share call throws, the
    // device is updated while the old share list stays.
    try {
        device.value = Api.deviceState(uuid)
        shares.value = Api.deviceShares(uuid)
        loadError.value = false
    } catch (e: Exception) {
        // Any exception from either call lands here. Because the flag is derived from whether a
        // device is already held, a failed refresh after a successful load leaves the flag false.
        loadError.value = device.value == null
    }
}

/**
 * A null outletNumbers means the share covers the whole strip. Otherwise the numbers are joined
 * with "، " into the format string, so [1, 3] becomes "1، 3".
 */
@Composable
@ReadOnlyComposable
internal fun shareScopeText(s: DeviceShare): String =
    if (s.outletNumbers == null) stringResource(R.string.share_whole_strip)
    else stringResource(R.string.share_scope_outlets_fmt,
        s.outletNumbers.joinToString("، "))

/**
 * Any status other than pending, accepted or expired, including unknown values, is shown as
 * revoked. An accepted share without an expiry uses the plain accepted text.
 */
@Composable
@ReadOnlyComposable
internal fun shareStatusText(s: DeviceShare): String = when (s.status) {
    "pending" -> stringResource(R.string.share_status_pending)
    "accepted" -> if (s.expiresAt != null)
        // Only the first ten characters of `expiresAt` are shown, and a shorter string passes
        // through whole.
        stringResource(R.string.share_status_accepted_until, s.expiresAt.take(10))
    else stringResource(R.string.share_status_accepted)
    "expired" -> stringResource(R.string.share_status_expired)
    else -> stringResource(R.string.share_status_revoked)
}
