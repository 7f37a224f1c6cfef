/*
 * Shows the user's schedules and lets them add or delete one, using the Compose and Material 3
 * libraries. SchedulesScreen owns the list, error, sheet and dialog flags as MutableState objects
 * and passes them down to small helpers that read or write them and launch coroutines on the
 * screen's scope. SchedulesContent picks one of four views from the list and error flags:
 * skeleton, error, empty or list. CreateScheduleSheet keeps its own form state and loads devices
 * when it opens. On save it hands copies of its fields to createScheduleSubmit, after which the
 * parent hides the sheet and calls reloadSchedulesAfterCreate twice, two seconds apart.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.Schedule
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.TimeFmt
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KIconButton
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSkeletonCard
import com.jallevan.app.ui.components.KSwitch
import com.jallevan.app.ui.components.KTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Schedules list with pull to refresh, a create sheet and a dialog for a tapped rule.
@Composable
fun SchedulesScreen(presetDevice: String? = null, onDone: (() -> Unit)? = null) {
    // Null means nothing has loaded yet; SchedulesContent shows skeletons only while this is null
    // and the error flag is false.
    val schedules = remember { mutableStateOf<List<Schedule>?>(null) }
    // Set only when a load fails while no rows are held, so a failed refresh keeps the list on
    // screen.
    val error = remember { mutableStateOf(false) }
    // Starts true when a presetDevice is given, so the create sheet opens at once with that device
    // as its default choice.
    val showSheet = remember { mutableStateOf(presetDevice != null) }
    // Holds the schedule whose dialog is open; null hides the dialog. It is handed to
    // SchedulesContent as pendingState.
    val editTarget = remember { mutableStateOf<Schedule?>(null) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { reloadSchedules(schedules, error) }

    Column(Modifier.fillMaxSize()) {
        KTopBar(
            title = stringResource(R.string.schedules_title),
            onBack = onDone,
            actions = {
                KIconButton(KIcons.Add, { setShowAdd(showSheet, true) })
            },
        )

        // Kept apart from the initial-load state so the pull indicator reflects only a pull, not
        // the first fetch.
        val refreshing = remember { mutableStateOf(false) }
        // Each pull launches refreshSchedules on the screen scope with the refreshing flag, so the
        // spinner is driven by that flag.
        KPullToRefresh(
            refreshing = isRefreshing(refreshing),
            onRefresh = {
                scope.launch { refreshSchedules(refreshing, schedules, error) }
            },
            modifier = Modifier.weight(1f),
        ) {
            // The same state objects go down to the content, so an add button or a tapped row
            // there changes this screen's sheet and dialog flags.
            SchedulesContent(scope, schedules, error, showSheet, editTarget)
        }
    }

    if (showSheet.value) {
        // Dismissing only hides the sheet; a successful save also reloads via closeSheetAndReload.
        CreateScheduleSheet(presetDevice, onDismiss = { setShowAdd(showSheet, false) }) {
            closeSheetAndReload(scope, showSheet, schedules, error)
        }
    }
    // Both the close button and dismissing clear editTarget; the confirm path clears it through
    // deleteConfirmed before the delete runs.
    editTarget.value?.let { rule ->
        AlertDialog(
            onDismissRequest = { editTarget.value = null },
            title = scheduleDeleteText,
            text = {
                Text(rule.name.ifBlank { stringResource(R.string.schedule_title_fallback) })
            },
            confirmButton = {
                TextButton(onClick = {
                    deleteConfirmed(scope, editTarget, rule, schedules, error)
                }, content = scheduleDeleteButtonText)
            },
            dismissButton = {
                TextButton(onClick = { editTarget.value = null }, content = scheduleCloseButtonText)
            },
        )
    }
}

private fun getSchedules(state: MutableState<List<Schedule>?>): List<Schedule>? = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelected(state: MutableState<Schedule?>): Schedule? = state.value

private fun hasError(state: MutableState<Boolean>): Boolean = state.value

/**
 * Fetches schedules from the Api and clears the error flag on success. A failed call keeps any
 * rows already loaded.
 */
