package com.jallevan.app.mttl

object Mttl {
  const val SSID_PREFIX = "TONLY_TAP_"
  const val SETUP_HOST = "192.168.1.1"
  const val SETUP_PORT = 30300
  const val DEVICE_PORT = 10086

  fun suffix(ssid: String) = ssid.removePrefix(SSID_PREFIX)
  /**
   * Example: "TONLY_TAP_AB12" gives "LGU_AB12".
   */
  fun apPassword(ssid: String) = "LGU_" + suffix(ssid)
  /**
   * False on any ':', CR or LF; empty passes.
   */
  fun validateCredential(value: String) = value.none { it == ':' || it == '\r' || it == '\n' }
}
