/*
 * Covers the signed-in home, devices and device-detail screens: outlet switching, bulk on and off,
 * filters, renames, Wi-Fi change and a failed command. start seeds one online strip with four
 * outlets, clears the process-wide DevicesStore cache, logs in and runs an optional setup with the
 * strip's uuid before launch. Checks read the stub backend's state through outlets and its request
 * log, and the local until moves the Compose clock, the main looper and real time forward until a
 * condition holds. The Wi-Fi change tests act as the system by starting the stub strip and calling
 * the app's registered network callbacks directly.
 */
package com.jallevan.app.jobs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.Session
import com.jallevan.app.data.createTimer
import com.jallevan.app.ui.screens.DevicesStore
import com.jallevan.stubs.Host
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowScanResult

@Config(qualifiers = "w400dp-h1000dp")
class HomeJobsTest : JobTest() {
    /**
     * The name the app shows for the strip that start adds.
     */
    private val strip = "Strip A1B2C3D"
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    /** Signed in with one online strip (A1B2C3D, 4 outlets); [setup] runs signed in before the start. */
    private fun start(setup: suspend (String) -> Unit = {}): String {
        backend.addUser(phone, password)
        val uuid = backend.addDevice(phone, "A1B2C3D")
        Session.init(app)
        // Without this reset, the list cached by a previous test's app would be shown instead of
        // this backend's devices.
        DevicesStore.devices = null // the process-wide cache of an earlier test's app
        // setup runs on IO after login, so it can call the app's Api as the signed-in user.
        runBlocking(Dispatchers.IO) { Api.login(phone, password); setup(uuid) }
        launch()
        return uuid
    }

