/*
 * Runs the add-strip flow as one Compose screen built on a Step state machine. The usual path goes
 * from Ready through discovery, picking strips, joining a strip's own network, choosing the home
 * Wi-Fi and password, sending the configuration and waiting for the server to report the device,
 * and ends at Naming; picking several strips runs a queue of them instead. AddStripScreen creates
 * every state holder, and the top-level functions receive those holders and write to them from
 * coroutines in the screen's scope, which is how the `when (step)` block switches the UI. Server
 * work follows a fixed order: ensureSession comes before reportStrip or any transition, the setup
 * service comes before the server IP and the credentials, and the phone leaves the strip network
 * and gets internet back before the claim is polled. The session uuid and the strip suffix are
 * saved in prefs, so a new process can resume polling or complete the session.
 */
package com.jallevan.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.ApiException
import com.jallevan.app.data.Diag
import com.jallevan.app.data.Session
import com.jallevan.app.data.claimHandoff
import com.jallevan.app.data.getProvisioningSession
import com.jallevan.app.data.provisioningConfig
import com.jallevan.app.data.reportStrip
import com.jallevan.app.data.startProvisioningSession
import com.jallevan.app.data.transitionSession
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.ProvisionException
import com.jallevan.app.mttl.WifiCandidate
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KIconButton
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KTextButton
import com.jallevan.app.ui.components.KTimeline
import com.jallevan.app.ui.components.KTimelineStep
import com.jallevan.app.ui.components.StepState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

/**
 * Claim wait used by provision and the queue. awaitClaim sleeps 2 s before each poll, so 120 000
 * ms gives roughly 60 polls before it returns null. checkAgain uses a separate 60 s wait.
 */
internal const val CLAIM_WAIT_MS = 120_000L

/**
 * Holds all of the flow's state in remembered holders and binds them to the top-level helpers
 * through local functions. onDone is called by the back button, by the queue's finish button and
 * when naming ends.
 */
