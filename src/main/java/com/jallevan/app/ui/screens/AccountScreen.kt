/*
 * Renders the account settings screen and its tariff and password dialogs with Jetpack Compose.
 * AccountScreen keeps the profile, subscription and notification preferences in remembered
 * MutableState holders. It fills them once when first composed and again on pull-to-refresh by
 * passing the holders themselves to suspend helpers, which write their results back into them.
 * Boolean flags decide which dialog is shown, and the dialogs are drawn after the main column.
 * TariffDialog and ChangePasswordDialog keep their own input state. TariffDialog reports its
 * result through a callback, while ChangePasswordDialog hands its state holders to a helper run in
 * its own coroutine scope.
 */
package com.jallevan.app.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.data.Api
import com.jallevan.app.data.me
import com.jallevan.app.data.subscription
import com.jallevan.app.data.Lang
import com.jallevan.app.data.Profile
import com.jallevan.app.data.Session
import com.jallevan.app.data.Subscription
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.components.KListRow
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KTopBar
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KDangerButton
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KSectionTitle
import com.jallevan.app.ui.components.KSwitch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Profile and settings menu: profile card, meter tariff, subscription plan,
 * language, shares, support, notification preferences, password change and
 * logout.
 */
@Composable
fun AccountScreen(
    onSupport: () -> Unit,
    onPlan: () -> Unit,
    onShares: () -> Unit,
    onLogout: () -> Unit,
) {
    // The context is only used in the language dialog, where it is cast to Activity so the screen
    // can be recreated.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The holders are kept as MutableState objects, not only as delegated values, because reload
    // and the other suspend helpers take the holder and assign its value themselves.
    val profileState = remember { mutableStateOf<Profile?>(null) }
    val profile by profileState
    val subscriptionState = remember { mutableStateOf<Subscription?>(null) }
    val subscription by subscriptionState
    val prefsState = remember { mutableStateOf<Map<String, Boolean>?>(null) }
    var prefs by prefsState
    // Each flag shows one dialog below, and each dialog's own callbacks clear it.
    var showTariff by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    var showLanguage by remember { mutableStateOf(false) }
    var showLogoutConfirm by remember { mutableStateOf(false) }

    // With Unit as the key, the load runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload(profileState, subscriptionState, prefsState) }

    // refreshAccount receives this holder along with the data holders, so the pull-to-refresh
    // indicator follows whatever it writes here.
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    Column(Modifier.fillMaxSize()) {
        KTopBar(stringResource(R.string.account_title))
        KPullToRefresh(
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    refreshAccount(refreshingState, profileState, subscriptionState, prefsState)
                }
            },
        ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KSpace.page),
        ) {
            // ── Profile card ───────────────────────────────────────────
            KCard {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(KColor.Hero),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The avatar shows the first character of the loaded name, or of
                        // Session.userName before a profile arrives or after a load fails. An
                        // empty name gives an empty avatar, because take(1) returns "".
                        Text(
                            (profile?.name ?: Session.userName).take(1),
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                    Spacer(Modifier.size(14.dp))
                    Column {
                        Text(profile?.name ?: Session.userName, style = MaterialTheme.typography.titleMedium)
                        // Phone and email lines are added only when present and non-blank, so the
                        // card shrinks to just the name for a sparse profile.
                        profile?.phone?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = KColor.Muted)
                        }
                        profile?.email?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.labelSmall, color = KColor.Faint)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // The plan name becomes the row title when it is non-blank; otherwise the generic plan
            // title is used.
            MenuGroup {
                KListRow(
                    title = subscription?.planName?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.plan_title),
                    subtitle = subscription?.let { s ->
                        buildString {
                            // The subtitle joins up to three parts with " · ". For example, a free
                            // plan with daysRemaining 5, devicesUsed 1 and devicesMax 3 gives
                            // "<free label> · <5 days text> · 1 / 3". A negative devicesMax shows
                            // the unlimited label, and zero leaves the device part out. If nothing
                            // is appended, takeIf yields null and the row has no subtitle.
                            if (s.isFree) append(stringResource(R.string.plan_free))
                            if (s.daysRemaining > 0) {
                                if (isNotEmpty()) append(" · ")
                                append(stringResource(R.string.days_remaining_fmt, s.daysRemaining))
                            }
                            if (s.devicesMax != 0) {
                                if (isNotEmpty()) append(" · ")
                                if (s.devicesMax < 0) {
                                    append("${s.devicesUsed} / " + stringResource(R.string.plan_devices_unlimited))
                                } else {
                                    append("${s.devicesUsed} / ${s.devicesMax}")
                                }
                            }
                        }.takeIf { it.isNotBlank() }
                    },
                    icon = KIcons.Card,
                    onClick = onPlan,
                )
                // The tariff is stored in minor units and shown divided by 100, so 1250 gives
                // "12.50 EGP/kWh" when the currency is EGP. The format uses the default locale, so
                // the separator can differ. The !! relies on profile being non-null, since the let
                // block is only reached through a non-null tariff.
                KListRow(
                    title = stringResource(R.string.tariff_title),
                    subtitle = profile?.tariffPerKwhMinor?.let { minor ->
                        "%.2f %s/kWh".format(minor / 100.0, profile!!.tariffCurrency)
                    },
                    icon = KIcons.Meter,
                    onClick = { showTariff = true },
                )
            }

            Spacer(Modifier.height(16.dp))

            MenuGroup {
                // Only "ar", "en" and "ko" have their own labels; any other code, including null,
                // shows the system-language label.
                KListRow(
                    title = stringResource(R.string.language_title),
                    subtitle = stringResource(
                        when (Lang.code) {
                            "ar" -> R.string.lang_arabic
                            "en" -> R.string.lang_english
                            "ko" -> R.string.lang_korean
                            else -> R.string.lang_system
                        },
                    ),
                    icon = KIcons.Language,
                    onClick = { showLanguage = true },
                )
                KListRow(
                    title = stringResource(R.string.shares_title),
                    subtitle = stringResource(R.string.shares_row_hint),
                    icon = KIcons.Account,
                    onClick = onShares,
                )
                KListRow(
                    title = stringResource(R.string.change_password),
                    icon = KIcons.Lock,
                    onClick = { showPassword = true },
                )
                KListRow(
                    title = stringResource(R.string.support_title),
                    icon = KIcons.Help,
                    onClick = onSupport,
                )
            }

            Spacer(Modifier.height(16.dp))

            // Notification preferences, in their own section.
            val p = prefs
            // Copying prefs into p gives a smart-cast non-null map for this composition. The
            // section stays hidden while prefs is null, either before loading or after the load
            // returned null.
            if (p != null) {
                KSectionTitle(stringResource(R.string.notif_prefs))
                MenuGroup {
                    NotificationPref.values().forEach { pref ->
                        val on = p[pref.key] ?: true
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(pref.label, style = MaterialTheme.typography.bodyMedium)
                            // On toggle, the local map is replaced at once so the switch flips
                            // without waiting. The helper then gets the map and the value as they
                            // were before the toggle (p and on), not the new ones.
                            KSwitch(
                                checked = on,
                                onToggle = {
                                    prefs = p + (pref.key to !on)
                                    scope.launch {
                                        updateNotificationPreference(p, pref, on)
                                    }
                                },
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            KDangerButton(
                text = stringResource(R.string.logout),
                onClick = { showLogoutConfirm = true },
            )

            Spacer(Modifier.height(110.dp))
        }
        }
    }

    // The flag is cleared before the coroutine starts, so the dialog closes immediately. The
    // caller's onLogout is handed to logoutAndNotify and not invoked directly here.
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutConfirm = false
                    scope.launch {
                        logoutAndNotify(onLogout)
                    }
                }) { Text(stringResource(R.string.logout), color = KColor.Danger) }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm = false }) {
                    Text(stringResource(R.string.close))
                }
            },
            title = { Text(stringResource(R.string.logout)) },
            text = { Text(stringResource(R.string.logout_confirm)) },
        )
    }

    if (showLanguage) {
        AlertDialog(
            onDismissRequest = { showLanguage = false },
            confirmButton = {
                TextButton(onClick = { showLanguage = false }) { Text(stringResource(R.string.close)) }
            },
            title = { Text(stringResource(R.string.language_title)) },
            text = {
                Column {
                    // A null code stands for following the system language, matching the else
                    // branch of the subtitle above.
                    listOf(
                        null to R.string.lang_system,
                        "ar" to R.string.lang_arabic,
                        "en" to R.string.lang_english,
                        "ko" to R.string.lang_korean,
                    ).forEach { (code, label) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(KShape.sm)
                                .clickable {
                                    // Lang.set runs before recreate so the recreated activity
                                    // reads the new code.
                                    Lang.set(code)
                                    showLanguage = false
                                    // Outlives the recreate below, which cancels this screen's scope.
                                    CoroutineScope(Dispatchers.IO).launch { updateLocale(code) }
                                    // Recreate so the new language takes effect.
                                    (ctx as? Activity)?.recreate()
                                }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The current choice is highlighted by comparing it with Lang.code, so
                            // the system row is highlighted when the code is null.
                            Text(
                                stringResource(label),
                                color = if (Lang.code == code) KColor.P600 else KColor.Ink,
                            )
                        }
                    }
                }
            },
        )
    }

    // The currency falls back to "EGP" when no profile is loaded, and the dialog field label shows
    // it.
    if (showTariff) {
        TariffDialog(
            currentMinor = profile?.tariffPerKwhMinor,
            currency = profile?.tariffCurrency ?: "EGP",
            onDismiss = { showTariff = false },
            onSave = { minor ->
                showTariff = false
                scope.launch {
                    // The profile is fetched again after saving so the row shows the stored
                    // tariff. A failed save is ignored.
                    updateTariff(minor, profileState)
                }
            },
        )
    }

    if (showPassword) {
        ChangePasswordDialog(onDismiss = { showPassword = false })
    }
}

