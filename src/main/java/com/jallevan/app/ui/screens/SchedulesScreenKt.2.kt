package com.jallevan.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Device
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPrimaryButton
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreateScheduleSheet(
    defaultDeviceId: String?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val saveFailed = "Could not save"
    var name by remember { mutableStateOf("") }
    var devices by remember { mutableStateOf<List<Device>?>(null) }
    var selectedDevice by remember { mutableStateOf<Device?>(null) }
    var turn by remember { mutableStateOf("on") }
    var allOutlets by remember { mutableStateOf(true) }
    var selectedOutlets by remember { mutableStateOf<List<Int>>(emptyList()) }
    var time by remember { mutableStateOf("07:00") }
    var repeat by remember { mutableStateOf("daily") }
    // All seven days start selected, so switching to custom is valid without picking any.
    var selectedDays by remember { mutableStateOf<List<Int>>(listOf(0, 1, 2, 3, 4, 5, 6)) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A failed load leaves devices null, so no device chips show and Save stays disabled.
        runCatching { Repos.devices.getDevices() }.onSuccess { devices = it }
        // The device matching defaultDeviceId is preselected, else the first one; an empty list
        // leaves no selection.
        devices?.let { list ->
            selectedDevice = list.firstOrNull { it.id == defaultDeviceId } ?: list.firstOrNull()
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

            KField(name, { name = it }, stringResource(R.string.schedule_name))

            Spacer(Modifier.height(16.dp))
            FieldLabel(stringResource(R.string.pick_device))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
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
            if (!allOutlets) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Outlet chips come from the selected device, so none show until a device is
                    // chosen.
                    selectedDevice?.outlets?.forEach { o ->
                        Chip(
                            text = o.name.ifBlank { stringResource(R.string.outlet_n, o.number) },
                            selected = o.number in selectedOutlets,
                            onClick = {
                                selectedOutlets = if (o.number in selectedOutlets) {
                                    // An outlet is added only when absent, so the list never holds
                                    // duplicates and one removal clears it.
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
            KField(time, { time = it }, stringResource(R.string.schedule_time))

            Spacer(Modifier.height(16.dp))
            FieldLabel(stringResource(R.string.schedule_repeat))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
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
            if (repeat == "custom") {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Day indices 0 to 6 are what dayName maps to labels and what is sent as days.
                    val days = (0..6)
                    days.forEach { d ->
                        Chip(text = stringResource(dayName(d)), selected = d in selectedDays) {
                            selectedDays = if (d in selectedDays) selectedDays - d else selectedDays + d
                        }
                    }
                }
            }

            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = KColor.danger, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                KOutlineButton(stringResource(R.string.close), onDismiss, Modifier.weight(1f))
                KPrimaryButton(
                    label = stringResource(R.string.save),
                    onClick = {
                        scope.launch {
                            saving = true
                            error = null
                            runCatching {
                                // The enabled check keeps selectedDevice non-null here, and a null
                                // would throw inside runCatching, so its message would still land
                                // in error.
                                val d = selectedDevice!!
                                val req = ScheduleRequest(
                                    deviceId = d.id,
                                    macAddress = d.macAddress,
                                    outletNumbers = if (allOutlets) null else selectedOutlets,
                                    turn = turn,
                                    time = time,
                                    repeat = repeat,
                                    days = if (repeat == "custom") selectedDays else null,
                                    name = name.ifBlank { null },
                                )
                                Repos.schedules.create(req)
                            }.onSuccess { onSaved() }
                                .onFailure { error = it.message ?: saveFailed }
                            // Runs after both success and failure, so the button leaves its
                            // loading state either way.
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