@Composable
fun AddStripScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so every helper and every recomposition works on one manager instance, built from
    // the application context rather than the activity.
    val manager = remember { MTTLProvisioningManager(ctx.applicationContext) }
    // The helpers below take the state holders themselves; the screen reads them through the
    // delegated vars.
    val stepState = remember { mutableStateOf(Step.Ready) }
    // The flow starts at Ready. Each helper moves it by writing stepState.value, and the `when`
    // below renders whichever step is current.
    var step by stepState
    val strips = remember { mutableStateOf<List<FoundStrip>>(emptyList()) }
    val activeStrip = remember { mutableStateOf<FoundStrip?>(null) }
    val wifiCandidatesState = remember { mutableStateOf<List<WifiCandidate>>(emptyList()) }
    var wifiCandidates by wifiCandidatesState
    // Null means there is no server session yet. ensureSession sets it; a completion,
    // reconfigureNetwork or startOver clears it.
    val sessionUuidState = remember { mutableStateOf<String?>(null) }
    var sessionUuid by sessionUuidState
    // fail sets this to true after reporting the session as failed. ensureSession then starts a
    // new session even though the old uuid is still held.
    val sessionFailedState = remember { mutableStateOf(false) }
    var sessionFailed by sessionFailedState
    var statusText by remember { mutableStateOf("") }
    // An index into WorkingStep's five labels: steps below it are shown done and the step equal to
    // it is active. 2 marks configuration as active, 4 marks the claim wait, and 5 marks
    // everything done.
    val progressState = remember { mutableStateOf(0) }
    var progress by progressState
    // A pair of code and detail. FailedStep picks its copy from the code, and retry reads the code
    // to decide what to run again.
    val failure = remember { mutableStateOf<Pair<String, String>?>(null) }
    var showHelp by remember { mutableStateOf(false) }
    // Set once the server reports the device online. It keys the handoff-claim effect and supplies
    // the uuid to NamingStep.
    val deviceUuidState = remember { mutableStateOf<String?>(null) }
    var deviceUuid by deviceUuidState
    // The home SSID on the single-strip path. awaitClaim also reads it to tell a wrong password
    // apart from a rejected network.
    val pendingSsidState = remember { mutableStateOf("") }
    var pendingSsid by pendingSsidState
    val wifiPassword = remember { mutableStateOf("") }
    // A non-empty queue switches the PickWifi and Password steps to queue mode, so their results
    // go to queueSsid, queuePassword and runQueue.
    val queueState = remember { mutableStateOf<List<QueueItem>>(emptyList()) }
    var queue by queueState
    val queueSsidState = remember { mutableStateOf("") }
    var queueSsid by queueSsidState
    // Kept only in memory. runQueue clears it after a pass finishes without throwing.
    var queuePassword by remember { mutableStateOf("") }
    // Set from the server's provisioning config by ensureSession before it is sent to a strip.
    val gatewayIp = remember { mutableStateOf("203.0.113.2") }
    // Set and cleared by runQueue so that a second tap cannot start a second loop over the same
    // queue.
    var queueRunning by remember { mutableStateOf(false) }
    // Stable Compose state for the selection sheet
    val showSel = remember { mutableStateOf(false) }
    // Holds the current watchdog job so that provision, fail and startOver can cancel it when the
    // flow leaves the Wi-Fi steps.
    val stripWatchdog = remember { Ref.ObjectRef<Job?>() }
    // The same file holds the handoff code and the pending-session keys.
    val prefs = remember { ctx.getSharedPreferences("prov", Context.MODE_PRIVATE) }

    // Claim a pending handoff code as soon as the device UUID is known;
    // the code is only dropped after a successful claim.
    LaunchedEffect(deviceUuid) {
        // The effect restarts on every change of deviceUuid. While it is null, or no code is
        // stored, nothing happens.
        val uuid = deviceUuid ?: return@LaunchedEffect
        val pending = prefs.getString("handoff", null) ?: return@LaunchedEffect
        // On failure the code stays in prefs, so the next non-null deviceUuid tries the claim
        // again.
        runCatching { Api.claimHandoff(pending, uuid) }
            .onSuccess {
                prefs.edit().remove("handoff").apply()
                Session.pendingHandoff = null
                Diag.log("handoff claimed")
            }
            .onFailure { Diag.log("handoff claim failed: ${it.message}") }
    }

    // Shared by every transition call so that the state reports reach the server one at a time, in
    // the order they were issued.
    val mutex = remember { Mutex() }
    // A plain flag, not Compose state, so changing it does not recompose. joinStrip sets it and
    // clears it in its finally block.
    val joining = remember { Ref.BooleanRef() }

    // The pending session is kept in prefs, under the keys the resume below reads back.
    fun savePendingSession(sid: String?, suffix: String?) = savePendingSession(prefs, sid, suffix)
    // Only the resume effect below uses this, for sessions that were still waiting for the device
    // when the previous process ended.
    suspend fun waitForStrip(sid: String, macSuffix: String?) = claimAndCompleteSession(
        macSuffix, manager, sessionUuidState, pendingSsidState, sid, prefs, deviceUuidState, progressState,
        stepState, stripWatchdog, sessionFailedState, scope, failure,
    )

    // Resume a pending session left behind by a previous app process.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition. If no session uuid is
        // saved there is nothing to resume.
        val sid = prefs.getString("session_uuid", null) ?: return@LaunchedEffect
        val macSuffix = prefs.getString("mac_suffix", null)
        // Any error while fetching the session is treated as a lost session, and the saved keys
        // are dropped.
        val s = runCatching { Api.getProvisioningSession(sid) }.getOrNull()
        if (s == null) {
            savePendingSession(null, null)
            return@LaunchedEffect
        }
        // Three outcomes: online with a device uuid completes the session and opens Naming;
        // waiting_for_device or device_restarting resumes polling; any other state drops the saved
        // keys.
        if (s.state != "device_online" || s.deviceUuid == null) {
            if (s.state != "waiting_for_device" && s.state != "device_restarting") {
                savePendingSession(null, null)
                return@LaunchedEffect
            }
            // resume polling from Working
            Diag.log("resuming pending session $sid")
            sessionUuid = sid
            sessionFailed = false
            // 4 shows the verify label as active, which matches the claim wait that is resumed
            // here.
            progress = 4
            step = Step.Working
            scope.launch { waitForStrip(sid, macSuffix) }
            return@LaunchedEffect
        }
        // The result is ignored. wifi_ssid is the key provision saved, and it may be absent, in
        // which case null is sent.
        runCatching {
            Api.completeSession(
                sid, s.deviceUuid, prefs.getString("wifi_ssid", null),
            )
        }
        deviceUuid = s.deviceUuid
        sessionUuid = null
        savePendingSession(null, null)
        progress = 5
        step = Step.Naming
    }

    // Discovery starts if at least one permission was granted, otherwise the flow fails.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { onPermissionResult(scope, stepState, manager, sessionUuidState, sessionFailedState, gatewayIp, stripWatchdog,
        prefs, failure, mutex, strips, joining, activeStrip, deviceUuidState, progressState, wifiCandidatesState, it) }

    // Each local function binds the screen's state holders to the top-level function of the same
    // name, so the callbacks below pass only the arguments that vary.
    fun requestPermissionsThenDiscover() = requestPermissionsThenDiscover(manager, permissionLauncher, scope, stepState,
        sessionUuidState, sessionFailedState, gatewayIp, stripWatchdog, prefs, failure, mutex, strips, joining,
        activeStrip, deviceUuidState, progressState, wifiCandidatesState)
    fun provision(ssid: String, pw: String) = provision(manager, ssid, pw, gatewayIp, pendingSsidState, wifiPassword,
        sessionUuidState, deviceUuidState, stepState, failure, progressState, scope, prefs, mutex, sessionFailedState,
        activeStrip, stripWatchdog)
    fun setQueueItem(index: Int, status: QueueStatus, uuid: String? = null) = setQueueItem(queueState, index, status, uuid)
    suspend fun ensureSession() = ensureSession(sessionUuidState, sessionFailedState, gatewayIp)
    fun transition(state: String) = transition(sessionUuidState, scope, mutex, state)
    suspend fun connectStripWithRetry(ssid: String) = connectStripWithRetry(manager, ssid)
    suspend fun awaitClaim(timeoutMs: Long, suffix: String?) =
        awaitClaim(manager, sessionUuidState, queueSsidState, timeoutMs, suffix)
    fun checkAgain() = checkAgain(scope, stepState, progressState, activeStrip, manager, sessionUuidState,
        pendingSsidState, deviceUuidState, prefs, stripWatchdog, sessionFailedState, failure)
    fun reconfigureNetwork() = reconfigureNetwork(manager, sessionUuidState, sessionFailedState, activeStrip, stepState,
        scope, gatewayIp, stripWatchdog, prefs, failure, mutex, strips, joining, deviceUuidState, progressState,
        wifiCandidatesState)
    fun retry() = retry(scope, failure, manager, permissionLauncher, stepState, sessionUuidState, sessionFailedState,
        gatewayIp, stripWatchdog, prefs, mutex, strips, joining, activeStrip, deviceUuidState, progressState,
        wifiCandidatesState, pendingSsidState, wifiPassword, queueState, deviceUuidState)
    fun startOver() = startOver(stripWatchdog, manager, failure, sessionUuidState, sessionFailedState, prefs, activeStrip,
        queueState, deviceUuidState, progressState, stepState)
    fun attachedContinue() = attachedContinue(scope, manager, sessionUuidState, sessionFailedState, gatewayIp,
        stripWatchdog, prefs, failure, stepState, mutex, joining, activeStrip, deviceUuidState, progressState,
        wifiCandidatesState)

    // One strip is joined directly; several are queued and joined in the background.
    fun connectSelected(
        selected: List<FoundStrip>,
    ) {
        // PickStripsStep enables its button only for a non-empty selection, so the else branch
        // handles two or more strips.
        if (selected.size == 1) {
            joinStrip(joining, scope, activeStrip, stepState, sessionUuidState, sessionFailedState, gatewayIp,
                stripWatchdog, prefs, failure, deviceUuidState, progressState, mutex, manager, wifiCandidatesState, selected.first())
        } else {
            // The queue is replaced, not appended to, and it is set before the home networks are
            // scanned, so the Wi-Fi and password steps already see the queue.
            queue = selected.map { QueueItem(it) }
            // The home networks are scanned without joining any strip first. The scan is handed
            // the candidate and step holders that the PickWifi step reads.
            scope.launch {
                scanNetworks(manager, wifiCandidatesState, stepState)
            }
        }
    }

    // Provisions each queued strip in turn: join its network, configure it, then wait for the claim.
    fun runQueue() {
        // The guard keeps a retry tap during a running pass from starting a second loop.
        if (queueRunning) return
        queueRunning = true
        step = Step.QueueRun
        scope.launch {
            try {
                // The index range is taken once at the start, but each item is read fresh. Every
                // item that is not Done, including earlier Failed ones, is run again on each pass.
                for (index in queue.indices) {
                    val item = queue[index]
                    if (item.status == QueueStatus.Done) continue
                    setQueueItem(index, QueueStatus.Joining)
                    try {
                        // Clearing the session makes ensureSession open a new session for every
                        // strip, so each strip is claimed under its own session.
                        sessionUuid = null
                        sessionFailed = false
                        // When the plan limit is reached an ApiException is thrown. The catch
                        // below turns it into a Failed status for this item, and the loop goes on
                        // to the next one.
                        if (!ensureSession()) throw ApiException("PLAN_DEVICE_LIMIT_REACHED", "limit")
                        // Non-null here because ensureSession has just returned true after setting
                        // it.
                        Api.reportStrip(sessionUuid!!, item.strip.ssid, item.strip.suffix)
                        // Saved so that if the process dies during this item, the resume effect
                        // finds this strip's session and suffix.
                        savePendingSession(prefs, sessionUuid, item.strip.suffix)
                        transition("joining_device_wifi")
                        connectStripWithRetry(item.strip.ssid)
                        transition("connected_to_device")
                        setQueueItem(index, QueueStatus.Configuring)
                        // The same order as provision: wait for the setup service, then send the
                        // server IP, then the home credentials.
                        manager.waitForSetupService()
                        manager.sendServerIp(gatewayIp.value)
                        manager.sendWifiCredentials(queueSsid, queuePassword)
                        // The strip network is dropped and internet must be back before the server
                        // can be polled for the claim.
                        manager.releaseStripNetwork()
                        manager.waitForInternet()
                        // These reports are fire-and-forget. The mutex queues them in the order
                        // called, and their failures are swallowed inside transition.
                        transition("sending_configuration")
                        transition("configuration_accepted")
                        transition("device_restarting")
                        transition("waiting_for_device")
                        setQueueItem(index, QueueStatus.WaitingClaim)
                        // If no claim arrives within CLAIM_WAIT_MS, the device is looked up by MAC
                        // suffix. awaitClaim throws when the session failed or the strip's network
                        // reappeared, and that lands in the catch below.
                        val deviceUuid = awaitClaim(CLAIM_WAIT_MS, item.strip.suffix) ?: Api.findDeviceByMacSuffix(item.strip.suffix)?.uuid
                        if (deviceUuid == null) {
                            // Neither the claim nor the lookup produced a device, so only this
                            // item is marked Failed and the loop continues.
                            setQueueItem(index, QueueStatus.Failed)
                        } else {
                            // A failed completion call does not fail the item.
                            runCatching { Api.completeSession(sessionUuid!!, deviceUuid, queueSsid) }
                            savePendingSession(prefs, null, null)
                            setQueueItem(index, QueueStatus.Done, deviceUuid)
                        }
                    } catch (exception: Exception) {
                        // Any failure drops the strip network binding and marks only this item
                        // Failed. The loop then moves on to the next index.
                        manager.releaseStripNetwork()
                        setQueueItem(index, QueueStatus.Failed)
                        Diag.log("queue item ${item.strip.ssid} failed: ${exception.message}")
                    }
                }
                // Reached only when the loop ends without throwing. Cancelling the coroutine skips
                // this line, but the finally block still clears queueRunning.
                queuePassword = ""
            } finally {
                queueRunning = false
            }
        }
    }

    // A header row with back and help, then the body of the current step, all inside one
    // vertically scrolling column.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(KSpace.page, 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            KIconButton(KIcons.Back, onDone)
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.add_title), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            KIconButton(KIcons.Help, { showHelp = true })
        }
        Spacer(Modifier.height(16.dp))

        when (step) {
            Step.Ready -> ReadyStep(
                Session.pendingHandoff != null,
                { code ->
                    prefs.edit().putString("handoff", code.uppercase(Locale.ROOT)).apply()
                    // Held in Session too, as a captured link is, so the step shows it as linked.
                    Session.pendingHandoff = code.uppercase(Locale.ROOT)
                },
                { requestPermissionsThenDiscover() },
            )
            Step.Scanning -> RadarStep(
                title = stringResource(R.string.scanning),
                hint = stringResource(R.string.scanning_hint),
            )
            // strips.value is the list that discovery wrote; the strips picked here go to
            // connectSelected.
            Step.PickStrips -> PickStripsStep(strips.value) { picked ->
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
                        queueSsid = ssid
                    } else {
                        pendingSsid = ssid
                    }
                    step = Step.Password
                })
            Step.Password -> {
                // A manually typed SSID that is not in the scan list gives no candidate, so
                // secured falls back to true and the password field is shown.
                val candidate = wifiCandidates.firstOrNull {
                    it.ssid == (if (queue.isNotEmpty()) queueSsid else pendingSsid)
                }
                PasswordStep(candidate?.secured ?: true) { pw ->
                    if (queue.isNotEmpty()) {
                        queuePassword = pw
                        runQueue()
                    } else {
                        provision(pendingSsid, pw)
                    }
                }
            }
            // Only progress is passed, so this view shows where provision, checkAgain or the
            // resume path currently is.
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
                    failure.value,
                    { retry() },
                    { startOver() },
                    { ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                    { attachedContinue() },
                )
        }
    }

    // The help dialog can be opened from the header or from the timeout step, and closes by
    // dismissal or by its OK button.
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

