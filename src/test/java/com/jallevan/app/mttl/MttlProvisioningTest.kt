/*
 * Runs MTTLProvisioningManager under Robolectric against a StripStub built with the home network's
 * name and password. The first test runs the whole setup on a background future. Meanwhile the
 * test thread idles the main looper and acts as the system: once the manager registers a network
 * callback, it starts the strip and hands over the Wi-Fi network. The second test checks the
 * failure codes for a rejected reply and for a closed port.
 */
package com.jallevan.app.mttl

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jallevan.stubs.StripStub
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult

// The strip stand-in listens on mttl.setup.host/port (127.0.0.1 and a free port, set by the pom).
@RunWith(RobolectricTestRunner::class)
class MttlProvisioningTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val strip = StripStub("Home", "secret123", givenPort = Mttl.SETUP_PORT)

    @After fun stopStrip() = strip.stop()

    @Test fun stripIsSetUpFromScanToCredentials() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, NEARBY_WIFI_DEVICES)
        // Two networks are visible: an open one under the strip's ssid and the secured home
        // network. scanForStrips().single() below fails the test unless exactly one of them comes
        // back as a strip.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance(strip.ssid, "02:00:00:00:00:01", "[ESS]", -40, 2437),
            ShadowScanResult.newInstance("Home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -55, 2412)))
        var online = ""
        strip.onConfigured = { mac, outlets -> online = "$mac/$outlets" }
        val m = MTTLProvisioningManager(app)
        // The flow runs on another thread so this one can keep idling the main looper; its result
        // is the two reply strings joined by a space.
        val done = CompletableFuture.supplyAsync { runBlocking {
            m.connectToStripWifi(m.scanForStrips().single().ssid)
            m.waitForSetupService()
            m.sendServerIp("10.0.2.2") + " " + m.sendWifiCredentials("Home", "secret123")
        } }
        // The join request waits for the system; the strip's network then comes up and its setup port opens.
        while (shadowOf(cm).networkCallbacks.isEmpty() && !done.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        strip.start()
        val net = cm.allNetworks.first { cm.getNetworkCapabilities(it)!!.hasTransport(TRANSPORT_WIFI) }
        // single() also asserts that exactly one callback was registered; calling onAvailable by
        // hand plays the system bringing the requested network up.
        shadowOf(cm).networkCallbacks.single().onAvailable(net)
        // Work posted to the main looper runs only when the test idles it, so this loop keeps
        // pumping until the future completes.
        while (!done.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("up:ip:ip_ok up:connect:connect_ok", done.get())
        assertEquals(net, cm.boundNetworkForProcess)
        assertEquals("10.0.2.2" to "A1B2C3D/4", strip.gatewayIp to online)
        // The finished scan left no receiver behind.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) })
    }

    @Test fun wrongReplyIsRejectedAndClosedPortFails() = runBlocking {
        val m = MTTLProvisioningManager(app)
        strip.start()
        // If nothing is thrown, or another exception type is, the cast throws and fails the test;
        // "wrong" differs from the password the strip was built with.
        val rejected = runCatching { m.sendWifiCredentials("Home", "wrong") }.exceptionOrNull() as ProvisionException
        assertEquals("PROTOCOL_REJECTED", rejected.failureCode)
        strip.stop()
        val closed = runCatching { m.sendServerIp("10.0.2.2") }.exceptionOrNull() as ProvisionException
        assertEquals("TCP_30300_FAILED", closed.failureCode)
    }
}
