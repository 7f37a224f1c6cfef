/*
 * Orders outlet states by ascending number.
 */
package com.jallevan.app.ui.screens

import com.jallevan.app.data.OutletState

class OutletNumberComparator : Comparator<OutletState> {
    /**
     * Outlets with the same number compare as equal.
     */
    override fun compare(a: OutletState, b: OutletState): Int =
        compareValues(a.number, b.number)
}
