package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.mttl.FoundStrip
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.components.KCard
import com.jallevan.app.ui.components.KIconBadge
import com.jallevan.app.ui.components.KPrimaryButton
import com.jallevan.app.ui.components.KTextButton

/**
 * Strip picking step: a list of found strips with checkboxes, select-all,
 * and a confirm button that passes on the selected strips.
 */
@Composable
private fun PickStripsStep(strips: List<FoundStrip>, onConfirm: (List<FoundStrip>) -> Unit) {
    // Selection is keyed by ssid, so strips sharing an ssid toggle together and are all passed on
    // confirm.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    Text(stringResource(R.string.found_count, strips.size), style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    // Select-all replaces the set with every ssid. It never toggles back to empty.
    KTextButton(stringResource(R.string.select_all), onClick = { selected = strips.map { it.ssid }.toSet() })

    strips.forEach { strip ->
        val checked = strip.ssid in selected
        // Signal label from RSSI thresholds
        val signal = when {
            // Checks run strongest first, so -60 dBm falls through to medium and -71 to weak.
            strip.rssi >= -55 -> stringResource(R.string.signal_strong)
            strip.rssi >= -70 -> stringResource(R.string.signal_medium)
            else -> stringResource(R.string.signal_weak)
        }
        KCard(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            selected = checked,
            onClick = {
                selected = if (checked) selected - strip.ssid else selected + strip.ssid
            },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // onCheckedChange is null because the card's onClick does the toggling. The
                // checkbox only shows the state.
                Checkbox(checked = checked, onCheckedChange = null,
                    colors = CheckboxDefaults.colors(checkedColor = KColor.P600))
                Spacer(Modifier.width(4.dp))
                KIconBadge(KIcons.Devices, background = KColor.P600, tint = Color.White, size = 38.dp, iconSize = 20.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    // Shows at most the last five characters of the suffix. A shorter suffix is
                    // shown whole.
                    Text(stringResource(R.string.strip_label, strip.suffix.takeLast(5)), style = MaterialTheme.typography.titleSmall)
                    Text(signal, color = KColor.Muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    // Filtering the strips list keeps their original order rather than the order they were
    // selected in.
    KPrimaryButton(
        text = stringResource(R.string.add_n_strips, selected.size),
        onClick = { onConfirm(strips.filter { it.ssid in selected }) },
        enabled = selected.isNotEmpty(),
    )
}
