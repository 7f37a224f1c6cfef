package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.mttl.WifiCandidate
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KField
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KTextButton

// The Wi-Fi picking step: lists nearby networks, offers manual SSID entry and a continue action.
@Composable
private fun PickWifiStep(
    networks: List<WifiCandidate>,
    suggested: String?,
    onPick: (String) -> Unit,
) {
    // Plain remember keeps these values across recompositions but not across a configuration
    // change.
    var manual by remember { mutableStateOf(false) }
    var manualSsid by remember { mutableStateOf("") }

    Text(stringResource(R.string.pick_wifi_title), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text(stringResource(R.string.pick_wifi_hint), color = KColor.muted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(16.dp))

    // Only the first eight entries are shown, in the caller's order. If the suggested SSID falls
    // beyond them, no row is highlighted.
    networks.take(8).forEach { report ->
        val isSuggested = report.ssid == suggested
        KCard(
            onClick = { onPick(report.ssid) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KIconBadge(
                    icon = KIcons.wifi,
                    tint = if (isSuggested) KColor.p600 else KColor.faint,
                    background = if (isSuggested) KColor.p100 else KColor.surfaceSoft,
                    size = 38.dp,
                    iconSize = 19.dp,
                )
                Spacer(Modifier.width(12.dp))
                // The weight lets the text column take the leftover width, which keeps the chevron
                // at the row's end.
                Column(Modifier.weight(1f)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(report.ssid, style = MaterialTheme.typography.titleSmall)
                        // The match is exact, so a null suggestion never marks any row.
                        if (isSuggested) {
                            Text(stringResource(R.string.suggested_network), color = KColor.p600, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    if (report.likely5ghz) {
                        Text(stringResource(R.string.maybe_incompatible), color = KColor.warn, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // A null description marks the chevron as decorative for accessibility services.
                Icon(KIcons.chevron, null, tint = KColor.faint, modifier = Modifier.size(18.dp))
            }
        }
    }

    Spacer(Modifier.height(10.dp))
    // Once manual is set, nothing here sets it back, so the field stays open for the rest of this
    // composition.
    if (!manual) {
        KTextButton(stringResource(R.string.other_network), onClick = { manual = true })
    } else {
        KField(
            value = manualSsid,
            onValueChange = { manualSsid = it },
            label = stringResource(R.string.field_ssid),
        )
        Spacer(Modifier.height(10.dp))
        // The button is disabled while the field is blank, and onClick checks again.
        // Whitespace-only input never reaches onPick, and "  Home " is passed on as "Home".
        KPrimaryButton(
            text = stringResource(R.string.continue_button),
            onClick = { if (manualSsid.isNotBlank()) onPick(manualSsid.trim()) },
            enabled = manualSsid.isNotBlank(),
        )
    }
}
