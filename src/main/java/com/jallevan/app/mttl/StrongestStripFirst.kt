/*
 * Orders found strips by RSSI, highest first, by swapping the arguments.
 */
package com.jallevan.app.mttl

class StrongestStripFirst : Comparator<FoundStrip> {
    override fun compare(a: FoundStrip, b: FoundStrip): Int = compareValues(b.rssi, a.rssi)
}
