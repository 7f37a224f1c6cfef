/*
 * Chooses what the whole app shows from three local states (splash flag, selected tab, optional
 * overlay) and from the shared Session and UpdateCheck objects. A timed splash comes first, then
 * the auth screen until Session reports sign-in, then a one-time welcome while Session holds one,
 * then the tabbed shell. Screens never change tab or overlay themselves: they get callbacks
 * defined here that set these two values, so all in-app navigation is decided in this function. An
 * open overlay covers the tab content and hides the bottom bar, and the update prompt is drawn
 * last so it sits above whichever branch is active.
 */
package com.jallevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.jallevan.app.R
import com.jallevan.app.data.Session
import com.jallevan.app.data.UpdateCheck
import com.jallevan.app.ui.components.KBottomBar
import com.jallevan.app.ui.components.KNavItem
import com.jallevan.app.ui.components.UpdatePrompt
import com.jallevan.app.ui.screens.AccountScreen
import com.jallevan.app.ui.screens.AddStripScreen
import com.jallevan.app.ui.screens.AuthScreen
import com.jallevan.app.ui.screens.ChangeWifiScreen
import com.jallevan.app.ui.screens.DeviceDetailScreen
import com.jallevan.app.ui.screens.DevicesScreen
import com.jallevan.app.ui.screens.EnergyScreen
import com.jallevan.app.ui.screens.HomeScreen
import com.jallevan.app.ui.screens.NotificationsScreen
import com.jallevan.app.ui.screens.OutagesScreen
import com.jallevan.app.ui.screens.ScenesScreen
import com.jallevan.app.ui.screens.SchedulesScreen
import com.jallevan.app.ui.screens.ShareDeviceScreen
import com.jallevan.app.ui.screens.SharesScreen
import com.jallevan.app.ui.screens.SplashScreen
import com.jallevan.app.ui.screens.SubscriptionScreen
import com.jallevan.app.ui.screens.SupportScreen
import com.jallevan.app.ui.screens.WelcomeScreen
import kotlinx.coroutines.delay

/* App shell — Splash → Auth (→ Welcome) → main shell with 4-tab bottom nav,
 * plus modal full-screen overlays (Add-Strip, Device detail, Account sub-pages).
 *
 * Overlays animate in and out via AnimatedVisibility.
 * The bottom nav is hidden while an overlay is up. */