    /** Lets time pass (the app's delays, the main looper, the IO threads) until [done]. */
    private fun until(what: String, ms: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            // On timeout, waitFor with a one-millisecond limit fails with what as its text, the
            // requests and the screen dump, unless that text happens to be on screen.
            if (System.currentTimeMillis() > end) waitFor(what, 1)
            compose.mainClock.advanceTimeBy(500)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Turns the device's outlets JSON array into a list; index 0 is outlet 1.
     */
    private fun outlets(uuid: String) = backend.device(uuid)!!.getJSONArray("outlets").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Sends a back press through the activity's dispatcher, then waits for Compose to settle.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { compose.waitForIdle() }

    @Test fun homeShowsGreetingDevicesUnreadBillAndRefreshes() {
        // Adds a second strip, B2, with two outlets and set offline, plus one unread notification.
        start { backend.setOnline(backend.addDevice(phone, "B2", 2), false); backend.notify(phone, "Hello", "Unread") }
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The greeting follows the local hour: 5 to 11 gives morning, 12 to 17 afternoon, anything
        // else evening, so hour 18 picks evening.
        waitFor(str(if (h in 5..11) R.string.greeting_morning else if (h in 12..17) R.string.greeting_afternoon else R.string.greeting_evening, "Test User"))
        waitFor(str(R.string.devices_online, 1, 1))
        waitFor(str(R.string.strips_count, 2))
        waitFor(str(R.string.outlets_on_fmt, 0, 4))
        waitFor("Strip B2")
        waitFor("EGP / " + str(R.string.per_month))
        // The unread badge requires that the notifications endpoint was called.
        assertTrue(backend.requests.any { it.path.endsWith("/notifications") })
        backend.addDevice(phone, "C3")
        // A device added after launch only appears once a pull-down on the first scrollable
        // refreshes the list.
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        waitFor("Strip C3")
        tap(str(R.string.energy_short))
        waitFor(str(R.string.range_today))
    }

    @Test fun outletSwitchOnHomeIsSentAndConfirmedByRefetch() {
        val uuid = start()
        tap(str(R.string.outlet_n, 2))
        // The counter changes to 1 of 4 before the backend is checked. The stored state and a
        // state refetch must then follow, and the counter must still read 1 of 4.
        waitFor(str(R.string.outlets_on_fmt, 1, 4))
        until("outlet 2 on at the backend") { outlets(uuid)[1].getString("state") == "on" }
        until("state refetched") { backend.requests.any { it.path.endsWith("$uuid/state") } }
        waitFor(str(R.string.outlets_on_fmt, 1, 4))
    }

    @Test fun allOnAndAllOffSwitchEveryOnlineStrip() {
        var offline = ""
        // The offline strip's uuid is captured from setup so its outlets can be checked after All
        // on.
        val uuid = start { offline = backend.addDevice(phone, "B2", 2); backend.setOnline(offline, false) }
        waitFor(str(R.string.devices_online, 1, 1))
        tap(str(R.string.all_on))
        waitFor(str(R.string.outlets_on_fmt, 4, 4))
        until("all on at the backend") { outlets(uuid).all { it.getString("state") == "on" } }
        // All on must leave the offline strip untouched.
        assertTrue(outlets(offline).none { it.getString("state") == "on" })
        tap(str(R.string.all_off))
        // Both the backend and the on-screen counter must reach zero outlets on.
        until("all off") { outlets(uuid).none { it.getString("state") == "on" } && shown(str(R.string.outlets_on_fmt, 0, 4)) }
    }

    @Test fun devicesTabFiltersOpensADeviceAndAddsAStrip() {
        start { backend.setOnline(backend.addDevice(phone, "B2", 2), false) }
        tap(str(R.string.nav_devices))
        waitFor("Strip B2")
        // The offline filter must show only B2, and the online filter only the first strip.
        tap(str(R.string.filter_offline))
        compose.waitForIdle()
        assertTrue(!shown(strip) && shown("Strip B2"))
        tap(str(R.string.filter_online))
        compose.waitForIdle()
        assertTrue(shown(strip) && !shown("Strip B2"))
        tap(strip)
        waitFor(str(R.string.power_now))
        back()
        // The add button is the first clickable child of the parent of the my-devices heading.
        compose.onAllNodesWithText(str(R.string.my_devices)).onFirst().onParent().onChildren().filter(hasClickAction()).onFirst().performClick()
        waitFor(str(R.string.add_title))
    }

    @Test fun deviceDetailSetsOptionsCancelsTimersDeletesAndOpensItsScreens() {
        // Creates a timer on the strip through the app's Api before launch, so the detail screen
        // has one to cancel.
        val uuid = start { Api.createTimer("on", 30, 1, it) }
        tap(strip)
        waitFor(str(R.string.power_now))
        waitFor(str(R.string.device_wifi_network))
        waitFor(str(R.string.outlet_n, 4))
        // Opens the first outlet's options. The first clickable inside the dialog must switch load
        // monitoring on for outlet 1 at the backend.
        compose.onAllNodesWithContentDescription(str(R.string.outlet_options)).onFirst().performClick()
        waitFor(str(R.string.outlet_monitor_load))
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performClick()
        until("load monitored") { outlets(uuid)[0].getBoolean("monitor_load") }
        // The timer's cancel control is found by the cancelled-status description; success is the
        // word cancelled appearing on screen.
        compose.onAllNodesWithContentDescription(str(R.string.status_cancelled)).onFirst().performClick()
        until("timer cancelled") { shown("cancelled") }
        // Each button must open its screen. Back then returns, and the strip is reopened so the
        // next button is on screen.
        for ((button, screen) in listOf(R.string.energy_details to R.string.range_today, R.string.change_wifi to R.string.change_wifi_intro_title,
                R.string.share_device to R.string.share_phone_label, R.string.schedule_add to R.string.schedules_title)) {
            tap(str(button))
            waitFor(str(screen))
            back()
            tap(strip)
            waitFor(str(R.string.power_now))
        }
        tap(str(R.string.delete_device))
        waitFor(str(R.string.delete_device_confirm))
        tap(str(R.string.delete))
        // The delete must remove the device both at the backend and from the screen.
        until("device deleted") { backend.device(uuid) == null && !shown(strip) }
    }

    /**
     * NARROW, because both renames type into a dialog.
     */
    @Config(qualifiers = NARROW)
    @Test fun deviceAndOutletRenamesAreSaved() {
        val uuid = start()
        tap(strip)
        tap(str(R.string.rename))
        type(str(R.string.field_name), "Kitchen")
        tap(str(R.string.save))
        // Both the backend name and the shown text must change.
        until("device renamed") { backend.device(uuid)!!.getString("name") == "Kitchen" && shown("Kitchen") }
        compose.onAllNodesWithContentDescription(str(R.string.rename_outlet)).onFirst().performClick()
        type(str(R.string.field_name), "Kettle")
        tap(str(R.string.save))
        until("outlet renamed") { outlets(uuid)[0].getString("name") == "Kettle" && shown("Kettle") }
    }

    /** Walks Change Wi-Fi to the password step: the strip's network is found and joined, the home network picked. */
    private fun changeWifiToPassword() {
        tap(strip)
        tap(str(R.string.change_wifi))
        tap(str(R.string.change_wifi_start))
        // Waits for the app to register its request for the strip's network. Only then is the stub
        // started and the single callback answered with the Wi-Fi network.
        until("join requested") { shadowOf(cm).networkCallbacks.isNotEmpty() }
        Host.strip.start()
        shadowOf(cm).networkCallbacks.single().onAvailable(cm.allNetworks.first { cm.getNetworkCapabilities(it)!!.hasTransport(TRANSPORT_WIFI) })
        // The home SSID appears once the app reads the network list from the strip.
        until(Host.HOME_SSID) { shown(Host.HOME_SSID) }
        tap(Host.HOME_SSID)
    }

    @Test fun changeWifiHandsTheStripTheHomeNetworkAndTheServerRecordsIt() {
        val uuid = start()
        changeWifiToPassword()
        type(str(R.string.wifi_password), Host.HOME_PASSWORD)
        tap(str(R.string.change_wifi_apply))
        val net = cm.allNetworks.first { cm.getNetworkCapabilities(it)!!.hasTransport(TRANSPORT_WIFI) }
        // The phone's network comes up for each callback the app registers (the wait for internet comes late).
        val fired = mutableSetOf<Any>()
        until(str(R.string.change_wifi_done_title)) {
            // Once the strip is configured, each newly registered callback gets onAvailable
            // exactly once; fired.add returns false for callbacks already answered.
            if (Host.strip.configured) shadowOf(cm).networkCallbacks.filter { fired.add(it) }.forEach { it.onAvailable(net) }
            shown(str(R.string.change_wifi_done_title))
        }
        // The server must record the home SSID as the device's Wi-Fi network.
        assertEquals(Host.HOME_SSID, backend.device(uuid)!!.getString("wifi_ssid"))
        // Both network requests (the strip's and the wait for internet) were released.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test fun changeWifiFailuresShowTheirReason() {
        val uuid = start()
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        val scan = app.getSystemService(WifiManager::class.java)!!.scanResults
        // With the strip's AP removed from the scan, the not-found failure is expected, and it is
        // given 40 seconds.
        wifi.setScanResults(scan.filter { it.SSID == Host.HOME_SSID })
        tap(strip)
        tap(str(R.string.change_wifi))
        tap(str(R.string.change_wifi_start))
        until(str(R.string.change_wifi_fail_not_found), 40_000) { shown(str(R.string.change_wifi_fail_not_found)) }
        back()
        // Restores the full scan before walking the flow again.
        wifi.setScanResults(scan)
        changeWifiToPassword()
        type(str(R.string.wifi_password), "wrong-pass")
        tap(str(R.string.change_wifi_apply))
        until(str(R.string.fail_wifi_rejected)) { shown(str(R.string.fail_wifi_rejected)) }
        // A rejected password must leave the recorded network null.
        assertTrue(backend.device(uuid)!!.isNull("wifi_ssid"))
    }

    @Test fun failedOutletCommandRevertsTheSwitch() {
        val uuid = start()
        tap(strip)
        waitFor(str(R.string.power_now))
        // The strip is set offline after the detail screen is shown, so the next command fails at
        // the backend.
        backend.setOnline(uuid, false)
        // Taps the first clickable next to the last outlet 1 label in the unmerged tree.
        compose.onAllNodesWithText(str(R.string.outlet_n, 1), useUnmergedTree = true).onLast().onParent().onChildren().filter(hasClickAction()).onFirst().performClick()
        // The refetch is detected by at least two state requests (the first load and one after the
        // failure) together with the offline label.
        until("refetched after the failed command") { backend.requests.count { it.path.endsWith("$uuid/state") } >= 2 && shown(str(R.string.offline)) }
        compose.waitForIdle()
        // The switch must be back off on screen and at the backend, with no on label left.
        assertTrue(!shown(str(R.string.outlets_on_fmt, 1, 4)) && outlets(uuid).none { it.getString("state") == "on" })
        assertEquals(0, compose.onAllNodesWithText(str(R.string.state_on)).fetchSemanticsNodes().size)
    }
}
