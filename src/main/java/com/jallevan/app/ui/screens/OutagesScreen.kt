/*
 * Shows a device's outage history for a chosen window of 1, 7 or 30 days, with a summary strip and
 * one card per incident. OutagesScreen holds the window, the incident list, the summary JSON and
 * an error flag as remembered state. Changing the window clears the data and refetches through
 * Api.outageIncidents. Pull-to-refresh and the retry button call the same reload without clearing
 * first. IncidentRow turns each OutageIncident into a card, and classificationLabel, fmtInstant
 * and fmtDuration format its fields.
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
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jallevan.app.data.Api
import com.jallevan.app.data.OutageIncident
import com.jallevan.app.data.outageIncidents
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.TimeFmt
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KEmptyState
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KOutlineButton
import com.jallevan.app.ui.components.KPullToRefresh
import com.jallevan.app.ui.components.KSkeletonCard
import com.jallevan.app.ui.components.KTopBar

import kotlinx.coroutines.launch

import org.json.JSONObject

/** Arabic classification labels with the color for each incident class. */
private fun classificationLabel(c: String, confident: Boolean): Pair<String, Color> = when {
    // Each known classification code maps to a fixed label and a color; any code not listed falls
    // to the generic muted label in the else branch.
    c == "OFFLINE_UNKNOWN"               -> "المشترك غير متصل" to KColor.Muted
    // This code gets the same label and color as the line above, so the two cases look the same on
    // screen.
    c == "DEVICE_MISSED"                 -> "المشترك غير متصل" to KColor.Muted
    c == "LOAD_POWER_LOST"               -> "توقف جهاز عن السحب" to KColor.Warn
    c == "LIKELY_SITE_POWER_OUTAGE"      -> "انقطاع كهرباء محتمل بالموقع" to KColor.Danger
    c == "POSSIBLE_POWER_OR_NETWORK_OUTAGE" -> "انقطاع كهرباء أو شبكة محتمل" to KColor.Warn
    c == "NETWORK_OUTAGE_SUSPECTED"      -> "مشتبه في انقطاع الشبكة" to KColor.Warn
    c == "FLAPPING"                      -> "اتصال غير مستقر" to KColor.Warn
    else                                 -> "حدث اتصال" to KColor.Muted
}

/** Renders an ISO timestamp as the phone's local clock. */
private fun fmtInstant(iso: String): String = TimeFmt.localClock(iso)

/**
 * A null duration means the incident has no length yet and shows the in-progress text. Values of
 * 3600 or more show whole hours plus leftover minutes, so 3725 gives 1 hour 2 minutes. Values from
 * 60 up show whole minutes only, so 90 gives 1 minute.
 */
private fun fmtDuration(sec: Int?): String = when {
    sec == null      -> "جارٍ"
    sec >= 3600      -> "${sec / 3600} ساعة ${(sec % 3600) / 60} د"
    sec >= 60        -> "${sec / 60} دقيقة"
    else             -> "$sec ثانية"
}