@Composable
fun AppRoot() {
    var splash by remember { mutableStateOf(true) }
    // The bar highlights tab.ordinal, so the order of Tab's entries must match the order of the
    // KNavItem list (Home, Devices, Schedules, Account).
    var tab by remember { mutableStateOf(Tab.Home) }
    // Null means nothing is open, and a single nullable value means at most one overlay exists at
    // a time: opening another one replaces the current one.
    var overlay by remember { mutableStateOf<Overlay?>(null) }
    val ctx = LocalContext.current

    // Keyed on Unit, so it runs once when AppRoot enters composition; the 900 ms is a fixed wait
    // that does not depend on any loading finishing.
    LaunchedEffect(Unit) { delay(900); splash = false }
    // Runs once alongside the splash; any result surfaces later through UpdateCheck.pending, which
    // is read at the bottom of this function.
    LaunchedEffect(Unit) { UpdateCheck.check(ctx) }

    // A pending handoff auto-opens provisioning.
    LaunchedEffect(Session.pendingHandoff, Session.signedIn) {
        // The effect restarts only when pendingHandoff or signedIn changes, not when overlay
        // changes, so a screen the user already has open is never replaced by it.
        if (Session.signedIn && Session.pendingHandoff != null && overlay == null) {
            overlay = Overlay.AddStrip
        }
    }

    // The root Surface paints the background for every branch and also hosts the update prompt
    // outside the when.
    Surface(Modifier.fillMaxSize(), color = KColor.Bg) {
        when {
            // Branch order sets priority: the splash wins even for a signed-in user, then auth,
            // then the welcome, then the shell.
            splash -> SplashScreen()
            !Session.signedIn -> AuthScreen()
            // The welcome stays until a callback clears Session.welcome; onAddStrip also sets
            // overlay, so the shell appears with provisioning already open.
            Session.welcome != null -> WelcomeScreen(
                info = Session.welcome!!,
                onAddStrip = { Session.welcome = null; overlay = Overlay.AddStrip },
                onExplore = { Session.welcome = null },
            )
            else -> {
                // Back closes the open overlay instead of exiting the app (no tab history).
                BackHandler(overlay != null) { overlay = null }
                // Later children of the Box draw on top, so the overlay added after the bar covers
                // both the tab content and the bar.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    when (tab) {
                        // onSchedules switches tabs instead of opening an overlay, so the bottom
                        // bar stays visible for that destination.
                        Tab.Home -> HomeScreen(
                            onAddStrip = { overlay = Overlay.AddStrip },
                            onOpenDevice = { overlay = Overlay.Device(it) },
                            onEnergy = { overlay = Overlay.Energy },
                            onSchedules = { tab = Tab.Schedules },
                            onScenes = { overlay = Overlay.Scenes },
                            onOutages = { overlay = Overlay.Outages },
                            onNotifications = { overlay = Overlay.Notifications },
                        )
                        Tab.Devices -> DevicesScreen(
                            onAddStrip = { overlay = Overlay.AddStrip },
                            onOpenDevice = { overlay = Overlay.Device(it) },
                        )
                        // The tab shows schedules with no device; the AddSchedule overlay below
                        // reuses the same screen with a device uuid and a close callback.
                        Tab.Schedules -> SchedulesScreen()
                        // onLogout resets tab and overlay so the next signed-in session starts on
                        // Home with nothing open, because this state survives while AuthScreen is
                        // shown.
                        Tab.Account -> AccountScreen(
                            onSupport = { overlay = Overlay.Support },
                            onPlan = { overlay = Overlay.Subscription },
                            onShares = { overlay = Overlay.Shares },
                            onLogout = { tab = Tab.Home; overlay = null },
                        )
                    }

                    // Bottom nav — hidden while an overlay is active (animate out/in).
                    AnimatedVisibility(
                        visible = overlay == null,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        enter = slideInVertically(tween(250)) { it } + fadeIn(tween(250)),
                        exit = slideOutVertically(tween(200)) { it } + fadeOut(tween(200)),
                    ) {
                        // The list is rebuilt on each recomposition, and each item's lambda only
                        // sets tab, which also moves the highlighted index.
                        KBottomBar(
                            items = listOf(
                                KNavItem(KIcons.Home, stringResource(R.string.nav_home)) { tab = Tab.Home },
                                KNavItem(KIcons.Devices, stringResource(R.string.nav_devices)) { tab = Tab.Devices },
                                KNavItem(KIcons.Schedules, stringResource(R.string.nav_schedules)) { tab = Tab.Schedules },
                                KNavItem(KIcons.Account, stringResource(R.string.nav_account)) { tab = Tab.Account },
                            ),
                            index = tab.ordinal,
                            modifier = Modifier.navigationBarsPadding(),
                        )
                    }

                    // Modal overlay — slides up from a third of its height.
                    AnimatedVisibility(
                        visible = overlay != null,
                        enter = slideInVertically(tween(300)) { it / 3 } + fadeIn(tween(250)),
                        exit = slideOutVertically(tween(250)) { it / 3 } + fadeOut(tween(200)),
                    ) {
                        // A separate opaque Surface keeps the tab content underneath from showing
                        // through while the overlay fades in or out.
                        Surface(Modifier.fillMaxSize(), color = KColor.Bg) {
                            // Binding to o gives a smart cast for the uuid fields. Overlays opened
                            // from a device (share, Wi-Fi, device energy) return to Overlay.Device
                            // with the same uuid instead of closing, whereas system back, via the
                            // BackHandler above, closes any overlay entirely.
                            when (val o = overlay) {
                                is Overlay.AddStrip -> AddStripScreen(
                                    onDone = { overlay = null; tab = Tab.Home },
                                )
                                is Overlay.Device -> DeviceDetailScreen(
                                    uuid = o.uuid,
                                    onBack = { overlay = null },
                                    onEnergyFor = { overlay = Overlay.DeviceEnergy(it) },
                                    onScheduleFor = { overlay = Overlay.AddSchedule(it) },
                                    onChangeWifi = { overlay = Overlay.ChangeWifi(it) },
                                    onShare = { overlay = Overlay.ShareDevice(it) },
                                )
                                is Overlay.ShareDevice -> ShareDeviceScreen(o.uuid) { overlay = Overlay.Device(o.uuid) }
                                is Overlay.ChangeWifi -> ChangeWifiScreen(o.uuid) { overlay = Overlay.Device(o.uuid) }
                                is Overlay.Shares -> SharesScreen { overlay = null }
                                is Overlay.Energy -> EnergyScreen(null) { overlay = null }
                                is Overlay.DeviceEnergy -> EnergyScreen(o.uuid) { overlay = Overlay.Device(o.uuid) }
                                is Overlay.AddSchedule -> SchedulesScreen(o.deviceUuid) { overlay = null }
                                is Overlay.Notifications -> NotificationsScreen { overlay = null }
                                is Overlay.Support -> SupportScreen { overlay = null }
                                is Overlay.Subscription -> SubscriptionScreen { overlay = null }
                                is Overlay.Scenes -> ScenesScreen { overlay = null }
                                is Overlay.Outages -> OutagesScreen { overlay = null }
                                // During the exit animation overlay is already null, so this
                                // branch runs and the Surface slides out empty.
                                null -> {}
                            }
                        }
                    }
                }
            }
        }

        // Update prompt — always on top, shown while an update is pending.
        UpdateCheck.pending?.let {
            // Being outside the when, the prompt appears over the splash, auth, welcome or shell
            // alike for as long as UpdateCheck.pending is non-null.
            UpdatePrompt(it, forced = UpdateCheck.forced, onLater = { UpdateCheck.dismiss() })
        }
    }
}
