/*
 * Orders scan results by signal level, strongest (least negative) first.
 */
package com.jallevan.app.mttl

import android.net.wifi.ScanResult

class StrongestNetworkFirst : Comparator<ScanResult> {
    override fun compare(a: ScanResult, b: ScanResult): Int = compareValues(b.level, a.level)
}
