/*
 * Builds the home screen: a greeting header with an unread-notifications bell, a hero card with an
 * add-strip button, a scrolling row of quick actions, an energy bill card and the device list, all
 * inside pull-to-refresh. Device data is read from DevicesStore, which HomeScreen reloads on entry
 * and then every 8 seconds. The list section chooses skeleton, error, empty state or cards from
 * two things: whether that data is null and whether the last load failed. confirmedToggle and
 * confirmedMaster first update DevicesStore optimistically and then send the command through Api.
 * If the send succeeds they poll the device state into the store, and if it fails they fetch the
 * real state once so the optimistic value is replaced. DeviceCard draws one device and reports
 * outlet taps through its onToggle callback, leaving the sending to the caller.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.notifications
import com.jallevan.app.data.deviceState
import com.jallevan.app.data.Device
import com.jallevan.app.data.Session
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KIconButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KStatusPill
import kotlinx.coroutines.launch

/**
 * Confirmed toggle: the optimistic change is applied immediately, the command sent, and then the
 * device state is polled (1.5 s apart, up to 4 times) until the outlet reports the target state,
 * so the panel doesn't flip back to a stale value.
 */
suspend fun confirmedToggle(deviceUuid: String, outlet: Int, on: Boolean) {
    // Writing the optimistic value before the network call makes the cell flip at once, and every
    // later applyState overwrites it with what the device reports.
    DevicesStore.optimisticOutlet(deviceUuid, outlet, on)          // instant UI
    // runCatching turns an error thrown by setOutlet into a failed Result, so a send failure does
    // not escape this function and falls into the else branch instead.
    val sent = runCatching { Api.setOutlet(deviceUuid, outlet, on) }
    if (sent.isSuccess) {
        // Poll until the device reports the outlet at the target state (or give up softly).
        repeat(4) {
            // Each attempt waits first, so the earliest confirmation read comes 1.5 s after the
            // send, and four attempts cap the waiting at 6 s plus request time.
            kotlinx.coroutines.delay(1500)
            val state = runCatching { Api.deviceState(deviceUuid) }.getOrNull()
            // A failed read yields null and just uses up one attempt. A successful read is applied
            // to the store even when it does not yet match the target.
            if (state != null) {
                DevicesStore.applyState(state)
                // Returns early only when an outlet with this number exists and matches the
                // target. A missing outlet compares null with on, which is false, so polling
                // continues, and after four misses the last applied state stays shown.
                if (state.outlets.firstOrNull { it.number == outlet }?.on == on) return
            }
        }
    } else {
        // Sending failed → pull the real state so the toggle snaps to what the device actually has.
        runCatching { Api.deviceState(deviceUuid) }.getOrNull()?.let { DevicesStore.applyState(it) }
    }
}

/** All-on / All-off with the same send-then-poll as a single toggle. */
suspend fun confirmedMaster(deviceUuid: String, on: Boolean) {
    // Applies the target through DevicesStore.optimisticAll before the command goes out, so the
    // panel reacts at once.
    DevicesStore.optimisticAll(deviceUuid, on)
    // The flag picks allOn or allOff, and either one throwing sends control to the fallback read
    // below.
    val sent = runCatching { if (on) Api.allOn(deviceUuid) else Api.allOff(deviceUuid) }
    if (sent.isSuccess) {
        // Unlike confirmedToggle, there is no match check here. All four polls run 1.8 s apart,
        // about 7.2 s of waiting, and a failed poll is swallowed so the next one still runs.
        repeat(4) {
            kotlinx.coroutines.delay(1800)
            runCatching { DevicesStore.applyState(Api.deviceState(deviceUuid)) }
        }
    } else {
        // On a failed send, one read of the real state replaces the optimistic values. If that
        // read also fails, the optimistic values stay.
        runCatching { Api.deviceState(deviceUuid) }.getOrNull()?.let { DevicesStore.applyState(it) }
    }
}

/** Time-of-day greeting resource (morning / afternoon / evening). */
private fun greetingRes(): Int {
    // Uses the device's default time zone and is evaluated on each call, so the greeting only
    // changes when the header recomposes.
    val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    // Hours 5–11 give morning and 12–17 give afternoon; anything else gives evening, so 18:00 and
    // 03:00 both use the evening string.
    return when (h) {
        in 5..11 -> R.string.greeting_morning
        in 12..17 -> R.string.greeting_afternoon
        else -> R.string.greeting_evening
    }
}