// How often to check that the provisioning link is still up.
private const val STRIP_WATCHDOG_INTERVAL_MS = 6_000L
/**
 * Watches the link to a strip that this flow joined while the user is still choosing the home
 * Wi-Fi or typing the password. Every 6 s it probes the strip; when the probe fails it releases
 * the binding and joins the strip's network again, and it only logs errors, so the loop keeps
 * going. It ends itself once the step is neither PickWifi nor Password. Tap-attached strips get no
 * watchdog.
 */
private fun startStripWatchdog(
    ref: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
    manager: MTTLProvisioningManager,
    state: MutableState<Step>,
    strip: FoundStrip,
) {
    // Cancel any watchdog a previous strip left running.
    ref.element?.cancel()
    if (strip.attached) return                 // already attached — nothing to guard
    ref.element = scope.launch {
        while (true) {
            delay(STRIP_WATCHDOG_INTERVAL_MS)
            // The step is checked only after the delay, so the first probe comes 6 s after arming.
            // Moving to Working ends the loop at the next tick.
            if (getStep(state) != Step.PickWifi && getStep(state) != Step.Password) return@launch
            if (!manager.probeStripAttached()) {
                Diag.log("watchdog: strip link dropped — rejoining")
                // A failed rejoin is only logged; the next tick probes and tries again.
                runCatching {
                    // Release the current binding before reconnecting to the strip's SoftAP.
                    manager.releaseStripNetwork()
                    manager.connectToStripWifi(strip.ssid)
                }.onFailure { Diag.log("watchdog rejoin failed: ${it.message}") }
            }
        }
    }
}

/**
 * If the strip we found is already provisioned and claimed, skip the SoftAP
 * join. Poll the session a few times: if it lands on `device_online`, complete
 * it and walk to Naming directly. Returns true when it did.
 */
private suspend fun finishIfAlreadyClaimed(
    sessionIdState: MutableState<String?>,
    deviceUuidState: MutableState<String?>,
    prefs: SharedPreferences,
    progressState: MutableState<Int>,
    stepState: MutableState<Step>,
): Boolean {
    // Without a session there is nothing to poll. Otherwise there are at most four polls, each
    // followed by a 2 s delay, which adds up to about 8 s of waiting when the device never shows
    // as online.
    val sid = getText(sessionIdState) ?: return false
    repeat(4) {
        // A failed request counts like a state that is not online, and the loop goes on to its
        // next attempt.
        val session = runCatching { Api.getProvisioningSession(sid) }.getOrNull()
        val uuid = session?.deviceUuid
        if (session?.state == "device_online" && uuid != null) {
            Diag.log("strip already claimed online — skipping SoftAP join")
            // No SSID is sent because this path never asked for one. A failed completion is
            // ignored.
            runCatching { Api.completeSession(sid, uuid, null) }
            setDeviceUuid(deviceUuidState, uuid)
            setText(sessionIdState, null)
            savePendingSession(prefs, null, null)
            setCount(progressState, 5)
            setStep(stepState, Step.Naming)
            return true
        }
        delay(2_000L)
    }
    return false
}

// Starts the strip-joining flow in a coroutine and reports failures to the screen.
internal fun joinStrip(
    joining: Ref.BooleanRef,
    scope: CoroutineScope,
    foundStrip: MutableState<FoundStrip?>,
    step: MutableState<Step>,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    gatewayIp: MutableState<String>,
    stripWatchdog: Ref.ObjectRef<Job?>,
    provPrefs: SharedPreferences,
    failure: MutableState<Pair<String, String>?>,
    deviceUuid: MutableState<String?>,
    progress: MutableState<Int>,
    transitionLock: Mutex,
    manager: MTTLProvisioningManager,
    networks: MutableState<List<WifiCandidate>>,
    strip: FoundStrip,
) {
    // A second call while a join is in flight is logged and dropped. The flag is cleared in
    // finally, so early returns release it too.
    if (joining.element) { Diag.log("joinStrip: already joining — ignored"); return }
    joining.element = true
    // The picked strip is stored before any work starts, so retry can join the same strip again
    // after a connection failure.
    foundStrip.value = strip
    step.value = Step.Connecting
    Diag.log("joinStrip: ${strip.ssid} pass=LGU_*** attached=${strip.attached}")
    scope.launch {
        try {
            // A plan that allows no more devices fails the flow with PLAN_DEVICE_LIMIT_REACHED
            // before anything is reported.
            if (!ensureSession(sessionUuid, sessionFailed, gatewayIp)) {
                fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "PLAN_DEVICE_LIMIT_REACHED", "limit")
                return@launch
            }
            // Report the tapped strip to the backend, unless already attached or the suffix is not hex.
            if (!strip.attached && strip.suffix.matches(Regex("[0-9A-Fa-f]{4,12}"))) {
                Api.reportStrip(sessionUuid.value!!, strip.ssid, strip.suffix)
            }
            // Persist the session and the strip suffix.
            savePendingSession(provPrefs, sessionUuid.value, strip.suffix)
            // Checked before joining, so a strip that the server already sees online goes straight
            // to Naming.
            if (finishIfAlreadyClaimed(sessionUuid, deviceUuid, provPrefs, progress, step)) return@launch
            transition(sessionUuid, scope, transitionLock, "joining_device_wifi")
            // Skip Wi-Fi join if already attached to this strip.
            if (!strip.attached) {
                // If the join fails, the server is asked once more; a strip that came online in
                // the meantime is not treated as an error.
                try { connectStripWithRetry(manager, strip.ssid) }
                catch (e: Exception) { if (finishIfAlreadyClaimed(sessionUuid, deviceUuid, provPrefs, progress, step)) return@launch; throw e }
                // Armed only after joining the strip's Wi-Fi here.
                startStripWatchdog(stripWatchdog, scope, manager, step, strip)
            }
            transition(sessionUuid, scope, transitionLock, "connected_to_device")
            // Scan home networks; a failed scan yields an empty list.
            networks.value = runCatching { manager.scanHomeNetworks() }.getOrDefault(emptyList())
            step.value = Step.PickWifi
        } catch (e: ApiException) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.code, e.message ?: "api")
        } catch (e: ProvisionException) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.failureCode, e.message ?: "join")
        } catch (e: Exception) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "DEVICE_CONNECTION_FAILED", e.message ?: "join")
        } finally {
            joining.element = false
        }
    }
}

/** Poll the provisioning session every 2 s until the server says the
 *  strip came online, we time out, or — critically — the strip drops
 *  back to SETUP MODE.
 *
 *  Returns the deviceUuid once the device is online. Returns null on timeout.
 *  Throws ProvisionException when the session failed or the strip went back
 *  to setup mode.
 *
 *  Fail-fast: after 25 s, at most every 20 s we check whether the strip's own
 *  SSID is visible again (means it fell back to setup mode — i.e. it couldn't
 *  join the WiFi we gave it). If it reappeared and the home network is visible,
 *  the result is WIFI_PASSWORD_WRONG, otherwise DEVICE_WIFI_REJECTED. Only
 *  checked when we know the strip's SSID. */