internal suspend fun schedulesScreenReload(
    schedules: MutableState<List<Schedule>?>,
    error: MutableState<Boolean>
) {
    // Example: if the first load fails, schedules is still null, so the error view appears; if a
    // later load fails with rows held, the flag is false and the old rows stay.
    try {
        // The list is replaced only after Api.schedules() returns, so an exception leaves the
        // previous list untouched.
        setSchedules(schedules, Api.schedules())
        setError(error, false)
    } catch (e: Exception) {
        // On failure the flag stays set only while nothing has been loaded yet.
        setError(error, getSchedules(schedules) == null)
    }
}

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Runs schedulesScreenReload on the given scope, so the work is cancelled when that scope is.
 */
private fun launchReload(
    scope: kotlinx.coroutines.CoroutineScope,
    schedules: MutableState<List<Schedule>?>,
    error: MutableState<Boolean>,
    selected: MutableState<Schedule?>
) {
    scope.launch {
        schedulesScreenReload(schedules, error)
    }
}

@Composable
internal fun FieldLabel(text: String) {
  // Muted label text with 8dp below it, placed above each group of chips in the create sheet.
  Text(
    text,
    color = KColor.Muted,
    style = MaterialTheme.typography.labelMedium,
    modifier = Modifier.padding(bottom = 8.dp),
  )
}

// Day index 0 is Sunday; anything past 5 is Saturday.
private fun dayName(day: Int): Int = when (day) {
  // The custom-repeat row passes 0..6, so each of the seven branches is used; for example, 3 gives
  // day_wed.
  0 -> R.string.day_sun
  1 -> R.string.day_mon
  2 -> R.string.day_tue
  3 -> R.string.day_wed
  4 -> R.string.day_thu
  5 -> R.string.day_fri
  else -> R.string.day_sat
}

