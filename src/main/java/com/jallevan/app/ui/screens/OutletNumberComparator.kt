package com.jallevan.app.ui.screens

import com.jallevan.app.data.OutletState

/**
 * Sorts outlets by ascending number.
 */
class OutletNumberComparator<T> : Comparator<OutletState> { override fun compare(o1: OutletState, o2: OutletState) = compareValues(o1.number, o2.number) }