internal suspend fun awaitClaim(
    manager: MTTLProvisioningManager,
    sessionIdState: MutableState<String?>,
    homeSsidState: MutableState<String>,
    timeoutMs: Long,
    stripApSsid: String?,
): String? {
    // The start time is recovered below as deadline - timeoutMs, so elapsed time is measured from
    // this point.
    val deadline = System.currentTimeMillis() + timeoutMs
    // Starting at 0 lets the first setup-mode check run as soon as 25 s have passed.
    var lastStripApCheck = 0L
    while (System.currentTimeMillis() < deadline) {
        // The sleep comes before each request, so the first poll happens 2 s after the start. A
        // failed request just skips that round.
        delay(2_000)
        val s = runCatching { Api.getProvisioningSession(sessionIdState.value!!) }.getOrNull()
        if (s != null) {
            Diag.log("poll: state=${s.state} device=${s.deviceUuid}")
            // A session that the server marks as failed ends the wait at once, with the server's
            // failure code or SESSION_FAILED.
            if (s.state == "failed") {
                throw ProvisionException(s.failureCode ?: "SESSION_FAILED", "server marked session failed")
            }
            if (s.state == "device_online" && s.deviceUuid != null) {
                return s.deviceUuid
            }
            // Fail fast: once more than 25 s have passed, check at most every
            // 20 s whether the strip's own SSID reappeared; if so, give up
            // instead of waiting out the full timeout.
            if (stripApSsid != null && System.currentTimeMillis() - (deadline - timeoutMs) > 25_000L
                && System.currentTimeMillis() - lastStripApCheck > 20_000L) {
                lastStripApCheck = System.currentTimeMillis()
                // An error during the visibility check counts as not visible, so polling
                // continues.
                val apVisible = runCatching {
                    manager.stripApVisible(stripApSsid, android.os.SystemClock.elapsedRealtime())
                }.getOrDefault(false)
                if (apVisible) {
                    Diag.log("strip AP $stripApSsid reappeared — wifi join failed")
                    // An empty home SSID, as on the queue path before one is chosen, always yields
                    // DEVICE_WIFI_REJECTED.
                    val homeVisible = homeSsidState.value.isNotEmpty() &&
                        manager.homeNetworkVisible(homeSsidState.value)
                    throw ProvisionException(
                        if (homeVisible) "WIFI_PASSWORD_WRONG" else "DEVICE_WIFI_REJECTED",
                        "strip returned to setup mode",
                    )
                }
            }
        }
    }
    // The deadline passed without an online device. Callers fall back to the MAC-suffix lookup.
    return null
}

// Runs the provisioning of the picked strip in the background: session, setup service,
// server ip and Wi-Fi credentials, then waits for the device to be claimed.
private fun provision(
    manager: MTTLProvisioningManager,
    ssid: String,
    password: String,
    gatewayIp: MutableState<String>,
    pendingSsid: MutableState<String>,
    pendingPassword: MutableState<String>,
    sessionUuid: MutableState<String?>,
    deviceUuid: MutableState<String?>,
    step: MutableState<Step>,
    failure: MutableState<Pair<String, String>?>,
    progress: MutableState<Int>,
    scope: CoroutineScope,
    preferences: SharedPreferences,
    transitionLock: Mutex,
    sessionFailed: MutableState<Boolean>,
    strip: MutableState<FoundStrip?>,
    stripWatchdog: Ref.ObjectRef<Job?>,
) {
    // Stopped first so that it cannot rejoin the strip while this flow releases the strip network.
    stripWatchdog.element?.cancel()
    pendingSsid.value = ssid
    // The SSID and password are kept so that retry's TCP_30300_FAILED branch can run provisioning
    // again with the same values. wifi_ssid is the key the resume path reads.
    pendingPassword.value = password
    preferences.edit().putString("wifi_ssid", ssid).apply()
    step.value = Step.Working
    // 2 shows found and connected as done and configuration as active.
    progress.value = 2

    scope.launch {
        try {
            // The same plan-limit check as joinStrip. An existing session that is not failed is
            // reused without a network call.
            if (!ensureSession(sessionUuid, sessionFailed, gatewayIp)) {
                fail(stripWatchdog, sessionUuid, sessionFailed, scope, preferences, failure, step, "PLAN_DEVICE_LIMIT_REACHED", "limit")
                return@launch
            }
            // If the setup port is dead on a strip that is not attached yet, rejoin its
            // network once and wait for the setup service again.
            try {
                // Only TCP_30300_FAILED on a strip that this flow joined gets a single rejoin and
                // a second wait. A second failure propagates to the catch blocks below.
                manager.waitForSetupService()
            } catch (e: ProvisionException) {
                val found = strip.value
                if (e.failureCode == "TCP_30300_FAILED" && found != null && !found.attached) {
                    Diag.log("setup port dead — rejoining ${found.ssid} once")
                    manager.releaseStripNetwork()
                    connectStripWithRetry(manager, found.ssid)
                    manager.waitForSetupService()
                } else {
                    throw e
                }
            }
            manager.sendServerIp(gatewayIp.value)
            manager.sendWifiCredentials(ssid, password)
            // 3 marks the configuration as sent and the internet step as active.
            progress.value = 3

            // Leave the strip's network and wait until the phone is back online.
            manager.releaseStripNetwork()
            manager.waitForInternet()
            // The claim wait is the verify step.
            progress.value = 4
            // These four reports are queued behind the mutex in this order. Provisioning does not
            // wait for the server to accept them.
            transition(sessionUuid, scope, transitionLock, "sending_configuration")
            transition(sessionUuid, scope, transitionLock, "configuration_accepted")
            transition(sessionUuid, scope, transitionLock, "device_restarting")
            transition(sessionUuid, scope, transitionLock, "waiting_for_device")
            // Wait for the claim; if none arrives, look the device up by its MAC suffix.
            val suffix = strip.value?.suffix
            val device = awaitClaim(manager, sessionUuid, pendingSsid, CLAIM_WAIT_MS, suffix)
                ?: Api.findDeviceByMacSuffix(strip.value?.suffix.orEmpty())?.uuid
            if (device == null) {
                // The session and the saved keys stay in place, so checkAgain keeps polling the
                // same session.
                step.value = Step.WaitingTimeout
                return@launch
            }
            // Completing the session is best-effort: a failure here is ignored
            runCatching { Api.completeSession(sessionUuid.value!!, device, ssid) }
            deviceUuid.value = device
            sessionUuid.value = null
            savePendingSession(preferences, null, null)
            // 5 marks every timeline step as done just before Naming replaces the view.
            progress.value = 5
            step.value = Step.Naming
        } catch (e: ProvisionException) {
            manager.releaseStripNetwork()
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, preferences, failure, step, e.failureCode, e.message ?: "setup")
        } catch (e: ApiException) {
            manager.releaseStripNetwork()
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, preferences, failure, step, e.code, e.message ?: "api")
        } catch (e: Exception) {
            manager.releaseStripNetwork()
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, preferences, failure, step, "UNKNOWN", e.message ?: "unknown")
        }
    }
}

// Sets the status of the queue item at [index]; its device uuid is replaced only when one is given.
private fun setQueueItem(
    queue: MutableState<List<QueueItem>>,
    index: Int,
    status: QueueStatus,
    deviceUuid: String? = null,
) {
    // The item is replaced by a copy, and a new list is assigned so that Compose sees the change.
    // An index outside the list changes nothing. For example, setting index 1 to Done with a null
    // uuid keeps item 1's previous uuid.
    queue.value = queue.value.mapIndexed { i, item ->
        if (i == index) item.copy(status = status, deviceUuid = deviceUuid ?: item.deviceUuid) else item
    }
}

// Waits for the strip to be claimed (or finds it by MAC suffix), then completes the session and moves on to naming.
private fun checkAgain(scope: CoroutineScope, step: MutableState<Step>, progress: MutableState<Int>, strip: MutableState<FoundStrip?>, manager: MTTLProvisioningManager, sessionUuid: MutableState<String?>, pendingSsid: MutableState<String>, deviceUuid: MutableState<String?>, provPrefs: SharedPreferences, stripWatchdog: Ref.ObjectRef<Job?>, sessionFailed: MutableState<Boolean>, failure: MutableState<Pair<String,String>?>) {
    // Progress 4 marks the claim-wait stage. Success moves it to 5.
    step.value = Step.Working; progress.value = 4
    scope.launch {
        try {
            val suffix = strip.value?.suffix
            val uuid = awaitClaim(manager, sessionUuid, pendingSsid, 60_000L, suffix) ?: Api.findDeviceByMacSuffix(strip.value?.suffix ?: "")?.uuid
            if (uuid != null) {
                // A blank SSID is sent as null. The queue path never sets pendingSsid.
                runCatching { Api.completeSession(sessionUuid.value!!, uuid, pendingSsid.value.takeIf { it.isNotBlank() }) }
                deviceUuid.value = uuid; sessionUuid.value = null; savePendingSession(provPrefs,null,null)
                progress.value = 5; step.value = Step.Naming
            } else step.value = Step.WaitingTimeout
        } catch (e: ProvisionException) { fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.failureCode, e.message ?: "recheck") }
        catch (_: Exception) { step.value = Step.WaitingTimeout }
    }
}

/**
 * Drops the current session id locally without reporting it as failed, forgets the picked strip
 * and runs discovery again. The next ensureSession therefore opens a new session.
 */
