/*
 * Runs a Compose screen that moves an already registered device onto a different home Wi-Fi
 * network by talking to its setup access point. A step value drives the flow: Ready, then a
 * permission check, then discover scans for strip access points and prefers the one whose suffix
 * matches the device record. joinAndScanNetworks then joins that strip and lists home networks for
 * PickWifi and Password, and applyWifi sends the credentials, reports the new SSID to Api and
 * polls until the device is back online. All screen state lives in remembered MutableStates passed
 * into top-level helpers, and fail is the single place that records a code and switches to Failed.
 */
package com.jallevan.app.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.deviceState
import com.jallevan.app.data.ApiException
import com.jallevan.app.data.Diag
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.ProvisionException
import com.jallevan.app.mttl.WifiCandidate
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KSetupStep
import com.jallevan.app.ui.components.KTextButton
import com.jallevan.app.ui.components.KTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ChangeWifiScreen(uuid: String, onBack: () -> Unit) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Built with the application context and remembered, so the instance that joined the strip
  // network is the same one every releaseStripNetwork call acts on.
  val manager = remember { MTTLProvisioningManager(context.applicationContext) }
  val step = remember { mutableStateOf(WifiStep.Ready) }
  val strip = remember { mutableStateOf<FoundStrip?>(null) }
  val candidates = remember { mutableStateOf<List<WifiCandidate>>(emptyList()) }
  val ssid = remember { mutableStateOf("") }
  val password = remember { mutableStateOf("") }
  val showPassword = remember { mutableStateOf(false) }
  // First is the failure code matched in the Failed branch; second is a free-text detail that only
  // goes to Diag.log.
  val failure = remember { mutableStateOf<Pair<String, String>?>(null) }
  val deviceName = remember { mutableStateOf("") }
  // Stays null until deviceState returns; discover reads it when the scan finishes, so if the
  // lookup is slow or failed it falls back to the first strip found.
  val macSuffix = remember { mutableStateOf<String?>(null) }

  // Keyed on uuid so the lookup reruns only if the uuid changes; a failed call is ignored, leaving
  // the name empty and the suffix null.
  LaunchedEffect(uuid) {
    runCatching { Api.deviceState(uuid) }.onSuccess { device ->
      deviceName.value = device.name
      macSuffix.value = device.macSuffix
    }
  }

  // Discovery proceeds if any single permission was granted, for example NEARBY_WIFI_DEVICES
  // granted but location denied on Android 13; only when every request is denied does the flow
  // fail with PERMISSION_DENIED.
  val launcher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { grants -> if (grants.values.any { it }) discover(scope, step, manager, macSuffix, failure, strip, candidates) else fail(failure, step, "PERMISSION_DENIED", "denied") }
  // Releases the strip network when the screen leaves composition, which covers exits that do not
  // pass through the top bar or Finish button.
  DisposableEffectOnDispose { manager.releaseStripNetwork() }

  Column(Modifier.fillMaxSize()) {
    // Releases before navigating so the phone is not left bound to the strip's access point.
    KTopBar(stringResource(R.string.change_wifi_title), onBack = { manager.releaseStripNetwork(); onBack() })
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KSpace.page)) {
      when (step.value) {
        WifiStep.Ready -> {
          Spacer(Modifier.height(16.dp))
          KIconBadge(icon = KIcons.Wifi, size = 72.dp, iconSize = 34.dp)
          Spacer(Modifier.height(16.dp))
          Text(stringResource(R.string.change_wifi_intro_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
          Spacer(Modifier.height(8.dp))
          Text(stringResource(R.string.change_wifi_intro_body), color = KColor.Muted, style = MaterialTheme.typography.bodyMedium)
          Spacer(Modifier.height(14.dp))
          KCard {
            Column {
              KSetupStep(1, stringResource(R.string.setup_step_phone_wifi))
              KSetupStep(2, stringResource(R.string.setup_step_stay_app))
              KSetupStep(3, stringResource(R.string.setup_step_password))
            }
          }
          Spacer(Modifier.height(20.dp))
          KPrimaryButton(stringResource(R.string.change_wifi_start), {
            start(manager, launcher, scope, step, macSuffix, failure, strip, candidates)
          }, icon = KIcons.Search)
        }
        WifiStep.Scanning -> {
          Spacer(Modifier.height(40.dp))
          CircularProgressIndicator(color = KColor.P600, modifier = Modifier.align(Alignment.CenterHorizontally))
          Spacer(Modifier.height(14.dp))
          Text(stringResource(R.string.scanning), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
          Text(stringResource(R.string.scanning_hint), color = KColor.Muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
        WifiStep.PickWifi -> {
          Text(stringResource(R.string.pick_wifi_title), style = MaterialTheme.typography.titleMedium)
          Spacer(Modifier.height(4.dp))
          Text(stringResource(R.string.pick_wifi_hint), color = KColor.Muted, style = MaterialTheme.typography.bodySmall)
          Spacer(Modifier.height(12.dp))
          // Shows at most eight networks, in the order scanHomeNetworks returned them; tapping one
          // copies its SSID and moves to Password.
          candidates.value.take(8).forEach { candidate ->
            KCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), onClick = { ssid.value = candidate.ssid; step.value = WifiStep.Password }) {
              Row(verticalAlignment = Alignment.CenterVertically) {
                KIconBadge(icon = KIcons.Wifi, size = 38.dp, iconSize = 19.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                  Text(candidate.ssid, style = MaterialTheme.typography.titleSmall)
                  // The 5 GHz flag only adds a warning; such a network can still be chosen.
                  if (candidate.likely5ghz) Text(stringResource(R.string.maybe_incompatible), color = KColor.Warn, style = MaterialTheme.typography.bodySmall)
                }
                Icon(KIcons.Chevron, null, tint = KColor.Faint, modifier = Modifier.size(18.dp))
              }
            }
          }
          Spacer(Modifier.height(10.dp))
          // Remembered inside the PickWifi branch, so this state is dropped when the branch leaves
          // composition and the manual field starts collapsed and empty after coming back from
          // Password.
          val showManual = remember { mutableStateOf(false) }
          val manualSsid = remember { mutableStateOf("") }
          if (!showManual.value) {
            KTextButton(stringResource(R.string.other_network)) { showManual.value = true }
          } else {
            KField(manualSsid.value, { manualSsid.value = it }, stringResource(R.string.field_ssid))
            Spacer(Modifier.height(10.dp))
            KPrimaryButton(stringResource(R.string.continue_button), { ssid.value = manualSsid.value; step.value = WifiStep.Password }, enabled = manualSsid.value.isNotBlank())
          }
        }
        WifiStep.Password -> {
          // An SSID not in the scanned list, such as one typed manually, defaults to secured, so a
          // password is asked for but the no-password button is still offered.
          val secured = candidates.value.firstOrNull { it.ssid == ssid.value }?.secured ?: true
          Spacer(Modifier.height(8.dp))
          KIconBadge(icon = if (secured) KIcons.Lock else KIcons.Wifi, size = 56.dp, iconSize = 26.dp)
          Spacer(Modifier.height(14.dp))
          Text(stringResource(if (secured) R.string.wifi_password_for else R.string.wifi_open_hint, ssid.value), style = MaterialTheme.typography.titleMedium)
          Spacer(Modifier.height(14.dp))
          if (secured) {
            KField(password.value, { password.value = it }, stringResource(R.string.wifi_password), visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation())
          }
          Spacer(Modifier.height(18.dp))
          // Enabled for open networks, or for secured ones once at least one character is typed.
          KPrimaryButton(stringResource(R.string.change_wifi_apply), { applyWifi(scope, step, manager, uuid, failure, ssid.value, password.value) }, enabled = !secured || password.value.isNotEmpty())
          // Sends an explicitly empty password for a secured-looking network the user says has
          // none.
          if (secured) KTextButton(stringResource(R.string.wifi_no_password)) { applyWifi(scope, step, manager, uuid, failure, ssid.value, "") }
          Spacer(Modifier.height(8.dp))
          // Going back keeps the typed password in state; it is reused if the same or another
          // network is chosen.
          KOutlineButton(stringResource(R.string.back), { step.value = WifiStep.PickWifi })
        }
        WifiStep.Working -> {
          Spacer(Modifier.height(40.dp))
          CircularProgressIndicator(color = KColor.P600, modifier = Modifier.align(Alignment.CenterHorizontally))
          Spacer(Modifier.height(14.dp))
          Text(stringResource(R.string.change_wifi_applying), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
        WifiStep.Done -> {
          Spacer(Modifier.height(30.dp))
          KIconBadge(icon = KIcons.CheckCircle, size = 72.dp, iconSize = 34.dp, bg = KColor.P100, tint = KColor.P700)
          Spacer(Modifier.height(16.dp))
          Text(stringResource(R.string.change_wifi_done_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
          Spacer(Modifier.height(8.dp))
          Text(stringResource(R.string.change_wifi_done_body, ssid.value), color = KColor.Muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
          Spacer(Modifier.height(20.dp))
          KPrimaryButton(stringResource(R.string.finish), { manager.releaseStripNetwork(); onBack() })
        }
        WifiStep.Failed -> {
          // Only the four listed codes get specific text; every other code, such as UNKNOWN,
          // DEVICE_CONNECTION_FAILED or API error codes, shows the generic message.
          val message = when (failure.value?.first) {
            "PERMISSION_DENIED" -> stringResource(R.string.fail_permission)
            "WIFI_DISABLED" -> stringResource(R.string.fail_wifi_off)
            "DEVICE_WIFI_NOT_FOUND" -> stringResource(R.string.change_wifi_fail_not_found)
            "PROTOCOL_REJECTED" -> stringResource(R.string.fail_wifi_rejected)
            else -> stringResource(R.string.change_wifi_fail_generic)
          }
          // Retry clears the failure and returns to Ready; the previous strip and candidate list
          // stay in state until a new scan replaces them.
          KErrorState(message) { failure.value = null; step.value = WifiStep.Ready }
        }
      }
      Spacer(Modifier.height(40.dp))
    }
  }
}

/**
 * Starts discovery directly when scan permission is already held, otherwise asks for permissions
 * and lets the launcher callback continue the flow.
 */
private fun start(
  manager: MTTLProvisioningManager,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  scope: CoroutineScope,
  step: MutableState<WifiStep>,
  macSuffix: MutableState<String?>,
  failure: MutableState<Pair<String, String>?>,
  strip: MutableState<FoundStrip?>,
  candidates: MutableState<List<WifiCandidate>>,
) {
  if (manager.hasScanPermission()) {
    discover(scope, step, manager, macSuffix, failure, strip, candidates)
  } else {
    // From API 33 (Tiramisu) nearby Wi-Fi access needs NEARBY_WIFI_DEVICES, so it is requested
    // next to fine location; older versions only need location.
    val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    launcher.launch(perms)
  }
}

/**
 * Shows the scanning step, then runs the strip scan in the screen's coroutine scope and hands the
 * chosen strip to joinAndScanNetworks.
 */
private fun discover(
  scope: CoroutineScope,
  step: MutableState<WifiStep>,
  manager: MTTLProvisioningManager,
  macSuffix: MutableState<String?>,
  failure: MutableState<Pair<String, String>?>,
  strip: MutableState<FoundStrip?>,
  candidates: MutableState<List<WifiCandidate>>,
) {
  step.value = WifiStep.Scanning
  scope.launch {
    try {
      val found = manager.scanForStrips()
      val suffix = macSuffix.value
      // Case-insensitive match, so an expected suffix "a1b2" matches a strip reporting "A1B2";
      // with no known suffix this yields null.
      val match = suffix?.let { expected -> found.firstOrNull { it.suffix.equals(expected, true) } }
      // With no match, the first strip found is used, so with two strips nearby and an unknown
      // suffix the first one in the scan result is joined.
      val chosen = match ?: found.firstOrNull()
      // An empty scan result ends in DEVICE_WIFI_NOT_FOUND; joinAndScanNetworks handles its own
      // errors, so the catches below mainly cover scanForStrips.
      if (chosen == null) fail(failure, step, "DEVICE_WIFI_NOT_FOUND", "no strip AP") else joinAndScanNetworks(manager, strip, step, candidates, failure, chosen)
    } catch (e: ProvisionException) {
      fail(failure, step, e.failureCode, e.message ?: "scan")
    } catch (e: Exception) {
      fail(failure, step, "DEVICE_WIFI_NOT_FOUND", e.message ?: "scan")
    }
  }
}

/**
 * Runs the apply sequence in order: wait for the setup service, send credentials, leave the strip
 * network, wait for internet, tell the backend, then poll device state.
 */
private fun applyWifi(
  scope: CoroutineScope,
  step: MutableState<WifiStep>,
  manager: MTTLProvisioningManager,
  uuid: String,
  failure: MutableState<Pair<String, String>?>,
  ssid: String,
  password: String,
) {
  step.value = WifiStep.Working
  scope.launch {
    try {
      manager.waitForSetupService()
      manager.sendWifiCredentials(ssid, password)
      // The strip network is released before waiting for internet, since the backend calls that
      // follow need the phone's normal connection.
      manager.releaseStripNetwork()
      manager.waitForInternet()
      // The backend update is best effort; its failure is swallowed and the flow continues to
      // polling.
      runCatching { Api.updateDeviceWifi(uuid, ssid) }
      // Poll until the device reports itself online again, at most 20 times
      for (attempt in 0 until 20) {
        delay(4_000)
        if (runCatching { Api.deviceState(uuid).online }.getOrDefault(false)) break
      }
      step.value = WifiStep.Done
    } catch (e: ProvisionException) {
      manager.releaseStripNetwork()
      fail(failure, step, e.failureCode, e.message ?: "setup")
    } catch (e: ApiException) {
      manager.releaseStripNetwork()
      fail(failure, step, e.code, e.message ?: "api")
    } catch (e: Exception) {
      manager.releaseStripNetwork()
      fail(failure, step, "UNKNOWN", e.message ?: "unknown")
    }
  }
}

/**
 * Remembers the chosen strip, joins its access point unless already attached, waits for the setup
 * service and loads home networks before moving to PickWifi.
 */
private suspend fun joinAndScanNetworks(
  manager: MTTLProvisioningManager,
  strip: MutableState<FoundStrip?>,
  step: MutableState<WifiStep>,
  candidates: MutableState<List<WifiCandidate>>,
  failure: MutableState<Pair<String, String>?>,
  foundStrip: FoundStrip,
) {
  strip.value = foundStrip
  step.value = WifiStep.Scanning
  try {
    if (!foundStrip.attached) {
      var attempt = 0
      // Retry up to twice when the user dismissed the system join prompt
      while (true) {
        try { manager.connectToStripWifi(foundStrip.ssid); break } catch (e: ProvisionException) {
          // Only USER_CANCELLED_WIFI_JOIN is retried: one first try plus two retries gives at most
          // three join prompts, one second apart; any other code, or a third cancel, is rethrown
          // to the catch below.
          if (e.failureCode == "USER_CANCELLED_WIFI_JOIN" && attempt < 2) { attempt += 1; delay(1_000) } else throw e
        }
      }
    }
    manager.waitForSetupService()
    // A failed home-network scan yields an empty list rather than a failure, leaving only the
    // manual SSID entry on the next step.
    candidates.value = runCatching { manager.scanHomeNetworks() }.getOrDefault(emptyList())
    step.value = WifiStep.PickWifi
  } catch (e: ProvisionException) {
    fail(failure, step, e.failureCode, e.message ?: "join")
  } catch (e: Exception) {
    // Errors that are not provisioning exceptions are reported as DEVICE_CONNECTION_FAILED.
    fail(failure, step, "DEVICE_CONNECTION_FAILED", e.message ?: "join")
  }
}

/**
 * Logs the code and detail, stores them for the Failed branch to map into a message, then switches
 * the step to Failed.
 */
private fun fail(failure: MutableState<Pair<String, String>?>, step: MutableState<WifiStep>, code: String, detail: String) {
  Diag.log("wifi-change FAIL code=$code detail=$detail")
  failure.value = code to detail
  step.value = WifiStep.Failed
}

/**
 * Wraps DisposableEffect keyed on Unit, so it is set up once per entry into composition and not
 * again on recomposition, passing the callback to OnDisposeEffect.
 */
@Composable
private fun DisposableEffectOnDispose(onDispose: () -> Unit) {
  DisposableEffect(Unit) { OnDisposeEffect(onDispose) }
}