@Composable
fun HomeScreen(
    onAddStrip: () -> Unit,
    onOpenDevice: (String) -> Unit,
    onEnergy: () -> Unit,
    onSchedules: () -> Unit,
    onScenes: () -> Unit,
    onOutages: () -> Unit,
    onNotifications: () -> Unit,
) {
    // Devices come from the app-wide cache, reloaded every 8 s below.
    val devices = DevicesStore.devices
    // The unread count and the refreshing flag are kept as MutableState holders, not plain values,
    // so refreshHome can be handed the holders and write into them from its coroutine.
    val unread = remember { mutableStateOf(0) }
    var unreadCount by unread
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    // Click handlers launch into this scope, which belongs to the composition, so their work is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, the effect starts once when the screen enters composition and is cancelled
    // when it leaves, which also ends the endless loop.
    LaunchedEffect(Unit) {
        reloadDevices()
        // The second element of the notifications result becomes the unread count. If the call
        // fails, the count stays 0 unless refreshHome later writes it.
        runCatching { unreadCount = Api.notifications().second }
        // Live telemetry: reload the devices every 8 s while the screen is shown.
        while (true) {
            kotlinx.coroutines.delay(8000)
            // Failures in the periodic reload are swallowed so that one bad request does not end
            // the loop.
            runCatching { reloadDevices() }
        }
    }

    /** Pull-to-refresh: reload the cache and recount unread. */
    KPullToRefresh(
        refreshing = refreshing,
        onRefresh = { scope.launch { refreshHome(refreshingState, unread) } },
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = KSpace.page),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── Header: time-of-day greeting + user name + online/offline count line + bell with
            // unread badge.
            item {
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Column {
                        Text(
                            stringResource(greetingRes(), Session.userName.ifBlank { "" }),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        // The online/offline line appears only once a device list exists. With 3
                        // devices of which 2 are online, the resource gets 2 and 1.
                        if (devices != null) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                stringResource(R.string.devices_online, devices.count { it.online }, devices.count { !it.online }),
                                style = MaterialTheme.typography.bodySmall,
                                color = KColor.Muted,
                            )
                        }
                    }
                    // The badge is only a flag: any unread count above zero shows it, and the
                    // number itself is not drawn.
                    KIconButton(KIcons.Notifications, onNotifications, badge = unreadCount > 0)
                }
                Spacer(Modifier.height(18.dp))
            }
            // ── Hero card: title + strip count + meter, then the full-width Add-Strip CTA
            // inside the hero.
            item {
                // Clip comes before background so that the hero colour is painted inside the
                // rounded shape.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(KShape.lg)
                        .background(KColor.Hero)
                ) {
                    Column(Modifier.fillMaxWidth().padding(20.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(stringResource(R.string.your_devices), style = MaterialTheme.typography.titleMedium, color = Color.White)
                                if (devices != null) {
                                    Spacer(Modifier.height(2.dp))
                                    // The strip count is the full list size, whether the devices
                                    // are online or not.
                                    Text(stringResource(R.string.strips_count, devices.size), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.78f))
                                }
                            }
                            Box(
                                Modifier.size(44.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.18f)),
                                contentAlignment = Alignment.Center
                            ) { Icon(KIcons.Energy, null, tint = Color.White, modifier = Modifier.size(22.dp)) }
                        }
                        // The call-to-action row below applies clip, background and clickable
                        // before padding. As a result the whole padded white area takes taps, and
                        // its ripple stays inside the rounded corners.
                        Spacer(Modifier.height(18.dp))
                        // Full-width white CTA inside the hero.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(KShape.md)
                                .background(Color.White)
                                .clickable(onClick = onAddStrip)
                                .padding(vertical = 14.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(KIcons.Add, null, tint = KColor.P700, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.add_strip), color = KColor.P700, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
            // ── Quick-action row. All-on/All-off act on the devices; the rest navigate.
            item {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The null-safe comparison is false while devices are still loading and when
                    // none are online, which disables both master actions.
                    val anyOnline = devices?.any { it.online } == true
                    // Master controls walk the cached devices client-side: turn on / off every
                    // online device. Disabled when nothing's reachable.
                    QuickAction(KIcons.PowerOn, label = stringResource(R.string.all_on), enabled = anyOnline, modifier = Modifier.width(78.dp), onClick = { devices?.filter { it.online }?.forEach { d -> scope.launch { masterOn(d) } } })
                    // Each tap launches one coroutine per device that was online in the list at
                    // tap time, so the devices are switched in parallel rather than one after
                    // another.
                    QuickAction(KIcons.Outlet, label = stringResource(R.string.all_off), enabled = anyOnline, modifier = Modifier.width(78.dp), onClick = { devices?.filter { it.online }?.forEach { d -> scope.launch { masterOff(d) } } })
                    QuickAction(KIcons.Scene, label = "المشاهد", modifier = Modifier.width(78.dp), onClick = onScenes)
                    QuickAction(KIcons.Schedules, label = stringResource(R.string.nav_schedules), modifier = Modifier.width(78.dp), onClick = onSchedules)
                    QuickAction(KIcons.Meter, label = stringResource(R.string.energy_short), modifier = Modifier.width(78.dp), onClick = onEnergy)
                    QuickAction(KIcons.PowerLoss, label = "الانقطاعات", modifier = Modifier.width(78.dp), onClick = onOutages)
                }
            }
            // ── Energy bill card.
            item { EnergyBillCard() }
            item(content = homeDevicesTitle)
            // ── Device list (or skeleton / error / empty state) ──
            // No data yet AND not failed → still loading (skeleton). Otherwise the error path.
            if (devices == null && !DevicesStore.lastError) {
                // The skeleton shows while no list has arrived and no failure has been recorded.
                item(content = homeDevicesSkeleton)
            } else if (DevicesStore.lastError && devices == null) {
                item {
                    // Retry calls DevicesStore.reload directly, launched in the screen scope.
                    KErrorState(stringResource(R.string.network_error), onRetry = { scope.launch { DevicesStore.reload() } })
                }
            } else if (devices.isNullOrEmpty()) {
                // This branch is reached only for an empty list, since both null cases are handled
                // above.
                item {
                    KEmptyState(
                        stringResource(R.string.no_devices_title), stringResource(R.string.no_devices_body),
                        icon = KIcons.Devices,
                        action = { KPrimaryButton(stringResource(R.string.add_first_strip), onAddStrip, icon = KIcons.Add) },
                    )
                }
            } else {
                // Because isNullOrEmpty returned false, the compiler smart-casts devices to
                // non-null here.
                homeDeviceItems(devices, onOpenDevice, scope)
            }
            item(content = homeBottomSpacer)
        }
    }
}