private fun reconfigureNetwork(manager: MTTLProvisioningManager, sessionUuid: MutableState<String?>, sessionFailed: MutableState<Boolean>, strip: MutableState<FoundStrip?>, step: MutableState<Step>, scope: CoroutineScope, gatewayIp: MutableState<String>, stripWatchdog: Ref.ObjectRef<Job?>, provPrefs: SharedPreferences, failure: MutableState<Pair<String,String>?>, mutex: Mutex, strips: MutableState<List<FoundStrip>>, joining: Ref.BooleanRef, deviceUuid: MutableState<String?>, progress: MutableState<Int>, candidates: MutableState<List<WifiCandidate>>) {
    manager.releaseStripNetwork(); sessionUuid.value = null; sessionFailed.value = false; strip.value = null
    step.value = Step.Scanning
    discover(scope, step, manager, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, strips, joining, strip, deviceUuid, progress, candidates)
}

// Permission result: discovery starts if at least one permission was granted, otherwise the flow fails.
fun onPermissionResult(scope: CoroutineScope, step: MutableState<Step>, manager: MTTLProvisioningManager, sessionUuid: MutableState<String?>, sessionFailed: MutableState<Boolean>, gatewayIp: MutableState<String>, stripWatchdog: Ref.ObjectRef<Job?>, provPrefs: SharedPreferences, failure: MutableState<Pair<String,String>?>, mutex: Mutex, strips: MutableState<List<FoundStrip>>, joining: Ref.BooleanRef, strip: MutableState<FoundStrip?>, deviceUuid: MutableState<String?>, progress: MutableState<Int>, candidates: MutableState<List<WifiCandidate>>, grants: Map<String,Boolean>) {
    // One granted permission is enough. For example, granting nearby Wi-Fi devices but denying
    // fine location still starts discovery.
    if (grants.values.any { it }) discover(scope, step, manager, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, strips, joining, strip, deviceUuid, progress, candidates)
    else fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "PERMISSION_DENIED", "denied")
}

/**
 * Skips the dialog when the manager already reports scan permission. On Android 13 and later it
 * asks for nearby Wi-Fi devices and fine location, on earlier versions only for fine location; the
 * answer arrives in onPermissionResult.
 */
private fun requestPermissionsThenDiscover(
    manager: MTTLProvisioningManager,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope, step: MutableState<Step>, sessionUuid: MutableState<String?>, sessionFailed: MutableState<Boolean>,
    gatewayIp: MutableState<String>, stripWatchdog: Ref.ObjectRef<Job?>, provPrefs: SharedPreferences,
    failure: MutableState<Pair<String, String>?>, mutex: Mutex, strips: MutableState<List<FoundStrip>>,
    joining: Ref.BooleanRef, strip: MutableState<FoundStrip?>, deviceUuid: MutableState<String?>,
    progress: MutableState<Int>, candidates: MutableState<List<WifiCandidate>>
) {
    if (manager.hasScanPermission()) {
        discover(scope, step, manager, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, strips, joining, strip, deviceUuid, progress, candidates)
    } else {
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        launcher.launch(perms)
    }
}

private fun attachedContinue(
    scope: CoroutineScope,
    manager: MTTLProvisioningManager,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    gatewayIp: MutableState<String>,
    stripWatchdog: Ref.ObjectRef<Job?>,
    provPrefs: SharedPreferences,
    failure: MutableState<Pair<String, String>?>,
    step: MutableState<Step>,
    transitionLock: Mutex,
    joining: Ref.BooleanRef,
    strip: MutableState<FoundStrip?>,
    deviceUuid: MutableState<String?>,
    progress: MutableState<Int>,
    networks: MutableState<List<WifiCandidate>>,
) {
    // Once the strip is attached: check its setup port is reachable, make sure
    // a setup session exists, then join it as a tap-attached strip.
    scope.launch {
        Diag.log("attachedContinue: probing strip")
        // A failed probe ends the flow before any server session is touched.
        if (!manager.probeStripAttached()) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "DEVICE_CONNECTION_FAILED", "setup port not reachable")
            return@launch
        }
        try {
            // A session error is reported with its own code. A plan limit reported as false is
            // shown as PLAN_DEVICE_LIMIT_REACHED.
            if (!ensureSession(sessionUuid, sessionFailed, gatewayIp)) {
                fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "PLAN_DEVICE_LIMIT_REACHED", "limit")
                return@launch
            }
        } catch (e: ApiException) {
            fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.code, e.message ?: "api")
            return@launch
        }
        // Only this path reports device_found. joinStrip then skips the report, the Wi-Fi join and
        // the watchdog, because the strip is marked attached.
        transition(sessionUuid, scope, transitionLock, "device_found")
        joinStrip(joining, scope, strip, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, deviceUuid, progress, transitionLock, manager, networks,
            FoundStrip("TONLY_TAP_ATTACHED", -50, 2400, attached = true))
    }
}

private fun startOver(
    stripWatchdog: Ref.ObjectRef<Job?>,
    manager: MTTLProvisioningManager,
    failure: MutableState<Pair<String, String>?>,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    provPrefs: SharedPreferences,
    strip: MutableState<FoundStrip?>,
    queue: MutableState<List<QueueItem>>,
    savedDeviceUuid: MutableState<String?>,
    progress: MutableState<Int>,
    step: MutableState<Step>,
) {
    // Cancel the strip watchdog before tearing the flow down.
    stripWatchdog.element?.cancel()
    // The watchdog is cancelled above before this release, so it cannot rejoin the strip after the
    // binding is dropped.
    manager.releaseStripNetwork()
    failure.value = null
    sessionUuid.value = null
    sessionFailed.value = false
    // Unlike fail, this makes no server call. It only forgets the session locally and clears the
    // saved keys.
    savePendingSession(provPrefs, null, null)
    strip.value = null
    queue.value = emptyList()
    savedDeviceUuid.value = null
    progress.value = 0
    // Progress returns to 0 and the flow goes back to Ready, where discovery can start again.
    step.value = Step.Ready
}

/**
 * Failure-screen retry. Unlike [startOver], this re-drives only the failed
 * step, chosen by the failure code. [failure] is cleared first.
 */
private fun retry(
    scope: CoroutineScope,
    failure: MutableState<Pair<String, String>?>,
    manager: MTTLProvisioningManager,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    step: MutableState<Step>,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    gatewayIp: MutableState<String>,
    stripWatchdog: Ref.ObjectRef<Job?>,
    provPrefs: SharedPreferences,
    mutex: Mutex,
    strips: MutableState<List<FoundStrip>>,
    joining: Ref.BooleanRef,
    strip: MutableState<FoundStrip?>,
    deviceUuid: MutableState<String?>,
    progress: MutableState<Int>,
    networks: MutableState<List<WifiCandidate>>,
    pendingSsid: MutableState<String>,
    pendingPass: MutableState<String>,
    queue: MutableState<List<QueueItem>>,
    savedDeviceUuid: MutableState<String?>,
) {
    // The code is read before failure is cleared, so the branch is chosen by the failure that
    // brought the user here.
    val code = failure.value?.first
    failure.value = null
    when (code) {
        // Re-run the permission request and discovery from scratch.
        "PERMISSION_DENIED", "WIFI_DISABLED" ->
            requestPermissionsThenDiscover(manager, launcher, scope, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, strips, joining, strip, deviceUuid, progress, networks)

        // Re-join the picked strip if there is one, otherwise re-discover.
        "DEVICE_CONNECTION_FAILED", "USER_CANCELLED_WIFI_JOIN" -> {
            val picked = strip.value
            if (picked != null) {
                joinStrip(joining, scope, strip, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, deviceUuid, progress, mutex, manager, networks, picked)
            } else {
                requestPermissionsThenDiscover(manager, launcher, scope, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, strips, joining, strip, deviceUuid, progress, networks)
            }
        }

        "PROTOCOL_REJECTED" ->
            step.value = Step.Password

        // Wrong or rejected Wi-Fi: let the user choose the network and
        // password again.
        "WIFI_PASSWORD_WRONG", "DEVICE_WIFI_REJECTED" ->
            reconfigureNetwork(manager, sessionUuid, sessionFailed, strip, step, scope, gatewayIp, stripWatchdog, provPrefs, failure, mutex, strips, joining, deviceUuid, progress, networks)

        // If a picked, not tap-attached strip and a pending SSID are known,
        // re-join the strip and provision again; otherwise go to password entry.
        "TCP_30300_FAILED" -> {
            val picked = strip.value
            // For example, a tap-attached strip, or no SSID chosen yet, only reopens the password
            // step. A picked strip with a known SSID is joined again.
            if (picked == null || picked.attached || pendingSsid.value.isEmpty()) {
                step.value = Step.Password
            } else {
                step.value = Step.Connecting
                scope.launch {
                    try {
                        // provision launches its own coroutine and returns at once, so these
                        // catches only see errors from the rejoin.
                        connectStripWithRetry(manager, picked.ssid)
                        provision(manager, pendingSsid.value, pendingPass.value, gatewayIp, pendingSsid, pendingPass, sessionUuid, deviceUuid, step, failure, progress, scope, provPrefs, mutex, sessionFailed, strip, stripWatchdog)
                    } catch (e: ProvisionException) {
                        fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, e.failureCode, e.message ?: "rejoin")
                    } catch (e: Exception) {
                        fail(stripWatchdog, sessionUuid, sessionFailed, scope, provPrefs, failure, step, "DEVICE_CONNECTION_FAILED", e.message ?: "rejoin")
                    }
                }
            }
        }

        // Terminal failures: full reset.
        "PLAN_DEVICE_LIMIT_REACHED", "SUBSCRIPTION_EXPIRED" ->
            startOver(stripWatchdog, manager, failure, sessionUuid, sessionFailed, provPrefs, strip, queue, savedDeviceUuid, progress, step)

        // The picked strip was not found: re-run discovery.
        "DEVICE_WIFI_NOT_FOUND" ->
            requestPermissionsThenDiscover(manager, launcher, scope, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, strips, joining, strip, deviceUuid, progress, networks)

        // No failure code or any other code: re-run discovery.
        else ->
            requestPermissionsThenDiscover(manager, launcher, scope, step, sessionUuid, sessionFailed, gatewayIp, stripWatchdog, provPrefs, failure, mutex, strips, joining, strip, deviceUuid, progress, networks)
    }
}

