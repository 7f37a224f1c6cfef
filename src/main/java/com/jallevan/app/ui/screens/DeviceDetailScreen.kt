/*
 * Shows one power strip and lets its user switch outlets, rename things, change outlet options and
 * delete the strip. A polling loop and pull-to-refresh fill shared MutableState holders (device,
 * error, telemetry, timers, timer history and the optimistic outlet map), and every part of the
 * screen reads them. The reload function fetches the device state, then today's telemetry, then
 * the timers; where an outlet was switched recently, it lays that requested state over the fetched
 * one. The screen renders a skeleton, an error or a two-column grid depending on whether a device
 * is present and the error flag is set. Dialogs open when nullable or boolean state is set from
 * tile and button callbacks.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.OutletState
import com.jallevan.app.data.OutletTimer
import com.jallevan.app.data.Telemetry
import com.jallevan.app.data.deviceState
import com.jallevan.app.data.telemetry
import com.jallevan.app.data.timers
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.TimeFmt
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KDangerButton
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSkeletonCard
import com.jallevan.app.ui.components.KStatusPill
import com.jallevan.app.ui.components.KSwitch
import com.jallevan.app.ui.components.KTopBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loads the device state, today's telemetry and the timers. An outlet whose switch was moved
 * less than 10 s ago keeps the requested state over the fetched one; expired entries are dropped.
 * A failed device fetch keeps what is shown and sets the error only when nothing has loaded yet.
 */
internal suspend fun reload(
    uuid: String,
    optimisticUntil: MutableState<Map<Int, Pair<Boolean, Long>>>,
    device: MutableState<Device?>, error: MutableState<Boolean>,
    telemetry: MutableState<Telemetry?>, timers: MutableState<List<OutletTimer>>,
    timerHistory: MutableState<List<OutletTimer>>,
) {
    // Only the device fetch decides the error flag; telemetry and timers are fetched afterwards
    // even when this fetch fails.
    try {
        val d = Api.deviceState(uuid)
        val now = System.currentTimeMillis()
        // Entries are pruned before use with a strict comparison, so an entry expiring at 5000 is
        // already dropped when now is 5000; the pruned map is written back so it does not grow.
        optimisticUntil.value = optimisticUntil.value.filterValues { it.second > now }
        // The map is keyed by outlet number and its first value is the requested on-state; e.g.
        // the entry 2 to (true, now+5000) shows outlet 2 as on even if the fetch says off, while
        // outlets without an entry keep the fetched value.
        device.value = d.copy(outlets = d.outlets.map { o -> optimisticUntil.value[o.number]?.let { o.copy(on = it.first) } ?: o })
        error.value = false
    } catch (e: Exception) {
        // With a device already shown, a failed poll leaves it on screen and the flag false; only
        // a first load that fails turns the error view on.
        error.value = device.value == null
    }
    // A failed telemetry fetch keeps the previous telemetry value instead of clearing it.
    runCatching { telemetry.value = Api.telemetry(uuid, "today") }
    // The result is destructured as (active, history), and both lists are assigned only together
    // when the call succeeds.
    runCatching { Api.timers(uuid).let { (active, history) -> timers.value = active; timerHistory.value = history } }
}

