/*
 * Drives the add-strip flow end to end under Robolectric, against the Host stubs for the strip and
 * the backend. Each test taps through the screens with the JobTest helpers, while networkUp acts
 * as the system: it waits for the app to register a network request, optionally readies the stub
 * first, then reports a Wi-Fi network as available. The answered set remembers which callbacks
 * have already fired, so successive networkUp calls answer requests in turn: the strip's AP, then
 * the home Wi-Fi. The local until advances the Compose clock and the main looper and sleeps
 * briefly, so both the app's delays and its IO threads make progress.
 */
package com.jallevan.app.jobs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import com.jallevan.app.MainActivity
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Session
import com.jallevan.stubs.Host
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowScanResult

// Jobs 14 and 15: a strip is found, its AP joined, given the home Wi-Fi; it comes online and is named.
@Config(qualifiers = "w400dp-h1000dp")
class AddStripJobsTest : JobTest() {
    /**
     * A getter, so the service is looked up from the current app on each use instead of being held
     * in a field.
     */
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!
    private val wm get() = app.getSystemService(WifiManager::class.java)!!
    /**
     * Callbacks that have already been given onAvailable. A callback stays in the shadow's list
     * until the app unregisters it, so without this set networkUp could answer the same request
     * twice.
     */
    private val answered = mutableSetOf<NetworkCallback>()

    @Test fun stripIsFoundJoinedConfiguredAndNamed() {
        launchSignedIn()
        tap(str(R.string.add_strip))
        giveHomeWifi(Host.HOME_PASSWORD)
        networkUp()
        see(str(R.string.success_title))
        type(str(R.string.device_name_field), "Desk")
        tap(str(R.string.name_outlets))
        type(str(R.string.outlet_n, 1), "Lamp")
        tap(str(R.string.save))
        until { !shown(str(R.string.success_title)) } // saved, and the screen closed
        val dev = backend.device(newDevice())!!
        assertEquals("127.0.0.1 Desk online Lamp", "${Host.strip.gatewayIp} ${dev["name"]} ${dev["status"]} " +
            dev.getJSONArray("outlets").getJSONObject(0)["name"])
    }

