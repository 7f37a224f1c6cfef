/*
 * Orders outlet states by powerW, largest first, because compare hands compareValues its arguments
 * swapped.
 */
package com.jallevan.app.ui.screens

import com.jallevan.app.data.OutletState

import kotlin.comparisons.compareValues

class OutletPowerComparator : Comparator<OutletState> {
    override fun compare(a: OutletState, b: OutletState): Int = compareValues(b.powerW, a.powerW)
}