/** Device detail: outlets grid, power and telemetry, timers, and the device's own actions. */
@Composable
fun DeviceDetailScreen(
    uuid: String,
    onBack: () -> Unit,
    onEnergyFor: (String) -> Unit,
    onScheduleFor: (String) -> Unit,
    onChangeWifi: (String) -> Unit,
    onShare: (String) -> Unit,
) {
    // Scope tied to this composition; coroutines launched from buttons and dialogs are cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    // Null until the first successful fetch; the title, the body and the rename dialog all check
    // this value.
    val device = remember { mutableStateOf<Device?>(null) }
    val error = remember { mutableStateOf(false) }
    val telemetry = remember { mutableStateOf<Telemetry?>(null) }
    val timers = remember { mutableStateOf<List<OutletTimer>>(emptyList()) }
    val timerHistory = remember { mutableStateOf<List<OutletTimer>>(emptyList()) }
    // Outlet number to (requested on-state, expiry in epoch milliseconds), as read by reload.
    val optimisticUntil = remember { mutableStateOf<Map<Int, Pair<Boolean, Long>>>(emptyMap()) }
    // Set of outlet numbers that is handed to every outlet tile.
    val pending = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // When non-null, this outlet's rename dialog is shown; clearing it closes the dialog.
    val renameTarget = remember { mutableStateOf<OutletState?>(null) }
    // When non-null, the options dialog for this outlet is shown.
    val outletOptions = remember { mutableStateOf<OutletState?>(null) }
    val renameDevice = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Drives the pull-to-refresh indicator.
    val refreshing = remember { mutableStateOf(false) }

    // Live state: reload every 8 s while the screen is shown, as Home does.
    LaunchedEffect(uuid) {
        reloadDetail(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory)
        // The delay comes before each later reload, so polls are 8 s apart plus however long a
        // reload takes.
        while (true) {
            delay(8000)
            reloadDetail(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory)
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The title stays empty until the device has loaded.
        KTopBar(device.value?.name.orEmpty(), onBack = onBack)
        KPullToRefresh(
            refreshing = refreshing.value,
            onRefresh = { scope.launch { refreshDetail(refreshing, uuid, optimisticUntil, device, error, telemetry, timers, timerHistory) } },
        ) {
            val d = device.value
            when {
                // Skeleton only while nothing has loaded and no error has been recorded.
                d == null && !error.value -> Column(Modifier.padding(horizontal = KSpace.page)) { KSkeletonCard() }
                // Error view with a retry; it only appears when no device is shown.
                d == null -> KErrorState(stringResource(R.string.network_error)) {
                    scope.launch { reloadScreen(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory) }
                }
                else -> LazyVerticalGrid(
                    GridCells.Fixed(2),
                    Modifier.fillMaxSize().padding(horizontal = KSpace.page),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The summary spans both columns of the two-column grid.
                    item(span = { GridItemSpan(maxLineSpan) }) { DeviceSummaryCard(d, telemetry.value) }
                    // Only outlets for which d.allowsOutlet returns true become tiles.
                    val outlets = d.outlets.filter { d.allowsOutlet(it.number) }.sortedWith(OutletNumberComparator())
                    // Each tile is keyed by outlet number and spans one column, so outlets are
                    // laid out two per row.
                    items(
                        outlets.size,
                        ItemKeyFunction({ (it as OutletState).number }, outlets),
                        GridItemSpanFunction({ _, _ -> GridItemSpan(1) }, outlets),
                        ContentTypeFunction(NullKeyFunction, outlets),
                    ) { index -> OutletGridItemContent(outlets, index, d, scope, pending, optimisticUntil, device, renameTarget, outletOptions) }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Whole-strip switch, confirmed by polling the device (confirmedMaster).
                            KOutlineButton(stringResource(R.string.all_on), {
                                // After the master command, the screen reloads so the tiles show
                                // the result; both buttons are disabled while the strip is
                                // offline.
                                scope.launch { masterOn(d); reloadDetail(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory) }
                            }, Modifier.weight(1f), enabled = d.online, icon = KIcons.PowerOn)
                            KOutlineButton(stringResource(R.string.all_off), {
                                scope.launch { masterOff(d); reloadDetail(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory) }
                            }, Modifier.weight(1f), enabled = d.online, icon = KIcons.PowerLoss)
                        }
                    }
                    // The timer card is left out entirely when there are neither active timers nor
                    // history.
                    if (timers.value.isNotEmpty() || timerHistory.value.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            KCard(Modifier.fillMaxWidth()) {
                                Column {
                                    // Active timers get a cancel action that cancels the timer and
                                    // reloads.
                                    timers.value.forEach { t ->
                                        TimerRow(t, KIcons.Timer) { scope.launch { cancelTimerAndReload(t, uuid, optimisticUntil, device, error, telemetry, timers, timerHistory) } }
                                    }
                                    // History rows pass no cancel action, so TimerRow shows their
                                    // status or failure reason instead.
                                    timerHistory.value.forEach { t -> TimerRow(t, KIcons.History, null) }
                                }
                            }
                        }
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            KOutlineButton(stringResource(R.string.energy_details), { onEnergyFor(uuid) }, icon = KIcons.Meter)
                            KOutlineButton(stringResource(R.string.schedule_add), { onScheduleFor(uuid) }, icon = KIcons.Schedules)
                            // Managing the strip itself is for its owner, not for a guest it is shared with.
                            if (d.canManage) {
                                KOutlineButton(stringResource(R.string.rename), { renameDevice.value = true }, icon = KIcons.Edit)
                                KOutlineButton(stringResource(R.string.change_wifi), { onChangeWifi(uuid) }, icon = KIcons.Wifi)
                                KOutlineButton(stringResource(R.string.share_device), { onShare(uuid) }, icon = KIcons.Account)
                                KDangerButton(stringResource(R.string.delete_device), { confirmDelete.value = true })
                            }
                            // Bottom space so the last button is not flush with the screen edge.
                            Spacer(Modifier.height(32.dp))
                        }
                    }
                }
            }
        }
    }

    // The dialogs are composed outside the grid and read the current device again.
    val d = device.value
    // The device rename dialog needs a loaded device to prefill its name.
    if (renameDevice.value && d != null) {
        NameDialog(stringResource(R.string.rename), d.name, { renameDevice.value = false }) { name ->
            scope.launch { renameDeviceAndReload(uuid, name, renameDevice, optimisticUntil, device, error, telemetry, timers, timerHistory) }
        }
    }
    // The outlet rename dialog is prefilled with the outlet's current name.
    renameTarget.value?.let { o ->
        NameDialog(stringResource(R.string.rename_outlet), o.name, { renameTarget.value = null }) { name ->
            scope.launch { renameOutletAndReload(uuid, o, name, renameTarget, optimisticUntil, device, error, telemetry, timers, timerHistory) }
        }
    }
    // The dialog keeps the outlet snapshot it was opened with, so each switch sends the negation
    // of that snapshot's value.
    outletOptions.value?.let { o ->
        // Outlet options: its load monitoring and critical flag, each saved on its own.
        AlertDialog(
            onDismissRequest = { outletOptions.value = null },
            title = { Text(o.name.ifBlank { stringResource(R.string.outlet_n, o.number) }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OptionRow(stringResource(R.string.outlet_monitor_load), o.monitorLoad) {
                        scope.launch {
                            // Only the monitoring flag is sent and the other arguments are null; a
                            // failed call is ignored, but the dialog still closes and the reload
                            // shows the stored value.
                            runCatching { Api.updateOutletMonitoring(uuid, o.number, !o.monitorLoad, null, null, null) }
                            outletOptions.value = null
                            reloadDetail(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory)
                        }
                    }
                    OptionRow(stringResource(R.string.outlet_critical), o.isCritical) {
                        scope.launch {
                            // Only the critical flag is sent, negated, in the last argument; the
                            // other arguments are null.
                            runCatching { Api.updateOutletMonitoring(uuid, o.number, null, null, null, !o.isCritical) }
                            outletOptions.value = null
                            reloadDetail(uuid, optimisticUntil, device, error, telemetry, timers, timerHistory)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { outletOptions.value = null }) { Text(stringResource(R.string.close)) } },
        )
    }
    // The flag is cleared before deletion starts, so the dialog closes at once.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            text = { Text(stringResource(R.string.delete_device_confirm)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete.value = false; scope.launch { deleteDeviceAndClose(uuid, onBack) } }) {
                    Text(stringResource(R.string.delete), color = KColor.Danger)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text(stringResource(R.string.close)) } },
        )
    }
}