@Composable
private fun QuickAction(icon: ImageVector, label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled action greys the icon, its background and the label, and the clickable below
    // ignores taps.
    val tint = if (enabled) KColor.P600 else KColor.Faint
    KCard(modifier = modifier, padding = 0.dp) {
        // clickable sits before padding, so the whole padded column is the tap target.
        Column(
            Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            KIconBadge(icon, tint = tint, background = if (enabled) KColor.P100 else KColor.SurfaceSoft, size = 40.dp, iconSize = 20.dp)
            Spacer(Modifier.height(6.dp))
            Text(label, style = MaterialTheme.typography.labelSmall, color = if (enabled) KColor.Ink else KColor.Faint, maxLines = 1)
        }
    }
}

/**
 * Device card: name + room + icon, online chip at the top end aligned with the title row, an
 * outlets-on count with a lightning bolt + total watts under it, and a single row of equal
 * outlet cells (active = purple tint, inactive = grey).
 */
@Composable
fun DeviceCard(device: Device, onOpen: () -> Unit, onToggle: (outlet: Int, on: Boolean) -> Unit) {
    // Counts every outlet, including any that allowsOutlet hides from the grid, and the total
    // shown next to it includes them too.
    val onCount = device.outlets.count { it.on }
    // Outlets without a reading are skipped, so readings of 12.5, null and 40.0 give 52.5.
    val totalW = device.outlets.mapNotNull { it.powerW }.sum()
    // Tapping the card opens the device, while taps on outlet cells go to their own clickable.
    KCard(onClick = onOpen) {
        Column(Modifier.fillMaxWidth()) {
            // Title row: device icon + name/room on the left, status chip at the top end.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    KIconBadge(KIcons.Devices, tint = if (device.online) KColor.P600 else KColor.Faint, background = if (device.online) KColor.P100 else KColor.SurfaceSoft)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(device.name, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                        device.room?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = KColor.Muted) }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // "Shared" chip when this strip is shared by its owner.
                    if (device.isShared) {
                        Text(
                            stringResource(R.string.shared_tag), style = MaterialTheme.typography.labelSmall, color = KColor.P700,
                            modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(8.dp)).background(KColor.P100).padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                    KStatusPill(device.online, onlineText = stringResource(R.string.online), offlineText = stringResource(R.string.offline))
                }
            }
            Spacer(Modifier.height(12.dp))
            // Outlets-on count plus the total live power draw of the outlets.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(stringResource(R.string.outlets_on_fmt, onCount, device.outlets.size), style = MaterialTheme.typography.bodySmall, color = KColor.Muted)
                // The watts line is hidden at zero, which also covers a device whose outlets all
                // lack readings.
                if (totalW > 0.0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(KIcons.Energy, null, tint = KColor.P600, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(2.dp))
                        Text(stringResource(R.string.watts_fmt, totalW), style = MaterialTheme.typography.labelMedium, color = KColor.P700, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The grid below sorts outlets by number and drops those that allowsOutlet rejects.
            // Each cell calls onToggle with the opposite of the state it currently shows, which
            // may be an optimistic value.
            Spacer(Modifier.height(12.dp))
            // Single-row outlet grid: weighted cells so they fill the row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only the outlets this device allows are shown.
                device.outlets.sortedBy { it.number }.filter { device.allowsOutlet(it.number) }.forEach { o ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(38.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (o.on) KColor.P100 else KColor.SurfaceSoft)
                            .clickable { onToggle(o.number, !o.on) },
                        contentAlignment = Alignment.Center
                    ) {
                        // take(8) also applies to the fallback label, so a name such as Living
                        // room lamp shows as Living r.
                        Text(
                            o.name.ifBlank { stringResource(R.string.outlet_n, o.number) }.take(8),
                            style = MaterialTheme.typography.labelSmall,
                            color = if (o.on) KColor.P700 else KColor.Muted,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