    @Test fun handoffLinkIsKeptAcrossRestartAndClaimedForTheNewStrip() {
        backend.addUser(phone, password)
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("kss://provision?t=HANDOFF-TOKEN-1")).setClass(app, MainActivity::class.java))
        scenario!!.close()
        // With the in-memory value cleared, the handoff can only come back from what Session
        // stored before the restart.
        Session.pendingHandoff = null // the process dies; only what was stored is left
        launch()
        type(str(R.string.field_identifier), phone)
        type(str(R.string.field_password), password)
        tap(str(R.string.login_button))
        see(str(R.string.handoff_linked))
        giveHomeWifi(Host.HOME_PASSWORD)
        networkUp()
        see(str(R.string.success_title))
        // The claim happens in the background after success, so it is awaited before handoffClaims
        // is read; that map goes from the token to the claimed device id.
        until { backend.handoffClaims.isNotEmpty() }
        assertEquals("online", backend.device(backend.handoffClaims.getValue("HANDOFF-TOKEN-1"))!!["status"])
    }

    @Test fun rejectedWifiPasswordAndDeviceLimitShowTheirReasonAndRetry() {
        launchSignedIn()
        tap(str(R.string.add_strip))
        giveHomeWifi("wrong-pass")
        // A wrong home password ends in the router failure. Try again returns to the password step
        // with the chosen network kept, since only the password is typed next.
        see(str(R.string.fail_router))
        tap(str(R.string.try_again))
        // The plan fills up meanwhile: the next session is refused.
        backend.addDevice(phone, "E1"); backend.addDevice(phone, "E2")
        type(str(R.string.wifi_password), Host.HOME_PASSWORD)
        tap(str(R.string.continue_button))
        see(str(R.string.device_limit))
        tap(str(R.string.try_again))
        see(str(R.string.ready_button))
        // Neither failed attempt may leave the stub strip marked as configured.
        assertFalse(Host.strip.configured)
    }

    @Test fun severalStripsAreQueuedAndEachIsSetUpInTurn() {
        val second = "E5F6A7B"
        launchSignedIn()
        // Adds a second strip's AP to the current scan list, with an SSID ending in the second
        // suffix, so select-all picks two strips and the button reads add 2.
        shadowOf(wm).setScanResults(wm.scanResults + ShadowScanResult.newInstance("TONLY_TAP_$second", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -50, 2437))
        tap(str(R.string.add_strip))
        tap(str(R.string.ready_button))
        tap(str(R.string.select_all))
        tap(str(R.string.add_n_strips, 2))
        tap(Host.HOME_SSID)
        type(str(R.string.wifi_password), Host.HOME_PASSWORD)
        tap(str(R.string.continue_button))
        // The stub is started inside networkUp so it is reachable before the app learns its AP is
        // up. Each strip needs two answers: its AP, then the home Wi-Fi.
        networkUp { Host.strip.start() } // the first strip's AP
        networkUp() // back on the home Wi-Fi
        see(str(R.string.queue_counter, 1, 2))
        // The same stub strip takes the second suffix, so the second setup reports itself as the
        // other device.
        networkUp { Host.strip.macSuffix = second }
        networkUp()
        see(str(R.string.queue_counter, 2, 2))
        // Reads devices through the app's Api off the main thread. Both strips must be present and
        // online, in setup order.
        assertEquals(listOf("Strip A1B2C3D" to true, "Strip $second" to true),
            runBlocking(Dispatchers.IO) { Api.devices() }.map { it.name to it.online })
    }

    @Test fun stripGoneFromTheScanShowsNotFoundAndRetryFindsIt() {
        launchSignedIn()
        val all = wm.scanResults
        // Keeps only the home network in the scan so no strip AP can be found; the full list is
        // restored before the retry.
        shadowOf(wm).setScanResults(all.filter { it.SSID == Host.HOME_SSID })
        tap(str(R.string.add_strip))
        tap(str(R.string.ready_button))
        see(str(R.string.fail_not_found))
        shadowOf(wm).setScanResults(all)
        tap(str(R.string.try_again))
        networkUp { Host.strip.start() }
        see(Host.HOME_SSID)
    }

    /**
     * Takes the device id from the first PATCH to a devices path, so "/mobile/devices/abc/x" gives
     * "abc". It throws if no such request was made.
     */
    private fun newDevice() = backend.requests.first { it.method == "PATCH" && "/devices/" in it.path }.path.substringAfter("/devices/").substringBefore('/')

    /** From the ready step to the password sent: scan, the strip's AP joined, the home Wi-Fi picked. */
    private fun giveHomeWifi(homePassword: String) {
        tap(str(R.string.ready_button))
        networkUp { Host.strip.start() }
        see(Host.HOME_SSID)
        tap(Host.HOME_SSID)
        type(str(R.string.wifi_password), homePassword)
        tap(str(R.string.continue_button))
    }

    /** The system answers the app's pending network request: the strip's AP, then the home Wi-Fi. */
    private fun networkUp(before: () -> Unit = {}) {
        // Polls until the app has registered a request that has not been answered. before runs
        // only after that, and then the same unanswered callback is picked and marked.
        until { shadowOf(cm).networkCallbacks.any { it !in answered } }
        before()
        val cb = shadowOf(cm).networkCallbacks.first { it !in answered }
        answered += cb
        // Any network with Wi-Fi transport serves for both the strip's AP and the home Wi-Fi,
        // because only the chosen callback decides which request is answered.
        cb.onAvailable(cm.allNetworks.first { cm.getNetworkCapabilities(it)!!.hasTransport(TRANSPORT_WIFI) })
    }

    private fun see(text: String) = until { shown(text) }

    /** Lets the app's delays pass (test clock) and its background work run (real time) until [ok]. */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            // After 60 seconds of real time, a zero-wait waitFor on a newline fails with the
            // recorded requests and a dump of the screen, instead of looping forever.
            if (System.currentTimeMillis() > end) waitFor("\n", 0)
            // Each pass moves the Compose test clock by half a second and idles the main looper,
            // then sleeps so IO threads can run.
            compose.mainClock.advanceTimeBy(500)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