/** One outlet tile: switch (spinner while its command is in flight), name, state and power. */
@Composable
fun OutletCard(outlet: OutletState, inFlight: Boolean, online: Boolean, onToggle: (Boolean) -> Unit, onRename: (() -> Unit)?, onOptions: (() -> Unit)?) {
    // The tile is tonal while the outlet is on.
    KCard(Modifier.fillMaxWidth(), tonal = outlet.on, padding = 14.dp) {
        Column {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Icon(KIcons.outletIcon(outlet.name), null, tint = if (outlet.on) KColor.P600 else KColor.Faint, modifier = Modifier.size(22.dp))
                // The switch asks for the opposite of the current state, is disabled while offline
                // and shows pending while a command is in flight.
                KSwitch(outlet.on, { onToggle(!outlet.on) }, enabled = online, pending = inFlight)
            }
            Spacer(Modifier.height(10.dp))
            // A blank name falls back to the numbered outlet label.
            Text(outlet.name.ifBlank { stringResource(R.string.outlet_n, outlet.number) }, style = MaterialTheme.typography.titleSmall, maxLines = 1)
            // The power text is appended only when powerW is non-null, giving e.g. the on label, a
            // dot, then the formatted watts.
            Text(
                stringResource(if (outlet.on) R.string.state_on else R.string.state_off) +
                    (outlet.powerW?.let { " · " + stringResource(R.string.watts_fmt, it) } ?: ""),
                style = MaterialTheme.typography.labelSmall, color = KColor.Muted,
            )
            // The action row is left out when neither callback is given.
            if (onRename != null || onOptions != null) {
                Row {
                    onRename?.let { Icon(KIcons.Edit, stringResource(R.string.rename_outlet), tint = KColor.Muted, modifier = Modifier.clickable(onClick = it).padding(6.dp).size(18.dp)) }
                    onOptions?.let { Icon(KIcons.Settings, stringResource(R.string.outlet_options), tint = KColor.Muted, modifier = Modifier.clickable(onClick = it).padding(6.dp).size(18.dp)) }
                }
            }
        }
    }
}

