/*
 * Builds the energy screen: it fetches the device list and an energy overview once, then loads
 * telemetry for one device over a chosen time range and shows it as a power figure, a chart,
 * metrics and a per-outlet breakdown. All screen state lives in MutableState holders remembered by
 * EnergyScreen and passed down as holders, so the small read and assign helpers and the child
 * composables read and write the same objects. Changing the selected device, the range or the
 * device list restarts a keyed effect that calls load, which sets the loading and error flags
 * around the telemetry request. The overview cards read loosely typed JSON objects through opt
 * getters that return defaults for missing keys. A dialog takes a monthly budget that is parsed
 * and handed to setBudgetAndRefreshEnergy in a coroutine.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.data.Telemetry
import com.jallevan.app.data.energyOverview
import com.jallevan.app.data.telemetry
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSegmented
import com.jallevan.app.ui.components.KSkeletonCard
import com.jallevan.app.ui.components.KTextButton
import com.jallevan.app.ui.components.KTopBar
import com.jallevan.app.ui.NumStyle
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns every state holder for the screen. remember keeps each one across recompositions, and
 * children receive the holders rather than their values, so their writes show up here. deviceUuid
 * only seeds the selection on first composition; because remember has no key, a later change of
 * the parameter does not reset selected.
 */
@Composable
fun EnergyScreen(deviceUuid: String?, onBack: () -> Unit) {
    val devices = remember { mutableStateOf<List<Device>?>(null) }
    // Stays null when no uuid is passed, until load falls back to the first device and writes that
    // device's uuid here.
    val selected = remember { mutableStateOf(deviceUuid) }
    val range = remember { mutableStateOf(Range.Today) }
    val telemetry = remember { mutableStateOf<Telemetry?>(null) }
    val overview = remember { mutableStateOf<EnergyOverview?>(null) }
    // Starts true, so skeleton cards show instead of the empty state until a load finishes and
    // clears the flag.
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    // Set by the overview card's action, and cleared by the Cancel button or by dismissing the
    // dialog.
    val showDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Fetches the device list and the energy overview once; failures leave them null.
    LaunchedEffect(Unit) {
        // runCatching turns any exception from a request into null before it reaches the setter,
        // so this effect never throws. The two requests run one after the other in a single
        // coroutine, so the overview is requested only after the device request returns.
        setDevices(devices, runCatching { Api.devices() }.getOrNull())
        assignOverview(overview, runCatching { Api.energyOverview() }.getOrNull())
    }
    // Reloads telemetry whenever the selected device, the range or the device list changes.
    LaunchedEffect(readUuid(selected), readRange(range), readDevices(devices)) {
        load(selected, devices, loading, failed, range, telemetry)
    }

    // Drives the pull-to-refresh indicator. It is handed to launchRefresh along with every other
    // holder, so refreshEnergyScreen receives the same state objects the screen reads.
    val refreshFlag = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize()) {
        KTopBar(title = stringResource(R.string.energy_title), onBack = onBack)
        KPullToRefresh(
            refreshing = readFlag(refreshFlag),
            onRefresh = { launchRefresh(scope, refreshFlag, devices, overview, selected, loading, failed, range, telemetry) },
        ) {
            // The content reads the holders during composition, so any write to them recomposes
            // it.
            EnergyScreenContent(scope, overview, showDialog, devices, selected, range, loading, failed, telemetry)
        }
    }

    // The remembered input lives inside this branch, so it is discarded when the dialog closes and
    // the field starts empty each time the dialog opens.
    if (readFlagAt(showDialog)) {
        val input = remember { mutableStateOf("") }
        // Tapping outside the dialog and pressing Cancel both only clear showDialog and save
        // nothing.
        AlertDialog(
            onDismissRequest = { writeFlagAt(showDialog, false) },
            confirmButton = { SaveButton(scope, input, overview, showDialog) },
            dismissButton = { CancelButton(showDialog) },
            title = { Text(stringResource(R.string.action_sethours)) },
            text = { EnergyInputColumn(input, overview) },
        )
    }
}

/**
 * These one-line readers and the writers below only get or set value. Reading through them inside
 * a composable still subscribes that composable to the state.
 */
private fun readDevices(state: MutableState<List<Device>?>) = state.value
private fun readUuid(state: MutableState<String?>) = state.value
private fun readRange(state: MutableState<Range>) = state.value
private fun readTelemetry(state: MutableState<Telemetry?>) = state.value
private fun readOverview(state: MutableState<EnergyOverview?>) = state.value
private fun readLoading(state: MutableState<Boolean>) = state.value
private fun readError(state: MutableState<Boolean>) = state.value
private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Loads telemetry for the selected device, falling back to the first known device
 * when none is selected yet. Does nothing if no device is available.
 */
