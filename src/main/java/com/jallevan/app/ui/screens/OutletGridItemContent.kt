/*
 * Renders one outlet cell of a lazy grid. It takes the outlet at index, works out whether that
 * outlet is in flight, builds remembered click handlers and hands all of them to OutletCard.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jallevan.app.data.Device
import com.jallevan.app.data.OutletState

import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyGridItemScope.OutletGridItemContent(items: List<OutletState>, index: Int, d: Device, coroutineScope: CoroutineScope, pending: MutableState<Set<Int>>, optimisticUntil: MutableState<Map<Int, Pair<Boolean, Long>>>, device: MutableState<Device?>, renameTarget: MutableState<OutletState?>, outletOptions: MutableState<OutletState?>) {
    val outlet = items[index]
    // inFlight stays true while the outlet's number is in the pending set.
    val inFlight = pending.value.contains(outlet.number)
    val onToggle = remember(outlet, d, coroutineScope) { outletToggle(outlet, d, coroutineScope, optimisticUntil, device, pending) }
    // The rename and options handlers stay null unless the device allows management, so OutletCard
    // receives null for both.
    val onRename = if (d.canManage) remember(outlet) { onRenameClick(outlet, renameTarget) } else null
    val onOptions = if (d.canManage) remember(outlet) { onOutletOptionsClick(outlet, outletOptions) } else null
    OutletCard(outlet, inFlight, d.online, onToggle, onRename, onOptions)
}
