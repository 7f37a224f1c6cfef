// Host side, not app code: stands in for the phone's surroundings when the app runs under Robolectric.
// It starts the backend and strip stand-ins on 127.0.0.1, points the app's settings (api.base; the strip's
// setup host and port, mttl.setup.host / mttl.setup.port) at them, and gives the
// phone's radio (Robolectric's WifiManager shadow) the strip's and the home network's scan entries.
package com.jallevan.stubs

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.net.wifi.WifiManager
import com.jallevan.app.mttl.Mttl
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult

object Host {
    const val HOME_SSID = "HomeNet"
    const val HOME_PASSWORD = "home-pass-1"
    lateinit var backend: BackendStub
    lateinit var strip: StripStub

    fun start(app: Application) {
        backend = BackendStub().start()
        System.setProperty("api.base", backend.baseUrl)
        // The pom gives the strip's setup port to the tests; the host is this machine either way.
        System.setProperty("mttl.setup.host", "127.0.0.1")
        if (System.getProperty("mttl.setup.port") == null) System.setProperty("mttl.setup.port", ServerSocket(0).use { it.localPort }.toString())
        strip = StripStub(HOME_SSID, HOME_PASSWORD, givenPort = Mttl.SETUP_PORT) { mac, n -> backend.stripOnline(mac, n) }
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, NEARBY_WIFI_DEVICES, POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance(strip.ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2437),
            ShadowScanResult.newInstance(HOME_SSID, "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -55, 2412)))
    }

    fun stop() {
        strip.stop()
        backend.stop()
    }
}