/** Device outage history. */
@Composable
fun OutagesScreen(onBack: () -> Unit) {
    // Starts at 30 days, which matches the third window button.
    var days by remember { mutableStateOf(30) }
    var incidents by remember { mutableStateOf<List<OutageIncident>?>(null) }
    var summary by remember { mutableStateOf<JSONObject?>(null) }
    var loadError by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keeps already loaded data on failure; only flags an error when nothing was loaded yet.
    suspend fun reload() {
        try {
            val res = Api.outageIncidents(days)
            incidents = res.first
            summary = res.second
            loadError = false
        } catch (_: Exception) {
            // A new window clears the previous list first (below), so a failed fetch after
            // switching windows shows the error rather than the earlier window's list.
            loadError = incidents == null
        }
    }

    // Keyed on days, so a new window cancels any running fetch and starts again. Clearing
    // incidents to null brings back the skeleton cards. Tapping the button for the window already
    // shown writes the same value and does not restart the effect.
    LaunchedEffect(days) {
        incidents = null; summary = null
        reload()
    }

    Column(Modifier.fillMaxSize()) {
        KTopBar(title = "سجل الانقطاعات", onBack = onBack)

        // The three window buttons share the row width equally through weight(1f).
        Row(
            Modifier
                .padding(horizontal = KSpace.page),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            listOf(1 to "اليوم", 7 to "أسبوع", 30 to "شهر").forEach { (d, label) ->
                KOutlineButton(
                    text = label,
                    onClick = { days = d },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(KSpace.md))

        var refreshing by remember { mutableStateOf(false) }
        // Refresh keeps the current list on screen while it reloads, unlike a window change.
        KPullToRefresh(
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // reload catches its own exceptions, so refreshing is reset even when the
                    // fetch fails.
                    refreshing = true
                    reload()
                    refreshing = false
                }
            },
            modifier = Modifier.weight(1f),
        ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KSpace.page),
            verticalArrangement = Arrangement.spacedBy(KSpace.md),
        ) {
            // Summary strip
            summary?.let { s ->
                KCard {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // optInt gives 0 when a key is absent, so a summary without counts shows
                        // zeros instead of failing.
                        StatCell("انقطاعات", s.optInt("count").toString())
                        // The summary sends minutes, but fmtDuration takes seconds, hence the
                        // factor of 60. A summary of 125 minutes becomes 7500 seconds and shows 2
                        // hours 5 minutes.
                        StatCell("إجمالي المدة", fmtDuration(s.optInt("total_minutes") * 60))
                        StatCell("أطول انقطاع", fmtDuration(s.optInt("longest_minutes") * 60))
                    }
                }
            }

            when {
                // Branch order matters. Skeletons show only while nothing is loaded and no error
                // is flagged. If a later branch is reached with no error, incidents is non-null,
                // which is what the !! in the else branch relies on.
                incidents == null && !loadError -> repeat(3) { KSkeletonCard() }
                loadError -> KEmptyState(
                    title = "تعذر التحميل",
                    body = "حاول مرة أخرى.",
                    icon = KIcons.PowerLoss,
                ) {
                    // Retry calls reload without clearing, so the skeleton does not come back; the
                    // error view stays until a fetch succeeds.
                    KOutlineButton("إعادة", onClick = {
                        scope.launch { reload() }
                    })
                }
                // At this point incidents can only be an empty list, so this branch is the
                // empty-window message.
                incidents.isNullOrEmpty() -> KEmptyState(
                    title = "لا انقطاعات",
                    body = "لم يتم تسجيل انقطاعات في هذه الفترة.",
                    icon = KIcons.CheckCircle,
                )
                else -> incidents!!.forEach { inc ->
                    IncidentRow(inc)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
        }
    }
}

/**
 * Puts the bold value above its muted label, centered in the column.
 */
@Composable
private fun StatCell(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = KColor.Muted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun IncidentRow(inc: OutageIncident) {
    // The label and color come from the incident's classification code.
    val (label, color) = classificationLabel(inc.classification, inc.confidence == "high")
    KCard(padding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the status "open" gets the danger icon and colors; every other status shows the
            // check icon.
            KIconBadge(
                icon = if (inc.status == "open") KIcons.PowerLoss else KIcons.CheckCircle,
                bg = if (inc.status == "open") KColor.DangerSoft else KColor.P50,
                tint = if (inc.status == "open") KColor.Danger else KColor.P600,
                size = 38.dp,
                iconSize = 20.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The title falls back from the device name to the location name, then to a
                // generic word when both are null.
                Text(
                    inc.deviceName ?: inc.locationName ?: "جهاز",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(label, color = color, style = MaterialTheme.typography.labelSmall)
                // An incident with no end time shows an ongoing marker after the arrow instead of
                // a clock time.
                val end = inc.endedAt?.let { " → ${fmtInstant(it)}" } ?: " → مستمر"
                Text(
                    "${fmtInstant(inc.startedAt)}$end",
                    color = KColor.Muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The duration on the right uses the same formatter, so a null durationSeconds shows
            // the in-progress text.
            Text(
                fmtDuration(inc.durationSeconds),
                color = KColor.Muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