/**
 * The three requests run one after another. Each is wrapped separately, so a failure stores null
 * for that value and does not stop the others. A failed request also replaces any earlier value
 * with null.
 */
internal suspend fun reload(
    profile: MutableState<Profile?>,
    subscription: MutableState<Subscription?>,
    prefs: MutableState<Map<String, Boolean>?>,
) {
    profile.value = runCatching { Api.me() }.getOrNull()
    subscription.value = runCatching { Api.subscription() }.getOrNull()
    prefs.value = runCatching { Api.notificationPreferences() }.getOrNull()
}

/** Grouped section card used by the menu blocks. */
@Composable
private fun MenuGroup(content: @Composable () -> Unit) {
    // The content is stacked in a full-width column inside one card, so the rows of a group share
    // a single background.
    KCard { Column(Modifier.fillMaxWidth()) { content() } }
}

/**
 * This dialog leaves composition when its flag is cleared, so its remembered text is built again
 * from currentMinor each time it opens.
 */
@Composable
private fun TariffDialog(
    currentMinor: Int?,
    currency: String,
    onDismiss: () -> Unit,
    onSave: (Int) -> Unit,
) {
    var text by remember {
        // Formats the stored minor units for editing, e.g. 1250 becomes "12.50" in any locale, as
        // toDoubleOrNull reads it. With no tariff, the field starts empty.
        mutableStateOf(currentMinor?.let { "%.2f".format(Locale.US, it / 100.0) }.orEmpty())
    }
    // Once true, saving stays true for this dialog instance, because onSave closes the dialog and
    // a fresh instance starts unsaved.
    var saving by remember { mutableStateOf(false) }
    // Save is enabled only when the text parses as a Double, so "12,50" keeps it disabled. On
    // save, the value is multiplied by 100 and rounded, so "12.5" gives 1250. The 0.0 fallback
    // cannot be reached while the enable check holds.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !saving && text.toDoubleOrNull() != null,
                onClick = {
                    saving = true
                    onSave(Math.round((text.toDoubleOrNull() ?: 0.0) * 100).toInt())
                },
            ) { Text(stringResource(R.string.save), color = KColor.P600) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.tariff_title)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.tariff_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = KColor.Muted,
                )
                Spacer(Modifier.height(12.dp))
                // The label includes the currency, and the decimal keyboard is only a hint: typed
                // text is not filtered, and validity comes from the parse check above.
                KField(
                    value = text,
                    onValueChange = { text = it },
                    label = stringResource(R.string.tariff_field, currency),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
        },
    )
}

