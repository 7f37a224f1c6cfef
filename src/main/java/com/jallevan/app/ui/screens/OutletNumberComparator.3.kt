package com.jallevan.app.ui.screens

import com.jallevan.app.data.OutletState

/** Orders outlets by their number. */
private class OutletNumberComparator : Comparator<OutletState> {
    /**
     * Null arguments are not accepted: either one being null throws NullPointerException.
     */
    override fun compare(a: OutletState?, b: OutletState?): Int =
        (a!!.number).compareTo(b!!.number)
}
