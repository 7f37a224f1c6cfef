package com.jallevan.app.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Diag
import com.jallevan.app.data.Session
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.WifiCandidate
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KIconButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.Locale

/**
 * 120_000 ms is two minutes.
 */
private const val GATEWAY_WAIT_MS = 120_000L

@Composable
fun AddStripScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The application context keeps this remembered manager from holding on to the Activity.
    val manager = remember { MTTLProvisioningManager(ctx.applicationContext) }
    var step by remember { mutableStateOf(Step.Ready) }
    var devices by remember { mutableStateOf<List<WifiCandidate>>(emptyList()) }
    var activeStrip by remember { mutableStateOf<WifiCandidate?>(null) }
    var wifiCandidates by remember { mutableStateOf<List<WifiCandidate>>(emptyList()) }
    var sessionUuid by remember { mutableStateOf<String?>(null) }
    var sessionFailed by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf("") }
    var progress by remember { mutableStateOf(0) }
    var failure by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showHelp by remember { mutableStateOf(false) }
    var deviceUuid by remember { mutableStateOf<String?>(null) }
    var pendingSsid by remember { mutableStateOf("") }
    var wifiPassword by remember { mutableStateOf("") }
    var queue by remember { mutableStateOf<List<QueueItem>>(emptyList()) }
    var queueSsid by remember { mutableStateOf("") }
    var queuePassword by remember { mutableStateOf("") }
    var stripWatchdog: Job? = null
    // Mode 0 is MODE_PRIVATE. The same file holds the handoff code and the pending-session keys.
    val prefs = remember { ctx.getSharedPreferences("prov", 0) }

    // Claim a pending handoff code as soon as the device UUID is known;
    // the code is only dropped after a successful claim.
    LaunchedEffect(deviceUuid) {
        val uuid = deviceUuid ?: return@LaunchedEffect
        // The code is read from prefs, so a handoff entered before a restart is still claimed. A
        // failed claim keeps it for the next change of deviceUuid or the next time the screen
        // opens.
        val pending = prefs.getString("handoff", null) ?: return@LaunchedEffect
        runCatching { Api.claimHandoff(pending, uuid) }
            .onSuccess {
                prefs.edit().remove("handoff").apply()
                Session.setPendingHandoff(null)
                Diag.log("handoff claimed")
            }
            .onFailure { Diag.log("handoff claim failed: ${it.message}") }
    }

    val mutex = Mutex()
    var discoverBusy = false
    var queueBusy = false

    // Resume a pending session left behind by a previous app process.
    LaunchedEffect(Unit) {
        val sid = prefs.getString("session_uuid", null) ?: return@LaunchedEffect
        val macSuffix = prefs.getString("mac_suffix", null)
        // A failed fetch and a missing session are treated alike: the saved session is dropped, so
        // a network error here also ends the resume.
        val s = runCatching { Api.getProvisioningSession(sid) }.getOrNull()
        if (s == null) {
            savePendingSession(null, null)
            return@LaunchedEffect
        }
        if (s.state != "device_online" || s.deviceUuid == null) {
            // Only these two states are still waiting on the strip. Any other state without an
            // online device cannot be resumed and is cleared.
            if (s.state != "waiting_for_device" && s.state != "device_restarting") {
                savePendingSession(null, null)
                return@LaunchedEffect
            }
            // resume polling from Working
            Diag.log("resuming pending session $sid")
            sessionUuid = sid
            sessionFailed = false
            progress = 4
            step = Step.Working
            scope.launch { waitForStrip(sid, macSuffix) }
            return@LaunchedEffect
        }
        // Any error from completion is ignored. The device UUID is still taken and naming goes
        // ahead.
        runCatching {
            Api.completeSession(
                sid, s.deviceUuid, prefs.getString("wifi_ssid", null),
            )
        }
        // Setting this also starts the handoff claim effect above.
        deviceUuid = s.deviceUuid
        sessionUuid = null
        savePendingSession(null, null)
        progress = 5
        step = Step.Naming
    }

    // discover() runs whatever the user answered to the permission request.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { discover() }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(KSpace.page, 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            KIconButton(KIcons.back, onDone)
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.add_title), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            KIconButton(KIcons.help) { showHelp = true }
        }
        Spacer(Modifier.height(16.dp))

        when (step) {
            Step.Ready -> ReadyStep(
                prefs.getString("handoff", null) != null,
                { code ->
                    prefs.edit().putString("handoff", code.uppercase(Locale.ROOT)).apply()
                },
                { requestPermissionsThenDiscover() },
            )
            Step.Scanning -> RadarStep(
                title = stringResource(R.string.scanning),
                hint = stringResource(R.string.scanning_hint),
            )
            Step.PickStrips -> PickStripsStep(devices) { picked ->
                connectSelected(picked)
            }
            Step.Connecting -> RadarStep(
                title = stringResource(R.string.connecting_strip),
                hint = stringResource(R.string.android_confirm_hint),
            )
            // Destination network; queued strips keep their own SSID.
            Step.PickWifi ->
                PickWifiStep(wifiCandidates, manager.previousWifiSsid, { ssid ->
                    if (queue.isNotEmpty()) {
                        // While a queue exists, the chosen network goes to the queue fields, so
                        // the single-strip SSID is left as it was.
                        queueSsid = ssid
                    } else {
                        pendingSsid = ssid
                    }
                    step = Step.Password
                })
            Step.Password -> {
                // This picks the SSID in the same way as the branch above, so the lookup matches
                // what was just chosen.
                val candidate = wifiCandidates.firstOrNull {
                    it.ssid == (if (queue.isNotEmpty()) queueSsid else pendingSsid)
                }
                // An SSID that is not among the candidates is treated as secured, so the password
                // is still asked for.
                PasswordStep(candidate?.secured ?: true) { pw ->
                    if (queue.isNotEmpty()) {
                        queuePassword = pw
                        // The queue is run with the shared password.
                        runQueue()
                    } else {
                        provision(pendingSsid, pw)
                    }
                }
            }
            Step.Working -> WorkingStep(progress)
            Step.QueueRun ->
                QueueRunStep(queue, { index ->
                    setQueueItem(index, QueueStatus.Pending)
                    runQueue()
                }, onDone)
            Step.WaitingTimeout ->
                WaitingTimeoutStep(
                    { checkAgain() },
                    { reconfigureNetwork() },
                    { showHelp = true },
                )
            Step.Naming ->
                NamingStep(deviceUuid ?: "", { onDone() })
            Step.Failed ->
                FailedStep(
                    failure,
                    { retry() },
                    { startOver() },
                    { ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                    { attachedContinue() },
                )
        }
    }

    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(stringResource(R.string.help_title)) },
            text = { Text(stringResource(R.string.help_body)) },
        )
    }
}
