/*
 * Renders the device list tab from the shared list held in DevicesStore, narrowing it with a local
 * All/Online/Offline filter. Data arrives only through DevicesStore.reload, which runs once on
 * first show when nothing is cached, every ten seconds while the screen is composed, on
 * pull-to-refresh, and from the error retry. The body shows exactly one of four states: loading
 * skeletons, a network error with retry, an empty state, or a keyed lazy list of device cards.
 * Opening a device and adding a strip are passed to the caller's callbacks, while outlet toggles
 * run confirmedToggle in the composition's coroutine scope.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jallevan.app.R
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KErrorState
import com.jallevan.app.ui.components.KIconButton
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSegmented
import com.jallevan.app.ui.components.KSkeletonCard

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Devices tab. Online/offline filter toggle, card list with inline toggle rows.
 */
@Composable
fun DevicesScreen(onAddStrip: () -> Unit, onOpenDevice: (uuid: String) -> Unit) {
    // A null list means nothing has been loaded yet, which is different from an empty list. Null
    // leads to the skeleton or error branch, while empty leads to the empty state.
    val devices = DevicesStore.devices
    // Held with remember rather than saved state, so the filter goes back to All whenever this
    // screen leaves composition.
    var filter by remember { mutableStateOf(Filter.All) }
    val scope = rememberCoroutineScope()
    // Only the pull-to-refresh path sets this flag, so polling and retry reload without showing
    // the refresh indicator.
    var refreshing by remember { mutableStateOf(false) }

    // Load once if nothing is cached yet, then poll every 10 seconds;
    // failures of the periodic reload are ignored.
    LaunchedEffect(Unit) {
        // This is skipped when a list is already cached, so the cached cards show at once and the
        // first refresh comes from the poll ten seconds later.
        if (devices == null) DevicesStore.reload()
        while (true) {
            // The wait comes before each reload and is cancellable, so the loop stops when the
            // effect leaves composition.
            delay(10_000)
            runCatching { DevicesStore.reload() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = KSpace.page),
    ) {
        Spacer(Modifier.height(18.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(stringResource(R.string.my_devices), style = MaterialTheme.typography.titleLarge)
            KIconButton(KIcons.Add, onAddStrip)
        }
        Spacer(Modifier.height(14.dp))

        KSegmented(
            options = listOf(
                Filter.All to stringResource(R.string.filter_all),
                Filter.Online to stringResource(R.string.filter_online),
                Filter.Offline to stringResource(R.string.filter_offline),
            ),
            selected = filter,
            onSelect = { filter = it },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))

        // Because of the safe calls, this stays null while devices is null. For example, with
        // three devices of which one is online, Online yields one card and Offline yields two.
        val filtered = when (filter) {
            Filter.All -> devices
            Filter.Online -> devices?.filter { it.online }
            Filter.Offline -> devices?.filter { !it.online }
        }

        KPullToRefresh(
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The flag stays true for as long as the suspending reload takes, and it is
                    // cleared only after reload returns.
                    refreshing = true
                    DevicesStore.reload()
                    refreshing = false
                }
            },
            modifier = Modifier.weight(1f),
        ) {
            // Branch order matters here. Both of the first two branches require a null list, so a
            // cached list stays visible even when lastError is set.
            when {
                devices == null && !DevicesStore.lastError -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    repeat(3) { KSkeletonCard() }
                }
                DevicesStore.lastError && devices == null -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    KErrorState(
                        message = stringResource(R.string.network_error),
                        onRetry = { scope.launch { DevicesStore.reload() } },
                    )
                }
                // This is reached only with a non-null list. If every device is online and the
                // filter is Offline, it shows the no-matching title instead of the no-devices
                // title.
                filtered.isNullOrEmpty() -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    KEmptyState(
                        title = stringResource(
                            if (filter == Filter.All) R.string.no_devices_title
                            else R.string.no_matching_devices
                        ),
                        body = stringResource(R.string.no_devices_body),
                        icon = KIcons.Devices,
                    ) {
                        // The add-first-strip button appears only under All, because under another
                        // filter devices may still exist.
                        if (filter == Filter.All) {
                            KPrimaryButton(
                                stringResource(R.string.add_first_strip),
                                onClick = onAddStrip,
                                icon = KIcons.Add,
                            )
                        }
                    }
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying by uuid keeps each card's composition tied to its device across polls
                    // that reorder the list. Compose's lazy list rejects duplicate keys, so uuids
                    // must be unique.
                    items(filtered, key = { it.uuid }) { device ->
                        DeviceCard(
                            device = device,
                            onOpen = { onOpenDevice(device.uuid) },
                            onToggle = { outlet, on ->
                                scope.launch { confirmedToggle(device.uuid, outlet, on) }
                            },
                        )
                    }
                    // This adds 96 dp of scroll room after the last card so that it can be
                    // scrolled up past the bottom edge.
                    item { Spacer(Modifier.height(96.dp)) }
                }
            }
        }
    }
}
