package com.jallevan.app.ui.screens

import com.jallevan.app.data.Api
import com.jallevan.app.data.Diag
import com.jallevan.app.mttl.MTTLProvisioningManager
import com.jallevan.app.mttl.ProvisionException
import kotlinx.coroutines.delay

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
private suspend fun awaitClaim(
    manager: MTTLProvisioningManager,
    sessionIdState: androidx.compose.runtime.MutableState<String?>,
    homeSsidState: androidx.compose.runtime.MutableState<String>,
    timeoutMs: Long,
    stripApSsid: String?,
): String? {
    val deadline = System.currentTimeMillis() + timeoutMs
    var lastStripApCheck = 0L
    while (System.currentTimeMillis() < deadline) {
        delay(2_000)
        // A request error yields null and the next poll retries.
        val s = runCatching { Api.getProvisioningSession(sessionIdState.value!!) }.getOrNull()
        // The setup-mode check runs only after a successful poll, so while the server is
        // unreachable the loop just waits out the deadline.
        if (s != null) {
            Diag.log("poll: state=${s.state} device=${s.deviceUuid}")
            if (s.state == "failed") {
                throw ProvisionException(s.failureCode ?: "SESSION_FAILED", "server marked session failed")
            }
            // Online without a deviceUuid keeps polling.
            if (s.state == "device_online" && s.deviceUuid != null) {
                return s.deviceUuid
            }
            // Fail fast: once more than 25 s have passed, check at most every
            // 20 s whether the strip's own SSID reappeared; if so, give up
            // instead of waiting out the full timeout.
            if (stripApSsid != null && System.currentTimeMillis() - (deadline - timeoutMs) > 25_000L
                && System.currentTimeMillis() - lastStripApCheck > 20_000L) {
                // Stamped before scanning, so a scan that throws still waits 20 s before the next
                // try. The initial 0 lets the first check run at the first poll past 25 s, about
                // 26 s, then about 48 s.
                lastStripApCheck = System.currentTimeMillis()
                val apVisible = runCatching {
                    // A failed scan counts as not visible and polling continues.
                    manager.stripApVisible(stripApSsid, android.os.SystemClock.elapsedRealtime())
                }.getOrDefault(false)
                if (apVisible) {
                    Diag.log("strip AP $stripApSsid reappeared — wifi join failed")
                    // An empty home SSID skips the scan and reports DEVICE_WIFI_REJECTED.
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
    return null
}