/**
 * Clears the selection-sheet flag, which closes the sheet that reads it.
 */
@Composable
private fun dismissButtonContent(showSel: MutableState<Boolean>) {
    TextButton(onClick = { showSel.value = false }) {
        Text(stringResource(R.string.cancel))
    }
}

@Composable
private fun ReadyStep(
    handoffActive: Boolean,
    onCode: (String) -> Unit,
    onReady: () -> Unit,
) {
    // expanded toggles the code card. code lives here, so collapsing and reopening the card keeps
    // the typed text.
    var expanded by remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Round badge with the Wi-Fi icon
        Box(
            modifier = Modifier
                .size(110.dp)
                .clip(CircleShape)
                .background(KColor.P100),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                KIcons.Wifi,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = KColor.P600,
            )
        }
        Spacer(Modifier.height(24.dp))
        Text(
            stringResource(R.string.ready_title),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.ready_body),
            style = MaterialTheme.typography.bodyMedium,
            color = KColor.Muted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        KCard {
            com.jallevan.app.ui.components.RowBullets()
        }
        Spacer(Modifier.height(28.dp))
        // Starts permissions and discovery through the callback passed in from the screen.
        KPrimaryButton(
            stringResource(R.string.ready_button),
            icon = KIcons.Search,
            onClick = onReady,
        )
        // Once the handoff is active a linked confirmation is shown;
        // otherwise a toggle opens the manual code entry card.
        if (handoffActive) {
            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(R.string.handoff_linked),
                style = MaterialTheme.typography.bodySmall,
                color = KColor.P700,
                textAlign = TextAlign.Center,
            )
        } else {
            Spacer(Modifier.height(14.dp))
            // Each tap flips the card between shown and hidden.
            TextButton(onClick = { expanded = !expanded }) {
                Text(
                    stringResource(R.string.enter_code),
                    color = KColor.P600,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (expanded) {
                KCard {
                    HandoffCodeEntry(onCode, code)
                }
            }
        }
    }
}

// Code entry of the ready step: a six-character handoff code field and a link button.
@Composable
private fun HandoffCodeEntry(onRemoteSubmit: (String) -> Unit, codeInputState: MutableState<String>) {
   // Each edit is upper-cased and cut to six characters. For example, pasting "abc1234" leaves
   // "ABC123".
   KField(value = codeInputState.value, onValueChange = {
      codeInputState.value = it.uppercase(Locale.ROOT).take(6)
   }, label = stringResource(R.string.handoff_code_label))
   KPrimaryButton(text = stringResource(R.string.handoff_link_btn),
      onClick = {
      if (codeInputState.value.length == 6) {
         onRemoteSubmit(codeInputState.value)
      }
   }, enabled = codeInputState.value.length == 6)
}

@Composable
private fun RadarStep(title: String, hint: String) {
   // pulse runs from 0.3 to 1 over 1200 ms and back again, driving both the ring radius and its
   // alpha.
   val t = rememberInfiniteTransition(label = "radar")
   val pulse by t.animateFloat(
      initialValue = 0.3f, targetValue = 1f,
      animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Reverse),
      label = "pulse",
   )
   Column(
      Modifier.fillMaxWidth().padding(top = 40.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
   ) {
      Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
         Canvas(Modifier.fillMaxSize()) {
            // A pulsing ring that fades as it grows, over a solid center dot.
            drawCircle(
               color = Color(0xFF7DEBCD),
               radius = size.minDimension / 2 * pulse,
               alpha = 0.35f * (1f - pulse + 0.3f),
            )
            // The center dot is a fifth of the smaller side, so it does not move while the ring
            // pulses.
            drawCircle(
               color = KColor.P600,
               radius = size.minDimension / 5,
            )
         }
         Icon(KIcons.Devices, null, Modifier.size(26.dp), tint = Color.White)
      }
      Spacer(Modifier.height(24.dp))
      Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
      Spacer(Modifier.height(8.dp))
      Text(
         hint, color = KColor.Muted, style = MaterialTheme.typography.bodySmall,
         textAlign = TextAlign.Center,
      )
   }
}

/**
 * Strip picking step: a list of found strips with checkboxes, select-all,
 * and a confirm button that passes on the selected strips.
 */
@Composable
private fun PickStripsStep(strips: List<FoundStrip>, onConfirm: (List<FoundStrip>) -> Unit) {
    // The selection is keyed by SSID, so two strips with the same SSID are always selected
    // together.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    Text(stringResource(R.string.found_count, strips.size), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    // Replaces the selection with every shown SSID; it does not toggle them.
    KTextButton(stringResource(R.string.select_all), onClick = { selected = strips.map { it.ssid }.toSet() })

    strips.forEach { strip ->
        val checked = strip.ssid in selected
        // Signal label from RSSI thresholds
        val signal = when {
            // Thresholds in dBm: −55 or above is strong, −70 to −56 is medium, and for example −71
            // is weak.
            strip.rssi >= -55 -> stringResource(R.string.signal_strong)
            strip.rssi >= -70 -> stringResource(R.string.signal_medium)
            else -> stringResource(R.string.signal_weak)
        }
        KCard(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            tonal = checked,
            onClick = {
                selected = if (checked) selected - strip.ssid else selected + strip.ssid
            },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // onCheckedChange is null, so taps go through the card's onClick and the box only
                // shows the state.
                Checkbox(checked = checked, onCheckedChange = null,
                    colors = CheckboxDefaults.colors(checkedColor = KColor.P600))
                Spacer(Modifier.width(4.dp))
                KIconBadge(KIcons.Devices, background = KColor.P600, tint = Color.White, size = 38.dp, iconSize = 20.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    // Only the last five characters of the suffix are shown.
                    Text(stringResource(R.string.strip_label, strip.suffix.takeLast(5)), style = MaterialTheme.typography.titleSmall)
                    Text(signal, color = KColor.Muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    KPrimaryButton(
        text = stringResource(R.string.add_n_strips, selected.size),
        onClick = { onConfirm(strips.filter { it.ssid in selected }) },
        enabled = selected.isNotEmpty(),
    )
}

// Draws the run queue: its progress bar, the count text, and one card per queue item with its
// status, plus the retry and finish buttons.
@Composable
private fun QueueRunStep(
    list: List<QueueItem>,
    onRetryItem: (Int) -> Unit,
    onFinish: () -> Unit,
) {
    val done = list.count { it.status == QueueStatus.Done }
    // Done items over all items, for example 2 of 5 gives 0.4. An empty list shows 0.
    val progress = if (list.isEmpty()) 0f else done.toFloat() / list.size
    Text(stringResource(R.string.queue_title), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(6.dp))
    Text(stringResource(R.string.queue_counter, done, list.size), color = KColor.Muted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(12.dp))
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(6.dp).clip(KShape.pill), color = KColor.P500, trackColor = KColor.P100, strokeCap = StrokeCap.Round)
    Spacer(Modifier.height(18.dp))
    list.forEachIndexed { idx, item ->
        KCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), tonal = item.status == QueueStatus.Done) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Joining, Configuring and WaitingClaim all show the spinner.
                when (item.status) {
                    QueueStatus.Done -> Icon(KIcons.CheckCircle, null, Modifier.size(22.dp), tint = KColor.P500)
                    QueueStatus.Failed -> Icon(KIcons.Error, null, Modifier.size(22.dp), tint = KColor.Danger)
                    QueueStatus.Pending -> Box(Modifier.size(22.dp).clip(CircleShape).background(KColor.Surface).border(2.dp, KColor.Border, CircleShape))
                    else -> CircularProgressIndicator(Modifier.size(20.dp), color = KColor.P600, strokeWidth = 2.dp)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.strip_label, item.strip.suffix.takeLast(5)), style = MaterialTheme.typography.titleSmall)
                    // The `when` covers every QueueStatus, so adding a status requires a label
                    // here.
                    val sub = when (item.status) {
                        QueueStatus.Done -> R.string.queue_done
                        QueueStatus.Failed -> R.string.queue_failed
                        QueueStatus.WaitingClaim -> R.string.queue_waiting
                        QueueStatus.Joining -> R.string.queue_joining
                        QueueStatus.Configuring -> R.string.queue_configuring
                        QueueStatus.Pending -> R.string.queue_pending
                    }
                    Text(stringResource(sub), color = if (item.status == QueueStatus.Failed) KColor.Danger else KColor.Muted, style = MaterialTheme.typography.bodySmall)
                }
                if (item.status == QueueStatus.Failed) {
                    // Only failed items get a retry button, which resets that item and starts a
                    // new pass.
                    KTextButton(stringResource(R.string.retry), onClick = { onRetryItem(idx) })
                }
            }
        }
    }
    Spacer(Modifier.height(18.dp))
    // The finish button appears only once no item is still being set up.
    val active = list.any { it.status == QueueStatus.Joining || it.status == QueueStatus.Configuring || it.status == QueueStatus.WaitingClaim }
    if (!active) {
        KPrimaryButton(stringResource(R.string.finish), onFinish)
    }
}