@Composable
internal fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
  // The pill clip comes before background and clickable, so both the fill and the press area
  // follow the pill shape; the padding comes after clickable, so the whole padded chip is
  // tappable.
  Box(
    modifier = Modifier
      .clip(KShape.pill)
      .background(if (selected) KColor.P600 else KColor.SurfaceSoft)
      .clickable(onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 8.dp),
  ) {
    Text(
      text,
      color = if (selected) Color.White else KColor.Muted,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}

// -- State setters ------------------------
private fun setSchedules(s: MutableState<List<Schedule>?>, value: List<Schedule>?) { s.value = value }
/**
 * These setters only assign the value. The setters marked internal take part in no call in this
 * screen.
 */
private fun setSelectedSchedule(s: MutableState<Schedule?>, value: Schedule?) { s.value = value }
internal fun setDevices(s: MutableState<List<Device>?>, value: List<Device>?) { s.value = value }
internal fun setSelectedDevice(s: MutableState<Device?>, value: Device) { s.value = value }
internal fun setNameText(s: MutableState<String>, value: String) { s.value = value }
internal fun setNoteText(s: MutableState<String>, value: String) { s.value = value }
internal fun setSelectedOutlets(s: MutableState<Set<Int>>, value: Set<Int>) { s.value = value }
internal fun setDateText(s: MutableState<String>, value: String) { s.value = value }
internal fun setTimeText(s: MutableState<String>, value: String) { s.value = value }
internal fun setSelectedDays(s: MutableState<Set<Int>>, value: Set<Int>) { s.value = value }
internal fun setStatusText(s: MutableState<String>, value: String) { s.value = value }

/** Body of a schedule card: badge, name, target and timing, next run, and toggle/delete controls. */
@Composable
private fun ScheduleCardContent(s: Schedule, onToggle: () -> Unit, onDelete: () -> Unit) {
    // The left badge, a weighted text column and a right control column share one row, so long
    // names wrap inside the middle column.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // Enabled schedules get the primary tint on a light primary background; disabled ones use
        // faint colors.
        KIconBadge(
            KIcons.Schedules, tint = if (s.enabled) KColor.P600 else KColor.Faint,
            bg = if (s.enabled) KColor.P100 else KColor.SurfaceSoft,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(s.name.ifBlank { stringResource(R.string.schedule_title_fallback) },
                style = MaterialTheme.typography.titleSmall)
            // A target of "all" shows the localized all-outlets text; any other target is shown as
            // stored.
            Text(
                "${s.deviceName} \u00b7 ${if (s.target == "all") stringResource(R.string.schedule_all_outlets) else s.target}",
                style = MaterialTheme.typography.bodySmall, color = KColor.Muted,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(KIcons.Clock, null, tint = KColor.P600, modifier = Modifier.size(13.dp))
                Spacer(Modifier.width(4.dp))
                // Only an action equal to "on" reads as turn on; every other value is shown as
                // turn off.
                Text(
                    "${s.timeLocal} \u00b7 ${recurrenceLabel(s.recurrence)} \u00b7 " +
                        stringResource(if (s.action == "on") R.string.schedule_turn_on else R.string.schedule_turn_off),
                    style = MaterialTheme.typography.labelSmall, color = KColor.P700,
                )
            }
            // The next-run line appears only when nextRunAt is not null and is formatted with
            // TimeFmt.local.
            s.nextRunAt?.let {
                Text(stringResource(R.string.schedule_next, TimeFmt.local(it)),
                    style = MaterialTheme.typography.labelSmall, color = KColor.Faint)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            KSwitch(s.enabled, onToggle)
            // Clip, click handling and the inner 5dp padding come after the 30dp size, so the tap
            // area is 30dp while the glyph draws at 30 - 2×5 = 20dp.
            Icon(KIcons.Delete, stringResource(R.string.delete), tint = KColor.Faint,
                modifier = Modifier.padding(top = 6.dp).size(30.dp)
                    .clip(KShape.sm).clickable { onDelete() }.padding(5.dp))
        }
    }
}

/**
 * Unknown recurrence strings fall through unchanged; for example "monthly" would be shown as
 * "monthly".
 */
@Composable
internal fun recurrenceLabel(recurrence: String): String = when (recurrence) {
    "once" -> stringResource(R.string.schedule_once)
    "daily" -> stringResource(R.string.schedule_daily)
    "weekdays" -> stringResource(R.string.schedule_weekdays)
    "weekends" -> stringResource(R.string.schedule_weekends)
    "custom" -> stringResource(R.string.schedule_custom)
    else -> recurrence
}

private fun setShowAdd(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Coroutine-launching actions used by the SchedulesScreen handlers.
private fun launchReloadSchedules(scope: CoroutineScope, schedules: MutableState<List<Schedule>?>, error: MutableState<Boolean>) {
    // Same as the retry in SchedulesContent: the load runs on the screen scope, not in
    // composition.
    scope.launch {
        reloadSchedules(schedules, error)
    }
}

private fun closeSheetAndReload(
    scope: CoroutineScope,
    showSheet: MutableState<Boolean>,
    schedules: MutableState<List<Schedule>?>,
    error: MutableState<Boolean>
) {
    // The sheet is hidden before the coroutine starts, so it closes without waiting on the
    // network.
    setShowAdd(showSheet, false)
    scope.launch {
        // After reloadSchedulesAfterCreate, the coroutine waits 2,000 ms and calls it a second
        // time with the same states.
        reloadSchedulesAfterCreate(schedules, error); delay(2_000); reloadSchedulesAfterCreate(schedules, error)
    }
}

private fun deleteConfirmed(
    scope: CoroutineScope,
    confirmDelete: MutableState<Schedule?>,
    schedule: Schedule,
    schedules: MutableState<List<Schedule>?>,
    error: MutableState<Boolean>
) {
    // Clearing the target first closes the dialog at once, and a second tap cannot reach this
    // handler again.
    setSelectedSchedule(confirmDelete, null)
    scope.launch {
        deleteScheduleAndReload(schedule, schedules, error)
    }
}

@Composable
internal fun ScheduleCard(schedule: Schedule, onToggle: () -> Unit, onDelete: () -> Unit) {
    // Wraps the card body in KCard; the toggle and delete callbacks go straight through.
    KCard {
        ScheduleCardContent(schedule, onToggle, onDelete)
    }
}

// Main column: loading skeleton, error state, schedule list or empty state.
@Composable
private fun SchedulesContent(
    scope: CoroutineScope,
    schedulesState: MutableState<List<Schedule>?>,
    errorState: MutableState<Boolean>,
    addState: MutableState<Boolean>,
    pendingState: MutableState<Schedule?>
) {
    // The page padding applies to whichever of the four views the when below chooses.
    Column(modifier = Modifier.padding(horizontal = KSpace.page)) {
        when {
            // Order matters: null with no error gives skeletons, then any error wins, then an
            // empty list. The else branch is reached only with a non-empty list.
            getSchedules(schedulesState) == null && !hasError(errorState) -> {
                // skeleton while loading
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) { repeat(3) { KSkeletonCard() } }
            }
            // The error view comes before the empty check, so a failed first load never shows the
            // empty state.
            hasError(errorState) -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Retry calls launchReloadSchedules with the same states.
                    KErrorState(
                        message = stringResource(R.string.network_error),
                        onRetry = { launchReloadSchedules(scope, schedulesState, errorState) },
                    )
                }
            }
            // Null has been handled by the two branches above, so this matches only an empty list.
            getSchedules(schedulesState).isNullOrEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The empty state's button opens the same create sheet as the top bar's add
                    // action.
                    KEmptyState(
                        title = stringResource(R.string.schedule_empty),
                        body = stringResource(R.string.schedule_empty_body),
                        icon = KIcons.Schedules,
                        action = {
                            KPrimaryButton(
                                text = stringResource(R.string.schedule_add),
                                onClick = { setShowAdd(addState, true) },
                                icon = KIcons.Add,
                            )
                        },
                    )
                }
            }
            else -> {
                // Twelve dp separate the cards.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The earlier branches handle every null case, so the non-null assertion holds
                    // here.
                    val items = getSchedules(schedulesState)!!
                    // Items are added by index. The key lambda maps each row to its uuid, so cards
                    // keep their identity when a reload reorders or removes rows.
                    items(
                        items.size,
                        key = ScheduleItemKey({ (it as Schedule).uuid }, items),
                        contentType = ScheduleItemContentType(NullContentType, items),
                    ) { index ->
                        ScheduleItemContent(items, scope, schedulesState, errorState, pendingState).invoke(this, index)
                    }
                    // Trailing gap so the last card does not end under the bottom bar.
                    item(content = schedulesBottomSpacer)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreateScheduleSheet(
    defaultDeviceId: String?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // The sheet has its own scope, so a save in progress belongs to the sheet's composition, not
    // the screen's.
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the save coroutine.
    val saveFailed = stringResource(R.string.network_error)
    var name by remember { mutableStateOf("") }
    var devices by remember { mutableStateOf<List<Device>?>(null) }
    var selectedDevice by remember { mutableStateOf<Device?>(null) }
    var turn by remember { mutableStateOf("on") }
    var allOutlets by remember { mutableStateOf(true) }
    // A list is used for the chips and turned into a set only when submitted.
    var selectedOutlets by remember { mutableStateOf<List<Int>>(emptyList()) }
    // The default "07:00" already matches the HH:MM check, so save can be enabled without editing
    // the time.
    var time by remember { mutableStateOf("07:00") }
    var repeat by remember { mutableStateOf("daily") }
    // All seven day indices start selected, so switching to custom begins with every day chosen.
    var selectedDays by remember { mutableStateOf<List<Int>>(listOf(0, 1, 2, 3, 4, 5, 6)) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    // Runs once when the sheet opens. If Api.devices() fails, devices stays null, no device chips
    // appear and save stays disabled.
    LaunchedEffect(Unit) {
        runCatching { Api.devices() }.onSuccess { devices = it }
        // Picks the device whose uuid equals defaultDeviceId, else the first one; an empty list
        // leaves selectedDevice null.
        devices?.let { list ->
            selectedDevice = list.firstOrNull { it.uuid == defaultDeviceId } ?: list.firstOrNull()
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KSpace.page)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            Text(stringResource(R.string.schedule_add), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(18.dp))

            // The name field accepts any text, including blank; the save check does not look at
            // it.
            KField(name, { name = it }, stringResource(R.string.schedule_name))

            Spacer(Modifier.height(16.dp))
            FieldLabel(stringResource(R.string.pick_device))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Names are cut to 14 characters for the chip. Selection compares whole Device
                // values with ==.
                devices?.forEach { d ->
                    Chip(
                        text = d.name.take(14),
                        selected = d == selectedDevice,
                        onClick = { selectedDevice = d },
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            FieldLabel(stringResource(R.string.schedule_action))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(stringResource(R.string.schedule_turn_on), turn == "on") { turn = "on" }
                Chip(stringResource(R.string.schedule_turn_off), turn == "off") { turn = "off" }
            }

            Spacer(Modifier.height(16.dp))
            FieldLabel(stringResource(R.string.outlets_label))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(stringResource(R.string.schedule_all_outlets), allOutlets) { allOutlets = true }
                Chip(stringResource(R.string.schedule_pick_outlets), !allOutlets) { allOutlets = false }
            }
            // The outlet chips come from the selected device's outlets and appear only in pick
            // mode.
            if (!allOutlets) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With no device selected, or a device without outlets, the row is empty, and
                    // pick mode cannot be saved.
                    selectedDevice?.outlets?.forEach { o ->
                        Chip(
                            text = o.name.ifBlank { stringResource(R.string.outlet_n, o.number) },
                            selected = o.number in selectedOutlets,
                            onClick = {
                                selectedOutlets = if (o.number in selectedOutlets) {
                                    // Removal runs only when the number is present; the add branch
                                    // runs only when it is absent, so the list never holds
                                    // duplicates.
                                    selectedOutlets - o.number
                                } else {
                                    selectedOutlets + o.number
                                }
                            },
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Free text checked against \d{2}:\d{2}: "7:00" keeps save disabled, while "99:99"
            // passes the check.
            KField(time, { time = it }, stringResource(R.string.schedule_time))

            Spacer(Modifier.height(16.dp))
            FieldLabel(stringResource(R.string.schedule_repeat))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each pair is the stored recurrence value and its label; the same values are
                // matched by recurrenceLabel.
                listOf(
                    "once" to R.string.schedule_once,
                    "daily" to R.string.schedule_daily,
                    "weekdays" to R.string.schedule_weekdays,
                    "weekends" to R.string.schedule_weekends,
                    "custom" to R.string.schedule_custom,
                ).forEach { (v, l) ->
                    Chip(text = stringResource(l), selected = repeat == v) { repeat = v }
                }
            }
            // Day chips appear only for custom. selectedDays is kept when another repeat is
            // chosen.
            if (repeat == "custom") {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    (0..6).forEach { d ->
                        Chip(text = stringResource(dayName(d)), selected = d in selectedDays) {
                            // Toggles day d the same way as the outlet chips, checking membership
                            // first so no day is added twice.
                            selectedDays = if (d in selectedDays) selectedDays - d else selectedDays + d
                        }
                    }
                }
            }

            // Shows the message the last submit left in errorState; it is cleared at the start of
            // each save.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = KColor.Danger, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                KOutlineButton(stringResource(R.string.close), onDismiss, Modifier.weight(1f))
                // Closing and saving share the row equally, each weighted 1f.
                KPrimaryButton(
                    text = stringResource(R.string.save),
                    onClick = {
                        scope.launch {
                            // Setting saving first turns on the button's loading state for the
                            // whole submit.
                            saving = true
                            error = null
                            // The submit reads a snapshot of the sheet and reports into errorState.
                            val errorState = mutableStateOf<String?>(null)
                            // Fresh MutableState wrappers are built from the current field values,
                            // with lists turned into sets. After the call, only errorState is read
                            // back.
                            createScheduleSubmit(
                                onSaved, saveFailed, mutableStateOf(selectedDevice), mutableStateOf(name),
                                mutableStateOf(turn), mutableStateOf(allOutlets), mutableStateOf(selectedOutlets.toSet()),
                                mutableStateOf(time), mutableStateOf(repeat), mutableStateOf(selectedDays.toSet()),
                                errorState, mutableStateOf(saving),
                            )
                            // The form error is copied from the submit's result; saving then
                            // returns to false whether or not the submit reported an error.
                            error = errorState.value
                            saving = false
                        }
                    },
                    // Saving needs a device, an HH:MM time, at least one outlet and, for a custom repeat, one day.
                    enabled = selectedDevice != null &&
                        Regex("\\d{2}:\\d{2}").matches(time) &&
                        (allOutlets || selectedOutlets.isNotEmpty()) &&
                        (repeat != "custom" || selectedDays.isNotEmpty()),
                    loading = saving,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