internal suspend fun load(
    uuidState: MutableState<String?>,
    devicesState: MutableState<List<Device>?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    rangeState: MutableState<Range>,
    telemetryState: MutableState<Telemetry?>,
) {
    // Uses the selected uuid, or else the first device's uuid. With no selection and a null or
    // empty device list there is nothing to load, so it returns before touching the loading or
    // error flags.
    val uuid = readUuid(uuidState)
        ?: readDevices(devicesState)?.firstOrNull()?.uuid ?: return
    // Storing the fallback lets the picker highlight that device and lets the outlet breakdown
    // find it. It also changes EnergyScreen's effect key, which restarts this load.
    if (readUuid(uuidState) == null) assignSelectedUuid(uuidState, uuid)

    // Clearing the error before the request means the content shows skeletons rather than the old
    // error while the request runs.
    writeLoading(loadingState, true)
    setError(errorState, false)

    val result =
        runCatching { Api.telemetry(uuid, readRange(rangeState).key) }

    // On failure getOrNull gives null, so the previous telemetry is replaced by null and the error
    // flag is set. With the error set, the content shows the retry state.
    if (result.isFailure) setError(errorState, true)
    assignTelemetry(telemetryState, result.getOrNull())
    // Loading is cleared last, after either outcome, so the error or data branch appears only once
    // the telemetry state has its final value.
    writeLoading(loadingState, false)
}

internal fun writeFlagAt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagAt(state: MutableState<Boolean>) = state.value

/**
 * Starts the refresh in the screen's remembered scope, so it is cancelled if EnergyScreen leaves
 * composition. The callback itself returns at once.
 */
private fun launchRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    devices: MutableState<List<Device>?>,
    overview: MutableState<EnergyOverview?>,
    selected: MutableState<String?>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    range: MutableState<Range>,
    telemetry: MutableState<Telemetry?>,
) {
    scope.launch { refreshEnergyScreen(refreshing, devices, overview, selected, loading, failed, range, telemetry) }
}

/**
 * Lays out, from top to bottom, the overview cards, the device picker, the range selector, and
 * then exactly one of the following: skeletons, error, empty state or telemetry details. The
 * checks run in that order, so loading wins over an error and an error wins over a null reading.
 */