/** The choices after a timeout: check again / reconnect / help. */
@Composable
private fun WaitingTimeoutStep(
    onCheckAgain: () -> Unit,
    onReconnect: () -> Unit,
    onHelp: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(80.dp).clip(CircleShape).background(KColor.WarnSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = KIcons.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                tint = KColor.Warn,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            stringResource(R.string.waiting_timeout_title),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.waiting_timeout_body),
            color = KColor.Muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(28.dp))
        // Starts checkAgain, which polls the same session for another 60 s.
        KPrimaryButton(stringResource(R.string.check_again), onClick = onCheckAgain, icon = KIcons.Refresh)
        Spacer(Modifier.height(10.dp))
        // Starts reconfigureNetwork, which drops the session and runs discovery again.
        KOutlineButton(stringResource(R.string.reconnect_wifi), onClick = onReconnect)
        Spacer(Modifier.height(4.dp))
        KTextButton(stringResource(R.string.need_help), onClick = onHelp)
    }
}

// The Wi-Fi picking step: lists nearby networks, offers manual SSID entry and a continue action.
@Composable
private fun PickWifiStep(
    networks: List<WifiCandidate>,
    suggested: String?,
    onPick: (String) -> Unit,
) {
    var manual by remember { mutableStateOf(false) }
    var manualSsid by remember { mutableStateOf("") }

    Text(stringResource(R.string.pick_wifi_title), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text(stringResource(R.string.pick_wifi_hint), color = KColor.Muted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(16.dp))

    // At most the first eight networks are listed; any other can be typed after tapping the
    // other-network button.
    networks.take(8).forEach { network ->
        val isSuggested = network.ssid == suggested
        KCard(
            onClick = { onPick(network.ssid) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KIconBadge(
                    icon = KIcons.Wifi,
                    tint = if (isSuggested) KColor.P600 else KColor.Faint,
                    background = if (isSuggested) KColor.P100 else KColor.SurfaceSoft,
                    size = 38.dp,
                    iconSize = 19.dp,
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(network.ssid, style = MaterialTheme.typography.titleSmall)
                        if (isSuggested) {
                            Text(stringResource(R.string.suggested_network), color = KColor.P600, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // Networks flagged likely5ghz get a warning line, but they can still be
                    // picked.
                    if (network.likely5ghz) {
                        Text(stringResource(R.string.maybe_incompatible), color = KColor.Warn, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Icon(KIcons.Chevron, null, tint = KColor.Faint, modifier = Modifier.size(18.dp))
            }
        }
    }

    Spacer(Modifier.height(10.dp))
    if (!manual) {
        KTextButton(stringResource(R.string.other_network), onClick = { manual = true })
    } else {
        KField(
            value = manualSsid,
            onValueChange = { manualSsid = it },
            label = stringResource(R.string.field_ssid),
        )
        Spacer(Modifier.height(10.dp))
        KPrimaryButton(
            text = stringResource(R.string.continue_button),
            onClick = { if (manualSsid.isNotBlank()) onPick(manualSsid.trim()) },
            enabled = manualSsid.isNotBlank(),
        )
    }
}

@Composable
private fun PasswordStep(secured: Boolean = true, onSubmit: (String) -> Unit) {
    var pw by remember { mutableStateOf("") }
    var reveal by remember { mutableStateOf(false) }
    // Only secured networks are checked. For example, seven typed characters show the warning and
    // disable continue, while an empty field only disables continue.
    val tooShort = secured && pw.isNotEmpty() && pw.length < 8

    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        KIconBadge(if (secured) KIcons.Lock else KIcons.Wifi, size = 56.dp, iconSize = 26.dp)
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.wifi_password),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(16.dp))
        if (!secured) {
            Text(
                stringResource(R.string.wifi_open_hint),
                color = KColor.Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            // An open network submits an empty password.
            KPrimaryButton(stringResource(R.string.continue_button), onClick = { onSubmit("") })
        } else {
            KField(
                value = pw,
                onValueChange = { pw = it },
                label = stringResource(R.string.wifi_password),
                visualTransformation = if (reveal) VisualTransformation.None else PasswordVisualTransformation(),
                trailing = {
                    TextButton(onClick = { reveal = !reveal }) {
                        Text(
                            stringResource(if (reveal) R.string.hide_password else R.string.show_password),
                            color = KColor.P600,
                        )
                    }
                },
            )
            if (tooShort) {
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.wifi_password_too_short),
                    color = KColor.Warn,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(20.dp))
            KPrimaryButton(
                stringResource(R.string.continue_button),
                onClick = { onSubmit(pw) },
                enabled = pw.isNotEmpty() && !tooShort,
            )
            Spacer(Modifier.height(4.dp))
            // Lets a secured network be submitted with an empty password.
            KTextButton(stringResource(R.string.wifi_no_password), onClick = { onSubmit("") })
        }
    }
}

// Draws the progress title and a timeline of the five setup steps, marked
// done, active or pending according to the current progress.
@Composable
private fun WorkingStep(progress: Int) {
    // The order of these five labels matches the progress values set by provision, checkAgain and
    // the resume path.
    val stepLabels = listOf(
        R.string.step_found,
        R.string.step_connected,
        R.string.step_config,
        R.string.step_internet,
        R.string.step_verify,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.progress_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(24.dp))
        KTimeline(steps = stepLabels.mapIndexed { i, res ->
            KTimelineStep(
                label = stringResource(res),
                state = when {
                    // For example, progress 4 shows four labels done and verify active; 5 shows
                    // all five done.
                    i < progress -> StepState.Done
                    i == progress -> StepState.Active
                    else -> StepState.Pending
                },
            )
        })
    }
}

// Success screen after adding a strip: asks for a device name and optional outlet names,
// then offers skip and save.
@Composable
private fun NamingStep(deviceUuid: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Four outlet fields, numbered from 1 in their labels. A state list is used so that changing
    // one entry recomposes the fields.
    val outlets = remember { mutableStateListOf("", "", "", "") }
    var showOutlets by remember { mutableStateOf(false) }
    // A fixed set of quick names offered under every outlet field.
    val presets = listOf("تلفزيون", "راوتر", "كمبيوتر", "شاحن", "مروحة", "إضاءة")

    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(80.dp).clip(CircleShape).background(KColor.P500),
            contentAlignment = Alignment.Center
        ) { Icon(KIcons.Check, null, Modifier.size(40.dp), tint = Color.White) }

        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.success_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.success_body), color = KColor.Muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))

        KField(
            value = name, onValueChange = { name = it },
            label = stringResource(R.string.device_name_field),
            hint = stringResource(R.string.default_device_name)
        )

        Spacer(Modifier.height(8.dp))
        KTextButton(stringResource(R.string.name_outlets)) { showOutlets = !showOutlets }

        if (showOutlets) {
            outlets.forEachIndexed { i, o ->
                KField(value = o,
                    onValueChange = { v -> outlets[i] = v },
                    label = stringResource(R.string.outlet_n, i + 1))
                // quick preset names for this outlet
                Row(verticalAlignment = Alignment.Top) {
                    presets.forEach { p ->
                        KTextButton(p) {
                            // A tapped preset replaces whatever text the outlet field held.
                            outlets[i] = p
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            KOutlineButton(stringResource(R.string.skip), onClick = onDone, modifier = Modifier.weight(1f))
            // The save runs in this composable's scope and calls onDone itself, so the screen
            // stays open until it finishes.
            KPrimaryButton(stringResource(R.string.save),
                modifier = Modifier.weight(1f), onClick = {
                scope.launch {
                    // Blank names are skipped and outlets are numbered from 1. The screen always
                    // closes afterwards, and a failed save leaves no error on screen.
                    renameDeviceAndOutlets(deviceUuid, name, outlets, onDone)
                }
            })
        }
    }
}

private fun namingStepValue(state: MutableState<String>) = state.value
private fun namingStepFlag(state: MutableState<Boolean>) = state.value
private fun setNamingStepFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }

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
    // Each known code picks a title and body. Any other code, or a null failure, gets the generic
    // title; several codes share the same action body.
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
                .background(KColor.DangerSoft),
            contentAlignment = Alignment.Center,
        ) { Icon(KIcons.Error, null, Modifier.size(38.dp), tint = KColor.Danger) }
        Spacer(Modifier.height(20.dp))
        Text(
            stringResource(titleRes),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // Multi-line copy renders left-aligned at full width; single-line copy stays centered.
        val body = stringResource(bodyRes)
        // A newline in the body selects the left-aligned, full-width layout.
        val multi = body.contains('\n')
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            color = KColor.Muted,
            textAlign = if (multi) TextAlign.Start else TextAlign.Center,
            modifier = if (multi) Modifier.fillMaxWidth() else Modifier,
        )
        // Support triage: the failure code and service, plus the on-phone diagnostic tail.
        if (failure != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                "${failure.first} · ${failure.second}",
                style = MaterialTheme.typography.labelSmall,
                color = KColor.Faint,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The lines that Diag.tail(8) returns are printed under the code for support.
        Diag.tail(8).forEach { line ->
            Text(line, style = MaterialTheme.typography.labelSmall, color = KColor.Faint)
        }
        Spacer(Modifier.height(24.dp))
        KPrimaryButton(stringResource(R.string.try_again), onClick = onRetry, icon = KIcons.Refresh)
        Spacer(Modifier.height(10.dp))
        if (failure?.first == "LOCATION_SERVICES_OFF") {
            // Direct route to the system location toggle.
            KOutlineButton(
                stringResource(R.string.open_location_settings),
                onOpenLocation,
            )
            Spacer(Modifier.height(10.dp))
        }
        // The already-connected button appears only when the strip's network was not found or
        // location services are off.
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
        // Start over resets everything through startOver, whatever the failure was.
        KTextButton(stringResource(R.string.start_over), onClick = onStartOver)
    }
}

