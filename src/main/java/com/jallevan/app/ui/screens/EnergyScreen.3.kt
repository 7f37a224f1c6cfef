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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallevan.app.R
import com.jallevan.app.data.Device
import com.jallevan.app.data.Telemetry
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.numStyle
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KSegmented
import com.jallevan.app.ui.components.KSkeletonCard
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the energy screen entirely from the passed-in state holders. The only work it starts
 * itself is the retry load, which runs in the given scope.
 */
@Composable
private fun energyScreenContent(
    scope: CoroutineScope,
    overviewState: MutableState<com.jallevan.app.data.EnergyOverview?>,
    refreshing: MutableState<Boolean>,
    devicesState: MutableState<List<Device>?>,
    selectedUuidState: MutableState<String>,
    rangeState: MutableState<Range>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    telemetryState: MutableState<Telemetry?>,
) {
        Column(Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(horizontal = KSpace.page)) {
            // The overview block reads its own state, so it shows even while telemetry is loading,
            // failed or empty.
            overviewOf(overviewState)?.let { ov ->
                Spacer(Modifier.height(4.dp))
                // The card's action only raises the refreshing flag; whatever watches that flag
                // does the reload.
                EnergyOverviewCard(ov) { setRefreshing(refreshing, true) }
                Spacer(Modifier.height(14.dp))
                ov.forecast?.let {
                    ForecastCard(it, ov.currency)
                    Spacer(Modifier.height(14.dp))
                }
                ov.comparisons?.let {
                    ComparisonsCard(it)
                    Spacer(Modifier.height(14.dp))
                }
                ov.savings?.let { SavingsCard(it) }
            }
            // Device picker (only when more than one).
            run {
                val devs = devicesOf(devicesState)
                val sel = selectedUuidOf(selectedUuidState)
                // With a null list or a single device there is nothing to choose, so no picker and
                // no spacer are drawn.
                if (devs != null && devs.size > 1) {
                    Row(Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (d in devs) {
                            // If the selected UUID matches none of the devices, every chip is
                            // drawn inactive.
                            val active = d.uuid == sel
                            Row(
                                Modifier.clip(KShape.pill)
                                    .background(if (active) KColor.p600 else KColor.surface)
                                    .clickable {
                                        selectDevice(selectedUuidState, d.uuid)
                                    }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(KIcons.devices, null,
                                    tint = if (active) Color.White else KColor.muted,
                                    modifier = Modifier.width(14.dp))
                                Spacer(Modifier.width(6.dp))
                                // Names longer than 14 characters are cut, not ellipsized; a
                                // 20-character name shows only its first 14.
                                Text(d.name.take(14),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = if (active) Color.White else KColor.muted)
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }
            }

            // Range selector.
            val ranges = Range.entries.map { it to stringResource(it.labelRes) }
            // Segments follow the declaration order of Range, each labelled from its string
            // resource.
            KSegmented(
                items = ranges, selected = rangeOf(rangeState),
                onSelect = {
                    setSelectedRange(rangeState, it)
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))

            val loading = isLoading(loadingState)
            val err = hasError(errorState)
            val t = telemetryOf(telemetryState)

            // The order of these checks matters: loading wins over error, and error wins over
            // empty. The empty state appears only when neither flag is set and telemetry is null.
            if (loading) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    KSkeletonCard()
                    KSkeletonCard()
                }
            } else if (err) {
                // Retry reloads with whatever device and range are selected at the moment it is
                // tapped.
                KErrorState(
                    stringResource(R.string.network_error),
                    onRetry = {
                        retryLoad(
                            scope,
                            selectedUuidState,
                            devicesState,
                            loadingState,
                            errorState,
                            rangeState,
                            telemetryState
                        )
                    }
                )
            } else if (t == null) {
                KEmptyState(
                    title = stringResource(R.string.energy_empty_title),
                    body = stringResource(R.string.energy_empty_body),
                    icon = KIcons.meter
                )
            } else {
                // ── Power hero ─────
                Box(
                    Modifier.fillMaxWidth()
                        .clip(KShape.lg)
                        .background(KColor.hero)
                ) {
                    Column(Modifier.fillMaxWidth().padding(20.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                KIcons.energy, null, tint = Color.White.copy(alpha = 0.85f),
                                modifier = Modifier.width(18.dp)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                stringResource(R.string.power_now),
                                style = MaterialTheme.typography.labelMedium,
                                color = Color.White.copy(alpha = 0.85f)
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.Bottom) {
                            // A null reading shows a dash. Otherwise the value is rounded to whole
                            // watts, so 1234.6 shows as "1235".
                            Text(
                                t.currentPowerW?.let { "%.0f".format(it) } ?: "—",
                                style = numStyle.copy(fontSize = 40.sp),
                                color = Color.White
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "W",
                                style = MaterialTheme.typography.titleSmall,
                                color = Color.White.copy(alpha = 0.8f),
                                modifier = Modifier.padding(bottom = 8.dp)
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        // ── Reading stats ───────────────────────────────────────
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                            HeroStat("%.2f".format(t.totalKwh), "kWh", Modifier.weight(1f))
                            t.estimatedCostMinor?.let {
                                // The cost arrives in minor units and is divided by 100, so 1999
                                // shows as "19.99". With no cost the stat is omitted, and the kWh
                                // stat takes the full row width.
                                HeroStat("%.2f".format(it / 100.0), t.currency, Modifier.weight(1f))
                            }
                        }
                    }  // Column
                }  // Box
                Spacer(Modifier.height(14.dp))
                // ── Usage chart ──
                if (t.points.size > 1) {
                    // The chart appears only with at least two points. A point with null power is
                    // plotted as 0.0, so a gap shows as a drop to zero.
                    KCard {
                        Column(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                KIconBadge(
                                    KIcons.meter, size = 32.dp,
                                    iconSize = 17.dp
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    stringResource(R.string.power_chart),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = KColor.muted
                                )
                            }
                            Spacer(Modifier.height(14.dp))
                            PowerChart(
                                t.points.map { it.powerW ?: 0.0 },
                                Modifier.fillMaxWidth().height(150.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }
                // ── Metrics grid ────────────────────────────────────────
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Voltage is rounded to whole volts, while current keeps two decimals because
                    // its values are much smaller.
                    MetricCard(
                        KIcons.energy,
                        t.voltageV?.let { "%.0f".format(it) } ?: "—",
                        stringResource(R.string.voltage) + " (V)",
                        Modifier.weight(1f)
                    )
                    MetricCard(
                        KIcons.meter,
                        t.currentA?.let { "%.2f".format(it) } ?: "—",
                        stringResource(R.string.current_a) + " (A)",
                        Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(14.dp))
                // ── Per-outlet breakdown ────────────────────────────────
                devicesOf(devicesState)?.firstOrNull { it.uuid == selectedUuidOf(selectedUuidState) }
                    ?.let { dev ->
                        val activeOutlets = dev.outlets.filter { it.on && (it.powerW ?: 0.0) > 0 }
                        // Only outlets that are on and drawing more than 0 W are listed. If none
                        // qualify, the whole card is skipped.
                        if (activeOutlets.isNotEmpty()) {
                            KCard {
                                Column(Modifier.fillMaxWidth()) {
                                    Text(
                                        stringResource(R.string.outlets_breakdown),
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    // Outlets are listed from highest draw to lowest.
                                    for (o in activeOutlets.sortedByDescending { it.powerW }) {
                                        Row(
                                            Modifier.fillMaxWidth().padding(vertical = 7.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Icon(
                                                KIcons.outletIcon(o.name), null, tint = KColor.p600,
                                                modifier = Modifier.width(18.dp)
                                            )
                                            Spacer(Modifier.width(10.dp))
                                            // A blank outlet name falls back to a label built from
                                            // the outlet number.
                                            Text(
                                                o.name.ifBlank { stringResource(R.string.outlet_n, o.number) },
                                                style = MaterialTheme.typography.bodyMedium,
                                                modifier = Modifier.weight(1f)
                                            )
                                            Text(
                                                stringResource(R.string.watts_fmt, o.powerW ?: 0.0),
                                                style = MaterialTheme.typography.labelLarge,
                                                color = KColor.p700
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
            }  // else (t != null)
            // Leaves room after the last card whichever branch rendered.
            Spacer(Modifier.height(32.dp))
        }
}