/**
 * Submitting requires a non-blank current password and a new password of at least 8 characters
 * that equals the confirmation. After the helper sets saved, the fields are replaced by a
 * confirmation message and the confirm button becomes a close button.
 */
@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit) {
    // The current password, new password, error, saving and saved values are kept as holders
    // because submitPasswordChange reads and writes them directly. The confirmation value is only
    // used for the local equality check.
    val currentState = remember { mutableStateOf("") }
    var current by currentState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    var confirm by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val savedState = remember { mutableStateOf(false) }
    val saved by savedState
    // This scope belongs to the dialog, so closing the dialog cancels an attempt that is still
    // running.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (saved) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
            } else {
                TextButton(
                    enabled = !saving && current.isNotBlank() && newPassword.length >= 8 && newPassword == confirm,
                    onClick = {
                        saving = true
                        scope.launch {
                            // The old error is cleared before each attempt so it does not outlive
                            // a retry. On failure, the exception message is shown; saving is reset
                            // after either outcome so a failed attempt can be retried.
                            error = null
                            submitPasswordChange(currentState, newPasswordState, savedState, errorState, savingState)
                        }
                    },
                ) { Text(stringResource(R.string.save), color = KColor.P600) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.change_password)) },
        text = {
            Column {
                // Once saved, the inputs are no longer composed, so their remembered values are
                // not shown again in this instance.
                if (saved) {
                    Text(
                        stringResource(R.string.password_changed),
                        color = KColor.P600,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // KField is called with value, change callback and label as positional
                    // arguments, the same order as the named form used in the tariff dialog.
                    KField(current, { current = it }, stringResource(R.string.current_password))
                    Spacer(Modifier.height(10.dp))
                    KField(newPassword, { newPassword = it }, stringResource(R.string.new_password))
                    Spacer(Modifier.height(10.dp))
                    KField(confirm, { confirm = it }, stringResource(R.string.field_password_confirm))
                    // Any error is shown under the fields, and it stays there until the next
                    // attempt clears it.
                    error?.let {
                        Text(it, color = KColor.Danger, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}