/**
 * Header card with location, online pill, sharing banner, power now, today's energy, voltage,
 * signal, Wi-Fi network and a per-outlet power list.
 */
@Composable
private fun DeviceSummaryCard(d: Device, t: Telemetry?) {
    KCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Shows the room, else the model, else nothing.
                Text(d.room ?: d.model.orEmpty(), style = MaterialTheme.typography.bodySmall, color = KColor.Muted)
                KStatusPill(d.online, stringResource(R.string.online), stringResource(R.string.offline))
            }
            if (d.isShared) {
                // A shared device with no sharedOutlets list gets the whole-device banner;
                // otherwise it gets the partial banner.
                Text(stringResource(if (d.sharedOutlets == null) R.string.shared_whole_banner else R.string.shared_partial_banner), style = MaterialTheme.typography.labelSmall, color = KColor.P700)
            }
            // Telemetry power wins; without it the non-null outlet powers are summed, e.g. 40.0,
            // null and 15.5 give 55.5 W.
            Text(stringResource(R.string.power_now) + ": " + stringResource(R.string.watts_fmt, t?.currentPowerW ?: d.outlets.mapNotNull { it.powerW }.sum()), style = MaterialTheme.typography.titleMedium)
            // Today's energy, voltage and signal lines appear only when telemetry and that field
            // are present.
            t?.let { Text(stringResource(R.string.today_kwh_fmt, it.totalKwh), style = MaterialTheme.typography.bodySmall, color = KColor.Muted) }
            t?.voltageV?.let { Text(stringResource(R.string.volts_fmt, it), style = MaterialTheme.typography.bodySmall, color = KColor.Muted) }
            t?.rssi?.let { Text(stringResource(R.string.signal) + ": " + stringResource(R.string.dbm_fmt, it), style = MaterialTheme.typography.bodySmall, color = KColor.Muted) }
            Text(stringResource(R.string.device_wifi_network) + ": " + (d.wifiSsid ?: stringResource(R.string.device_wifi_unknown)), style = MaterialTheme.typography.bodySmall, color = KColor.Muted)
            // Outlets drawing power, highest first.
            d.outlets.filter { (it.powerW ?: 0.0) > 0 }.sortedWith(OutletPowerComparator()).forEach { o ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(o.name.ifBlank { stringResource(R.string.outlet_n, o.number) }, style = MaterialTheme.typography.labelMedium)
                    Text(stringResource(R.string.watts_fmt, o.powerW ?: 0.0), style = MaterialTheme.typography.labelMedium, color = KColor.P700)
                }
            }
        }
    }
}

/** A timer line: outlet, on/off, when; active timers carry a cancel button. */
@Composable
private fun TimerRow(t: OutletTimer, icon: androidx.compose.ui.graphics.vector.ImageVector, onCancel: (() -> Unit)?) {
    // Icon, then a text that fills the width, then an optional cancel icon.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = KColor.P600, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // listOfNotNull drops missing parts: the name falls back to the numbered label, any action
        // other than "on" reads as off, and only history rows add failureReason, else status.
        Text(
            listOfNotNull(
                t.outletName ?: t.outletNumber?.let { stringResource(R.string.outlet_n, it) },
                stringResource(if (t.action == "on") R.string.state_on else R.string.state_off),
                TimeFmt.localClock(t.executesAt),
                if (onCancel == null) t.failureReason ?: t.status else null,
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f),
        )
        // The cancel icon uses the cancelled-status text as its accessibility description.
        onCancel?.let { Icon(KIcons.Close, stringResource(R.string.status_cancelled), tint = KColor.Danger, modifier = Modifier.clickable(onClick = it).padding(4.dp).size(18.dp)) }
    }
}

/**
 * A label that fills the row, with a switch at the end; the toggle callback ignores the new value.
 */
@Composable
private fun OptionRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        KSwitch(checked, onToggle)
    }
}

/** Name editor shared by the device and outlet rename dialogs. */
@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The initial text is read once when the dialog enters composition; edits then stay local
    // until saved.
    val name = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { KField(name.value, { name.value = it }, stringResource(R.string.field_name)) },
        confirmButton = { TextButton(onClick = { onSave(name.value.trim()) }, enabled = name.value.isNotBlank()) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}