// Helpers that write a value into a Compose state holder, and a read of the
// float state used by the radar step.

private fun setStep(step: MutableState<Step>, value: Step) {
    step.value = value
}

private fun setFoundStrips(list: MutableState<List<FoundStrip>>, value: List<FoundStrip>) {
    list.value = value
}

private fun setSelectedStrip(item: MutableState<FoundStrip?>, value: FoundStrip?) {
    item.value = value
}

private fun setWifiCandidates(
    list: MutableState<List<WifiCandidate>>,
    value: List<WifiCandidate>,
) {
    list.value = value
}

private fun setDeviceUuid(item: MutableState<String?>, value: String?) {
    item.value = value
}

private fun setDraftName(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setFailure(item: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    item.value = value
}

private fun setDraftPassword(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setStatusDetail(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setQueueItems(list: MutableState<List<QueueItem>>, value: List<QueueItem>) {
    list.value = value
}

/**
 * finishIfAlreadyClaimed uses this to clear the session id once the session is complete.
 */
private fun setText(item: MutableState<String?>, value: String?) {
    item.value = value
}

private fun setErrorText(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setReadyName(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setPickedStrips(item: MutableState<Set<String>>, value: Set<String>) {
    item.value = value
}

private fun setWifiPick(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setPasswordInput(item: MutableState<String>, value: String) {
    item.value = value
}

private fun setNamingInput(item: MutableState<String>, value: String) {
    item.value = value
}

private fun readRadarProgress(source: State<Float>): Float {
    return source.value
}

/**
 * The watchdog reads the step through this on every tick to decide whether it keeps running.
 */
private fun getStep(step: MutableState<Step>): Step {
    return step.value
}

private fun getText(item: MutableState<String?>): String? {
    return item.value
}

private fun setCount(item: MutableState<Int>, value: Int) {
    item.value = value
}

// The keys the resume in AddStripScreen reads back; a null value removes its key.
internal fun savePendingSession(prefs: SharedPreferences, sessionUuid: String?, macSuffix: String?) {
    // Both keys are written in one edit and applied asynchronously. Passing nulls for both clears
    // the pending session.
    prefs.edit().putString("session_uuid", sessionUuid).putString("mac_suffix", macSuffix).apply()
}

/**
 * Starts a provisioning session, with the gateway IP from the server's config, unless a live one
 * exists. False when the plan allows no more devices.
 */
internal suspend fun ensureSession(
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    gatewayIp: MutableState<String>,
): Boolean {
    // A live session is reused without any network call, and gatewayIp keeps its current value.
    if (sessionUuid.value != null && !sessionFailed.value) return true
    // The config is fetched before each new session starts. Errors from either call propagate to
    // the caller's catch blocks.
    gatewayIp.value = Api.provisioningConfig().gatewayIpv4
    val (session, canProceed) = Api.startProvisioningSession()
    // When the plan refuses, sessionUuid and sessionFailed are left unchanged.
    if (!canProceed) return false
    sessionUuid.value = session.uuid
    sessionFailed.value = false
    return true
}

// Reports a session state without holding up the flow; the lock keeps the reports in order.
internal fun transition(sessionUuid: MutableState<String?>, scope: CoroutineScope, lock: Mutex, state: String) {
    // With no session there is nothing to report, and no coroutine is launched.
    val sid = sessionUuid.value ?: return
    // Each report runs in its own coroutine. The mutex lets them reach the server one at a time,
    // and any error is discarded.
    scope.launch { lock.withLock { runCatching { Api.transitionSession(sid, state) } } }
}

// Joins the strip's network; only a dismissed join prompt is tried again, up to three tries 1 s apart.
private suspend fun connectStripWithRetry(manager: MTTLProvisioningManager, ssid: String) {
    // attempt counts retries. A dismissal on attempts 0 and 1 waits 1 s and tries again, a third
    // dismissal is rethrown, and any other failure code is rethrown at once.
    var attempt = 0
    while (true) {
        try { manager.connectToStripWifi(ssid); return } catch (e: ProvisionException) {
            if (e.failureCode == "USER_CANCELLED_WIFI_JOIN" && attempt < 2) { attempt += 1; delay(1_000) } else throw e
        }
    }
}

/**
 * Shows the Failed step with the code. The watchdog stops, the server session is marked failed
 * (so ensureSession starts a new one) and the saved pending session is dropped.
 */
internal fun fail(
    stripWatchdog: Ref.ObjectRef<Job?>,
    sessionUuid: MutableState<String?>,
    sessionFailed: MutableState<Boolean>,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    failure: MutableState<Pair<String, String>?>,
    step: MutableState<Step>,
    code: String,
    detail: String,
) {
    // The code and detail are logged before any state changes.
    Diag.log("add-strip FAIL code=$code detail=$detail")
    stripWatchdog.element?.cancel()
    val sid = sessionUuid.value
    // Only the first failure of a session is reported to the server. Later failures leave
    // sessionFailed true and make no call.
    if (sid != null && !sessionFailed.value) {
        sessionFailed.value = true
        // The report is launched and not awaited, so the Failed step appears without waiting on
        // the network.
        scope.launch { Api.failSession(sid, code) }
    }
    // The saved keys are dropped so that the next launch does not try to resume a failed session.
    savePendingSession(prefs, null, null)
    failure.value = code to detail
    step.value = Step.Failed
}
