package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Device
import com.jallevan.app.data.EnergyOverview
import com.jallevan.app.data.Telemetry
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KTopBar

@Composable
fun EnergyScreen(deviceUuid: String?, onBack: () -> Unit) {
    val devices = remember { mutableStateOf<List<Device>?>(null) }
    // Seeded once from deviceUuid; remember has no key, so a later deviceUuid for the same screen
    // instance does not reset the selection.
    val selected = remember { mutableStateOf(deviceUuid) }
    val range = remember { mutableStateOf(Range.Today) }
    val telemetry = remember { mutableStateOf<Telemetry?>(null) }
    val overview = remember { mutableStateOf<EnergyOverview?>(null) }
    // Starts true because the telemetry effect launches on first composition.
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val showDialog = remember { mutableStateOf(false) }
    // This scope is cancelled when EnergyScreen leaves composition, so refresh and dialog work
    // launched on it stops with the screen.
    val scope = rememberCoroutineScope()

    // Fetches the device list and the energy overview once; failures leave them null.
    LaunchedEffect(Unit) {
        setDevices(devices, runCatching { Api.devices() }.getOrNull())
        // Runs only after the devices call returns, so a slow device list also delays the
        // overview.
        setOverview(overview, runCatching { Api.energyOverview() }.getOrNull())
    }
    // Reloads telemetry whenever the selected device, the range or the device list changes.
    LaunchedEffect(selectedOf(selected), rangeOf(range), devicesOf(devices)) {
        load(selected, devices, loading, failed, range, telemetry)
    }

    val refreshFlag = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize()) {
        KTopBar(title = stringResource(R.string.energy_title), onBack = onBack)
        KPullToRefresh(
            refreshing = isRefreshing(refreshFlag),
            onRefresh = { refreshAction(scope, refreshFlag, devices, overview, selected, loading, failed, range, telemetry) },
        ) {
            refreshContent(scope, overview, showDialog, devices, selected, range, loading, failed, telemetry)
        }
    }

    if (isDialogVisible(showDialog)) {
        // Remembered inside the if, so the text is dropped when the dialog closes and starts empty
        // each time it reopens.
        val input = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { setDialogVisible(showDialog, false) },
            confirmButton = { dialogConfirm(scope, input, overview, showDialog) },
            dismissButton = { dialogDismiss(showDialog) },
            title = { Text(stringResource(R.string.action_sethours)) },
            text = { dialogText(input, overview) },
        )
    }
}
