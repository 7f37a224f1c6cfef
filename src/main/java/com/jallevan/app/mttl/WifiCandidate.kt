/*
 * Describes a Wi-Fi network by its SSID, signal, frequency and security.
 */
package com.jallevan.app.mttl

data class WifiCandidate(val ssid: String, val rssi: Int, val frequencyMhz: Int, val secured: Boolean) {
  /**
   * For example, 5180 MHz counts as 5 GHz and 2437 does not.
   */
  val likely5ghz get() = frequencyMhz >= 5000
}
