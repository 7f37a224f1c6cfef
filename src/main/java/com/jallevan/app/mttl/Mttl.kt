package com.jallevan.app.mttl

object Mttl {
  const val SSID_PREFIX = "TONLY_TAP_"
  /** Setup service address; the system properties mttl.setup.host / mttl.setup.port override it off-device. */
  val SETUP_HOST: String = System.getProperty("mttl.setup.host") ?: "192.168.1.1"
  val SETUP_PORT: Int = System.getProperty("mttl.setup.port")?.toIntOrNull() ?: 30300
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
