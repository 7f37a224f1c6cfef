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
    val composableItem = items[index]
    // pending holds outlet numbers, so the lookup is by number, not index.
    val composableIn = pending.value.contains(composableItem.number)
    val composableOnline = d.online
    // Rebuilt when the item, the device or the scope changes, so the toggle always acts on the
    // current device.
    val composableOnToggle = remember(composableItem, d, coroutineScope) { outletToggle(composableItem, d, coroutineScope, optimisticUntil, device, pending) }
    // Without manage rights the callbacks are null.
    val composableOnRename = if (d.canManage) remember(composableItem) { onRenameClick(composableItem, renameTarget) } else null
    val composableOnOptions = if (d.canManage) remember(composableItem) { onOutletOptionsClick(composableItem, outletOptions) } else null
    OutletCard(composableItem, composableIn, composableOnline, composableOnToggle, composableOnRename, composableOnOptions)
}