@Composable
private fun EnergyScreenContent(
    scope: CoroutineScope,
    overviewState: MutableState<EnergyOverview?>,
    showBudgetDialog: MutableState<Boolean>,
    devicesState: MutableState<List<Device>?>,
    selectedUuidState: MutableState<String?>,
    rangeState: MutableState<Range>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    telemetryState: MutableState<Telemetry?>,
) {
        Column(Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(horizontal = KSpace.page)) {
            // The whole overview block is skipped while the overview is null, for example after
            // its request failed. Forecast, comparisons and savings each appear only when their
            // field is not null.
            readOverview(overviewState)?.let { ov ->
                Spacer(Modifier.height(4.dp))
                // The card's action opens the budget dialog.
                EnergyOverviewCard(ov) { writeFlag(showBudgetDialog, true) }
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
                // Both values are read here, so tapping a chip recomposes the row with the new
                // highlight.
                val devs = readDevices(devicesState)
                val sel = readUuid(selectedUuidState)
                if (devs != null && devs.size > 1) {
                    Row(Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (d in devs) {
                            // A selection that matches no device, such as an unknown deviceUuid,
                            // leaves every chip inactive.
                            val active = d.uuid == sel
                            Row(
                                Modifier.clip(KShape.pill)
                                    .background(if (active) KColor.P600 else KColor.Surface)
                                    .clickable {
                                        // Changing the selection alters the effect key in
                                        // EnergyScreen. That cancels any running load and fetches
                                        // telemetry for this device with the current range.
                                        assignSelectedUuid(selectedUuidState, d.uuid)
                                    }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(KIcons.Devices, null,
                                    tint = if (active) Color.White else KColor.Muted,
                                    modifier = Modifier.width(14.dp))
                                Spacer(Modifier.width(6.dp))
                                // Names longer than 14 characters are cut, so a 20-character name
                                // shows only its first 14.
                                Text(d.name.take(14),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = if (active) Color.White else KColor.Muted)
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }
            }

            // Range selector.
            val ranges = Range.entries.map { it to stringResource(it.labelRes) }
            // Each Range entry is paired with its localized label, in enum order. The onSelect
            // callback writes rangeState, which is also an effect key, so picking a range triggers
            // a reload.
            KSegmented(
                options = ranges, selected = readRange(rangeState),
                onSelect = {
                    assignRange(rangeState, it)
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))

            // Reading all three values before branching subscribes this composable to each, so
            // load's writes switch the branch that is shown.
            val loading = readLoading(loadingState)
            val err = readError(errorState)
            val t = readTelemetry(telemetryState)

            if (loading) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    KSkeletonCard()
                    KSkeletonCard()
                }
            } else if (err) {
                // Retry runs loadEnergyScreen in the screen scope, with the same holders that load
                // uses.
                KErrorState(
                    stringResource(R.string.network_error),
                    onRetry = {
                        scope.launch { loadEnergyScreen(
                            selectedUuidState,
                            devicesState,
                            loadingState,
                            errorState,
                            rangeState,
                            telemetryState
                        ) }
                    }
                )
            } else if (t == null) {
                // Reached only when the last load finished without an error yet left no telemetry.
                KEmptyState(
                    title = stringResource(R.string.energy_empty_title),
                    body = stringResource(R.string.energy_empty_body),
                    icon = KIcons.Meter
                )
            } else {
                // ── Power hero ─────
                Box(
                    Modifier.fillMaxWidth()
                        .clip(KShape.lg)
                        .background(KColor.Hero)
                ) {
                    Column(Modifier.fillMaxWidth().padding(20.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                KIcons.Energy, null, tint = Color.White.copy(alpha = 0.85f),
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
                            // The current power has no decimals, so 1234.6 becomes 1235, and a
                            // null reading shows a dash.
                            Text(
                                t.currentPowerW?.let { "%.0f".format(it) } ?: "—",
                                style = NumStyle.copy(fontSize = 40.sp),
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
                            // Total energy keeps two decimals, so 3.456 shows as 3.46.
                            HeroStat("%.2f".format(t.totalKwh), "kWh", Modifier.weight(1f))
                            // The cost stat appears only when an estimate is present. The amount
                            // is in hundredths, so 1250 is shown as 12.50 next to the reading's
                            // currency.
                            t.estimatedCostMinor?.let {
                                HeroStat("%.2f".format(it / 100.0), t.currency, Modifier.weight(1f))
                            }
                        }
                    }  // Column
                }  // Box
                Spacer(Modifier.height(14.dp))
                // ── Usage chart ──
                if (t.points.size > 1) {
                    // Drawing a line needs at least two points, so a single reading or none skips
                    // this card entirely.
                    KCard {
                        Column(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                KIconBadge(
                                    KIcons.Meter, size = 32.dp,
                                    iconSize = 17.dp
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    stringResource(R.string.power_chart),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = KColor.Muted
                                )
                            }
                            Spacer(Modifier.height(14.dp))
                            // Points with a null power are plotted as 0.0, so missing readings
                            // appear as drops to the baseline.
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
                    // Voltage shows no decimals and current shows two, so 229.7 V reads 230 and
                    // 0.456 A reads 0.46. A null value shows a dash.
                    MetricCard(
                        KIcons.Energy,
                        t.voltageV?.let { "%.0f".format(it) } ?: "—",
                        stringResource(R.string.voltage) + " (V)",
                        Modifier.weight(1f)
                    )
                    MetricCard(
                        KIcons.Meter,
                        t.currentA?.let { "%.2f".format(it) } ?: "—",
                        stringResource(R.string.current_a) + " (A)",
                        Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(14.dp))
                // ── Per-outlet breakdown ────────────────────────────────
                readDevices(devicesState)?.firstOrNull { it.uuid == readUuid(selectedUuidState) }
                    ?.let { dev ->
                        val activeOutlets = dev.outlets.filter { it.on && (it.powerW ?: 0.0) > 0 }
                        // Only outlets that are on and drawing more than zero watts are listed; a
                        // null power counts as zero, so those outlets are left out. The device is
                        // matched by the selected uuid, so the card is absent when no device
                        // matches.
                        if (activeOutlets.isNotEmpty()) {
                            KCard {
                                Column(Modifier.fillMaxWidth()) {
                                    Text(
                                        stringResource(R.string.outlets_breakdown),
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    // Highest power comes first, so outlets at 40, 120 and 5 W are
                                    // listed as 120, 40, 5.
                                    for (o in activeOutlets.sortedByDescending { it.powerW }) {
                                        Row(
                                            Modifier.fillMaxWidth().padding(vertical = 7.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Icon(
                                                KIcons.outletIcon(o.name), null, tint = KColor.P600,
                                                modifier = Modifier.width(18.dp)
                                            )
                                            Spacer(Modifier.width(10.dp))
                                            // A blank name falls back to the numbered outlet label
                                            // from resources.
                                            Text(
                                                o.name.ifBlank { stringResource(R.string.outlet_n, o.number) },
                                                style = MaterialTheme.typography.bodyMedium,
                                                modifier = Modifier.weight(1f)
                                            )
                                            // The filter above leaves only outlets whose powerW is
                                            // above zero; the 0.0 default only satisfies the
                                            // nullable type.
                                            Text(
                                                stringResource(R.string.watts_fmt, o.powerW ?: 0.0),
                                                style = MaterialTheme.typography.labelLarge,
                                                color = KColor.P700
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
            }  // else (t != null)
            Spacer(Modifier.height(32.dp))
        }
}

/**
 * Dialog body: a muted disclaimer line above a text field bound to the budget input. The field's
 * label shows the overview currency, or EGP while the overview is null.
 */
@Composable
private fun EnergyInputColumn(text: MutableState<String>, overview: MutableState<EnergyOverview?>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("تكلفة تقديرية — ليست فاتورة رسمية.", color = KColor.Muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        // Keep only digits and the decimal point.
        val updateText: (String) -> Unit = (remember { { input ->
            val filtered = input.filter { it.isDigit() || it == '.' }
            // A minus sign, commas and spaces are dropped, but repeated points are kept;
            // saveBudget's parse rejects those.
            text.value = filtered
        } })
        // The change callback is remembered without keys, so it keeps the text holder from the
        // first composition. That holds up because the holder itself stays remembered for as long
        // as the dialog is shown.
        KField(value = text.value, onValueChange = updateText,
            label = "الحد الشهري (${overview.value?.currency ?: "EGP"})")
    }
}

/**
 * Save action for the budget dialog. The click lambda is rebuilt only when scope changes;
 * otherwise it keeps the holders from the first composition, which remain the same objects while
 * the dialog is open.
 */
@Composable
private fun SaveButton(
    scope: CoroutineScope,
    text: MutableState<String>,
    overview: MutableState<EnergyOverview?>,
    show: MutableState<Boolean>,
) {
    val onClick: () -> Unit = (remember(scope) { { saveBudget(text, scope, overview, show) } })
    KTextButton("حفظ", onClick = onClick)
}

/** Saves the entered monthly limit; input that is not a number is ignored. */
private fun saveBudget(
    text: MutableState<String>,
    scope: CoroutineScope,
    overview: MutableState<EnergyOverview?>,
    show: MutableState<Boolean>,
) {
    // Parsing decides everything. "250" gives 250.0, while an empty field or "1.2.3" gives null,
    // so the click does nothing and the dialog stays open. Only a parsed value launches
    // setBudgetAndRefreshEnergy, which also receives the overview and dialog holders.
    val v = text.value.toDoubleOrNull() ?: return
    scope.launch { setBudgetAndRefreshEnergy(v, overview, show) }
}

/**
 * Closes the dialog without saving; the typed input is dropped along with the dialog branch.
 */
@Composable
private fun CancelButton(show: MutableState<Boolean>) {
    val onClick: () -> Unit = (remember { { show.value = false } })
    KTextButton("إلغاء", onClick = onClick)
}

/** A compact "big number + unit" stat block in white. */
@Composable
private fun HeroStat(value: String, unit: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(value, color = Color.White, style = NumStyle)
        Text(unit, color = Color.White.copy(alpha = 0.78f), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * One tile of the metrics row: a badge icon, a formatted value and a muted label. The caller's
 * modifier carries the weight that splits the row evenly.
 */
@Composable
private fun MetricCard(icon: ImageVector, value: String, label: String, modifier: Modifier = Modifier) {
    KCard(modifier) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            KIconBadge(icon, size = 34.dp, iconSize = 18.dp)
            Spacer(Modifier.height(10.dp))
            Text(value, style = NumStyle)
            Text(label, style = MaterialTheme.typography.labelSmall, color = KColor.Muted)
        }
    }
}

// Filled area chart with a line and dots; the highest value fills 90% of the height.
@Composable
private fun PowerChart(values: List<Double>, modifier: Modifier = Modifier) {
    val line = KColor.P500; val fill = KColor.P100
    Canvas(modifier) {
        // An empty list draws nothing.
        if (values.isEmpty()) return@Canvas
        // The top value is floored at 1.0, so all-zero data never divides by zero and values below
        // 1 W stay near the baseline. For example, values 0, 50 and 100 on a 300 by 150 px canvas
        // give a step of 150 and y positions of 150, 82.5 and 15.
        val max = (values.maxOrNull() ?: 1.0).coerceAtLeast(1.0)
        // Dividing by size minus one puts the first point at x 0 and the last at the full width.
        // With a single value the divisor is clamped to 1, so that point stays at x 0.
        val step = size.width / (values.size - 1).coerceAtLeast(1)
        val points = values.mapIndexed { i, v ->
            Offset(i * step, size.height - (v / max).toFloat() * size.height * 0.9f)
        }
        // The area runs from the bottom-left corner through every point to the bottom-right corner
        // and closes along the bottom edge, so the fill sits under the line.
        val areaPath = Path().apply {
            moveTo(0f, size.height)
            points.forEach { lineTo(it.x, it.y) }
            lineTo(size.width, size.height); close()
        }
        drawPath(areaPath, fill)
        // Segments only join neighbouring points, so n points draw n-1 lines. The dots are drawn
        // last so they sit on top.
        for (i in 0 until points.size - 1) {
            drawLine(line, points[i], points[i + 1], strokeWidth = 5f)
        }
        points.forEach { drawCircle(line, 4f, it) }
    }
}

// Formats an amount given in hundredths with two decimals.
private fun fmtMinor(minor: Long): String = "%.2f".format(minor / 100.0)

// Card with the header row (icon, title, adjust action) and the monthly budget progress.
@Composable
private fun EnergyOverviewCard(overview: EnergyOverview, onClick: () -> Unit) {
    // The whole card and the small text action both call the same onClick, which opens the budget
    // dialog.
    KCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KIconBadge(KIcons.BalanceWallet, size = 34.dp, iconSize = 18.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("ميزانية الكهرباء", style = MaterialTheme.typography.titleSmall)
                    Text("تكلفة تقديرية", color = KColor.Muted, style = MaterialTheme.typography.labelSmall)
                }
                Text("ضبط", color = KColor.P600, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.clip(KShape.sm).clickable(onClick = onClick).padding(6.dp))
            }
            Spacer(Modifier.height(12.dp))
            val b = overview.budget
            if (b != null) {
                // optLong and optInt return 0 for missing keys, so a budget object without them
                // shows 0.00 / 0.00 and 0%.
                val spent = b.optLong("spent_minor"); val limit = b.optLong("limit_minor")
                val percent = b.optInt("percent")
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
                    Text("${fmtMinor(spent)} / ${fmtMinor(limit)} ${overview.currency}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("${percent}%", color = KColor.P600, style = MaterialTheme.typography.labelLarge)
                }
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(8.dp).clip(KShape.pill).background(KColor.SurfaceSoft)) {
                    // The bar width is percent over 100, capped at a full bar, so 45 fills 45% and
                    // 130 fills 100%. The color changes to warning from 70 and to danger from 90.
                    Box(Modifier.fillMaxWidth(min(1f, percent / 100f)).height(8.dp).clip(KShape.pill)
                        .background(if (percent >= 90) KColor.Danger else if (percent >= 70) KColor.Warn else KColor.P500))
                }
                Spacer(Modifier.height(6.dp))
                // The remaining amount comes straight from remaining_minor and is not computed as
                // limit minus spent.
                Text("متبقي: ${fmtMinor(b.optLong("remaining_minor"))} ${overview.currency}", color = KColor.Muted, style = MaterialTheme.typography.labelSmall)
            } else {
                Text("حدّد ميزانية شهرية لتتبع استهلاكك.", color = KColor.Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Shows the projected month-end kWh with one decimal and the projected cost through fmtMinor, so
 * projected_cost_minor 45075 reads 450.75, followed by the overview's currency.
 */
@Composable
private fun ForecastCard(f: JSONObject, currency: String) {
    KCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KIconBadge(icon = KIcons.History, size = 34.dp, iconSize = 18.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text("توقع تقديري بناءً على استهلاكك الحالي", color = KColor.Muted, style = MaterialTheme.typography.labelSmall)
                Text(
                    "متوقع نهاية الشهر: ${"%.1f".format(f.optDouble("projected_kwh"))} kWh ≈ ${fmtMinor(f.optLong("projected_cost_minor"))} $currency",
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}

@Composable
private fun ComparisonsCard(c: JSONObject) {
    // Keep only the periods the server actually reported
    val labels = listOf("day" to "اليوم مقابل أمس", "week" to "هذا الأسبوع مقابل السابق", "month" to "هذا الشهر مقابل السابق")
        .filter { (k, _) -> !c.isNull(k) }
    // isNull is true both for a missing key and for a JSON null, so when all three periods are
    // absent no card is drawn.
    if (labels.isEmpty()) return
    KCard {
        labels.forEachIndexed { i, (k, label) ->
            val obj = c.optJSONObject(k)
            // Spacing goes only between rows, never above the first one.
            if (i > 0) Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                KIconBadge(icon = KIcons.CompareArrows, size = 34.dp)
                Spacer(Modifier.width(10.dp))
                // A key holding something other than an object gives null here, so that row shows
                // only its label.
                if (obj == null) {
                    Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                } else {
                    val pct = obj.optDouble("change_pct")
                    // The arrow points up only for a finite value above zero. Zero or a negative
                    // change gets the down arrow with its own sign, so -12.34 shows as ↓ -12.3%
                    // and 5 as ↑ +5.0%.
                    val up = pct.isFinite() && pct > 0
                    val chipColor = KColor.Muted // حيادي دفاعاً
                    // The chip keeps the same muted tint for both directions; only the arrow and
                    // the sign differ.
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(chipColor.copy(alpha = 0.22f))
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                    ) { Text(if (up) "↑ +${"%.1f".format(pct)}%" else "↓ ${"%.1f".format(pct)}%", color = KColor.Ink, style = MaterialTheme.typography.labelMedium) }
                    Spacer(Modifier.width(10.dp))
                    Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * Stacks the savings summary, an optional monthly total and the tips list inside one card. The
 * total is a preformatted string from the server and is shown as given.
 */
@Composable
private fun SavingsCard(savings: JSONObject) = KCard {
    Column(Modifier.fillMaxWidth()) {
        FieldLabel("فرص التوفير")
        SavingsCardContent(savings)
        Spacer(Modifier.height(10.dp))
        // optString gives an empty string for a missing key, which hides the total and its
        // caption.
        val totalFmt = savings.optString("total_monthly_savings")
        if (totalFmt.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Text(totalFmt, style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold, color = KColor.P600)
            Spacer(Modifier.height(2.dp))
            Text("يمكن توفيره شهرياً", style = MaterialTheme.typography.bodySmall, color = KColor.Muted)
        }
        Spacer(Modifier.height(10.dp))
        // A missing or non-array tips field gives null and shows no tips. Each tip's title and
        // body fall back to empty text when absent.
        val tips = savings.optJSONArray("tips")
        if (tips != null) {
            for (i in 0 until tips.length()) {
                val t = tips.getJSONObject(i)
                Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
                    Text("💡 ${t.optString("title")}", style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold, color = KColor.Ink)
                    Text(t.optString("body"), style = MaterialTheme.typography.bodySmall, color = KColor.Muted)
                }
            }
        }
    }
}

// Savings card body: estimated energy saved and what it cost.
@Composable
private fun SavingsCardContent(json: JSONObject) {
    // kwh is shown with one decimal and cost_minor goes through fmtMinor. The currency falls back
    // to EGP when its key is missing.
    Row(verticalAlignment = Alignment.CenterVertically) {
        KIconBadge(KIcons.Savings, size = 34.dp, iconSize = 18.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text("وفرت تقريباً — تقديري", color = KColor.Muted, style = MaterialTheme.typography.labelSmall)
            Text("%.1f kWh ≈ %s %s".format(json.optDouble("kwh"), fmtMinor(json.optLong("cost_minor")), json.optString("currency", "EGP")), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        }
    }
}

// State setters used by EnergyScreen.
private fun assignDevices(state: MutableState<List<Device>>, list: List<Device>) { state.value = list }
private fun assignText(state: MutableState<String>, s: String) { state.value = s }
private fun assignRange(state: MutableState<Range>, range: Range) { state.value = range }
/**
 * The telemetry and overview setters take null too, so a failed load clears the state; the one
 * below accepts only non-null values, so it can fill its nullable state but never clear it.
 */
private fun assignTelemetry(state: MutableState<Telemetry?>, telemetry: Telemetry?) { state.value = telemetry }
private fun assignOverview(state: MutableState<EnergyOverview?>, overview: EnergyOverview?) { state.value = overview }
private fun assignSelectedUuid(state: MutableState<String?>, s: String) { state.value = s }
